/*
 * Stand-in for GetJar's billing SDK, which cannot be had here; its billing is not rebuilt. Every
 * purchase comes back unpaid: the receiver gets a result whose value is no PurchaseSucceededResponse.
 */
package com.getjar.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

public class GetjarPurchase {

	public static void purchase(Context context, ResultReceiver receiver) {
		Bundle result = new Bundle();
		result.putString("response", "unpaid");
		receiver.send(0, result);
	}
}
