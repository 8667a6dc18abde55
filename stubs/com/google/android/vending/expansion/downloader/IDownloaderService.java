/*
 * Stand-in for the service side of Google's APK-expansion downloader library, which no reachable
 * registry serves: the five requests a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void requestDownloadStatus();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
