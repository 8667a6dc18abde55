/*
 * Stand-in for the download service of Google's APK-expansion downloader library, which no
 * reachable registry serves. It answers a client's requests with its state. Before any download
 * it asks Google Play's licence server, which cannot be had here: that server's stand-in always
 * refuses, so the state becomes STATE_FAILED_UNLICENSED and nothing downloads.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
				mClient = msg.replyTo;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
				mState = IDownloaderClient.STATE_PAUSED_BY_REQUEST;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
				startDownload();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_STATUS:
				break;
			default:
				return;
			}
			reportState();
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startDownload();
		reportState();
		return START_NOT_STICKY;
	}

	/** The licence check comes first; the licence server's stand-in refuses every app. */
	private void startDownload() {
		mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	private void reportState() {
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED,
						mState, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
