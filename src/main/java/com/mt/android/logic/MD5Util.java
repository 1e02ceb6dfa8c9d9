/*
 * Hashes the UTF-8 bytes of a text with MD5 and writes the digest as hex. Any failure is logged
 * and gives null, so callers that build file names from it get null too.
 */
package com.mt.android.logic;

import android.util.Log;

import java.security.MessageDigest;

/**
 * MD5 digest of a text, used for cache file names and for the encoded password.
 */
public class MD5Util {

	/**
	 * Returns the MD5 of the UTF-8 bytes of str as 32 lower-case hex digits.
	 */
	public static String MD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Masking turns a signed byte such as -1 into 255. Values under 16 get a leading
				// zero, so 0x0a becomes "0a" and the result always has two digits per byte.
				int b = digest[i] & 0xff;
				if (b < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e("MD5Util", e.toString());
			e.printStackTrace();
			return null;
		}
	}
}
