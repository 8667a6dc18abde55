/*
 * Writes debug log lines under the tag SylarixEngine.
 */
package com.sylarix.coa;

import android.util.Log;

public class Utils {

	public static void log(String message) {
		Log.d("SylarixEngine", message);
	}

}
