/*
 * Stand-in for Google's APK-expansion downloader library: starts the download service, and gives
 * the client a stub that binds to it and turns the service's messages into the client's callbacks.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final int MSG_STATE_CHANGED = 10;
	public static final int MSG_PROGRESS = 11;
	public static final String PROGRESS_TOTAL = "total";
	public static final String PROGRESS_DONE = "progress";
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";

	/** Starts the service, handing it the intent that brings the client back. */
	public static int startDownloadServiceIfRequired(Context context,
			PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Always starts the service and returns DOWNLOAD_REQUIRED in this stub, whatever the
		// files' state; the library first checks its download records and returns
		// NO_DOWNLOAD_REQUIRED, starting nothing, once the expansion files are complete.
		return DOWNLOAD_REQUIRED;
	}

	/** The same, with the client's intent taken from an intent such as the alarm's. */
	public static int startDownloadServiceIfRequired(Context context, Intent intent,
			Class<?> serviceClass) throws NameNotFoundException {
		PendingIntent notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private boolean bound;

			private final Messenger messenger = new Messenger(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_STATE_CHANGED:
						client.onDownloadStateChanged(msg.arg1);
						break;
					case MSG_PROGRESS:
						Bundle data = msg.getData();
						client.onDownloadProgress(new DownloadProgressInfo(
								data.getLong(PROGRESS_TOTAL), data.getLong(PROGRESS_DONE)));
						break;
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				bound = c.bindService(new Intent(c, serviceClass), connection,
						Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				if (bound) {
					c.unbindService(connection);
					bound = false;
				}
			}
		};
	}
}
