/*
 * Stand-in for Google's APK-expansion downloader library: a client's connection to the download
 * service, and the Messenger on which the service answers it.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
