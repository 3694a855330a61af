/*
 * String helpers for query building and hashing: sanitize strips &, =, ?, : and ;, md5 gives a
 * lowercase hex digest, and the URL pair uses UTF-8. Null input gives an empty string from
 * sanitize and the URL helpers.
 */
package com.selbelix.engine.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

public final class StringUtils {
	
	/* sanitize string from & = ? and other delimiters */
	public static String sanitize(String value) {
		String result = "";
		if (value != null) {
			String re = "[&=?:;]";
			result = value.replaceAll(re, "");
		}
		return result;
	}
	
	/* get MD5 string */
	public static String md5(String str) {
		String result = null;

		try{
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.reset();
	        // getBytes uses the platform default charset, so the digest of non-ASCII text depends
	        // on it.
	        md.update(str.getBytes());
	        byte[] mdbytes = md.digest();

	        //convert the bytes to hex format
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < mdbytes.length; i++) {
	          // %02x prints a negative byte as its unsigned value, so each byte gives two digits
	          // and the result has 32 characters.
	          sb.append(String.format(Locale.US, "%02x", mdbytes[i]));
	        }

	        result =  sb.toString();
		}
		catch(Exception e){
	        // Any failure, including a null input, yields null.
	        result = null;
        }
		return result;
	}

	/** returns URL encoded string */
	public static String urlEncode(String value) {
		String result = "";
		try {
			// A literal + is already encoded as %2B, so this replace affects only spaces, e.g. "a
			// b" becomes a%20b.
			result = (value != null)? URLEncoder.encode(value, "UTF-8").replace("+", "%20"):"";
			
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/** returns URL decoded string */
	public static String urlDecode(String value) {
		String result = "";
		try {
			// The decoder also maps + to a space.
			result = (value != null)? URLDecoder.decode(value, "UTF-8"):"";

		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
}
