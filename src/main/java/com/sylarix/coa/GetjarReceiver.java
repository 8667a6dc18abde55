/*
 * Receives purchase results as a ResultReceiver bundle and reports them to the native engine. For
 * each value in the bundle, a PurchaseSucceededResponse stores the "full" preference and queues
 * buyFullVersionCallback(true) on the GL view's event queue. Any other value queues
 * buyFullVersionCallback(false).
 */
package com.sylarix.coa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.getjar.sdk.response.PurchaseSucceededResponse;

public class GetjarReceiver extends ResultReceiver {
	   
    Handler myHandler;

    public GetjarReceiver(Handler handler) {
            super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    	// Each bundle entry triggers its own callback. A bundle with a success response plus one
    	// other key produces a true callback and a false one, in the bundle's key order.
    	for (String key: resultData.keySet())
            {
    			Object dd = resultData.get(key);
            	if (dd instanceof PurchaseSucceededResponse) {
            		final SharedPreferences.Editor edit = GameActivity.getInstance().prefs.edit();
    	            edit.putBoolean("full", true);
    	            // commit writes the preference before the callback is queued, so
    	            // EngineProxy.isFullVersion already returns true when the engine hears of the
    	            // purchase.
    	            edit.commit();
    	            
    	            GameActivity.getInstance().view.queueEvent(new Runnable() {
                        
                        @Override
                        public void run() {
                       	 EngineProxy.buyFullVersionCallback(true);
                        }
                    });
    	            Log.d("SylarixEngine", "SUCCEED -------------------------------------------------------");
            	} else {
            		Log.d("SylarixEngine", "CANCEL --------------------------------------------------");
            		GameActivity.getInstance().view.queueEvent(new Runnable() {
                        
                        @Override
                        public void run() {
                       	 EngineProxy.buyFullVersionCallback(false);
                        }
                    });
            	}
            }

    }
}
