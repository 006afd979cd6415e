package com.pelvorix.android.pop.netfs.utils;

import android.util.Base64;

public class HttpUtils {
	/**
	 * Standard Base64 of the bytes, on one line.
	 */
	public static String base64Encode(byte[] data) {
		// NO_WRAP leaves out the line breaks that Base64.DEFAULT puts in every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
