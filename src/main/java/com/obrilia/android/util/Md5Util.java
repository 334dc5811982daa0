/*
 * Hashes a string's UTF-8 bytes with the platform MD5 digest and renders the result as 32
 * lowercase hex digits.
 */
package com.obrilia.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * The lowercase hex MD5 of the UTF-8 bytes of s; null counts as "".
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255, so each byte yields exactly two digits, e.g. byte -1
				// becomes 255, which prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
