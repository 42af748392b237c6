package to.talk.jalebi.utils;

import android.util.Base64;

/**
 * Base64 encoding and decoding of bytes. The options are android.util.Base64 flags (8 is NO_WRAP).
 */
public class EncodingUtils {

	public static String encodeBytes(byte[] bytes, int options) {
		return Base64.encodeToString(bytes, options);
	}

	public static byte[] decode(String encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
