/*
 * Stand-in for Google's APK-expansion downloader library: the client's proxy of the download
 * service, which sends each request to the service's Messenger as a Message.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_PAUSE = 1;
	public static final int MSG_REQUEST_CONTINUE = 2;
	public static final int MSG_REQUEST_STATUS = 3;
	public static final int MSG_SET_FLAGS = 4;
	public static final int MSG_CLIENT_UPDATED = 5;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message message = Message.obtain(null, what, arg, 0);
				message.replyTo = replyTo;
				try {
					service.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE, 0, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE, 0, null);
			}

			@Override
			public void requestDownloadStatus() {
				send(MSG_REQUEST_STATUS, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				// In this stub the client's Messenger travels in replyTo, which only the stub
				// service reads; the library puts it in the message's data Bundle instead.
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}
