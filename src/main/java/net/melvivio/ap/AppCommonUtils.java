/*
 * Provides two static helpers: one returns a file path based on the package's native library
 * directory, and one reads a value through a one-argument String method looked up by reflection.
 * Both take their literal text from decodeString, which rebuilds each string from the byte table
 * as a running sum, so the table and the arguments of every call must stay in step.
 */
package net.melvivio.ap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * 여러가지 유틸리티를 이곳에 집합
 * 
 */
public class AppCommonUtils {

	/**
	 * Holds the deltas that decodeString adds up; changing one byte changes every string whose run
	 * passes over it.
	 */
	private static final byte[] encodedStrings = { 54, 14, -27, 109, 12, -11, 13, -4, -7, -6, -55, 64, 3, -70, 36, 37, -7, 0, -16, 7, -30, 33, -4, 0, -12, 12, 1, -12, -5, 13, 48, 60, -4, -8, -52, 29, 12, -1, 0, 4, -85, 70, -3, 14, -85, 79, -16, 1, 7, -11, 5, -3, -70, 72, 4, -9, 8, -3, -13, 18, -12, 5, -2, -3, 14, 52, -4, 18, -20, -51, 52, -4, 18, -20, -51, 12, -1, -4, 2, -83, 86, -16, 0, 2, -8, -70, 75, 2, -15, 2, 4, 4, -8, -72, 75, -4, -8, 15, -18, 16, 6 };

	/* Decodes an obfuscated string from the encoded table. */
	private static final String decodeString(int index, int lengthKey, int seed) {
		// The first byte is 2 * seed + 9, and each later byte adds encodedStrings[index] + 1,
		// reading from the original index + 5 onward; lengthKey must stay below 29, because a
		// length of zero fails on the first store.
		int pos = 0;
		int value = 2 * seed + 9;
		index += 4;
		int length = 29 - lengthKey;
		byte[] out = new byte[length];
		while (true) {
			out[pos++] = (byte) value;
			index++;
			if (pos == length) {
				return new String(out, 0);
			}
			value = value + encodedStrings[index] + 1;
		}
	}

	public static String getLibraryPath(Context context) {

		String soPath = "";
		ApplicationInfo applicationInfo = null;

		if (Build.VERSION.SDK_INT > 8) {
			PackageInfo packageInfo = null;
			String packageName = context.getPackageName();

			PackageManager pm = context.getPackageManager();
			try {
				/* nativeLibraryDir Method only above 2.3*/
				packageInfo = pm.getPackageInfo(packageName, 0);
				// A null result or an unknown package prints to stderr and ends the process with
				// status 1, so this branch never returns to the caller without a path.
				if (packageInfo == null) {
					System.err.println(decodeString(-encodedStrings[20], encodedStrings[17], encodedStrings[35]));
					System.exit(1);
				}
			} catch (PackageManager.NameNotFoundException e) {
				System.err.println(decodeString(encodedStrings[41], encodedStrings[78], encodedStrings[78] | 0x2c));
				System.err.println(decodeString(25, - encodedStrings[2], encodedStrings[17]) + e.toString());
				System.exit(1);
			}
			applicationInfo = packageInfo.applicationInfo;
			soPath = applicationInfo.nativeLibraryDir + decodeString(96, encodedStrings[35] - 1, encodedStrings[59] + 1);
		} else {
			// Before API 9 the path is built from two decoded pieces placed around the package
			// name.
			soPath = decodeString(encodedStrings[31], encodedStrings[59], 1 + encodedStrings[59]) + context.getPackageName() + decodeString(26, 24, 19);
		}
		return soPath;

	}

	/**
	 * Returns what the looked-up method returns, or an empty string when the lookup or the call
	 * fails; a null key also ends here, because new String(null) throws inside the try.
	 */
	public static String getSystemPropertyAsString(String key) {
		String rtnValue = null;
		try {
			@SuppressWarnings("rawtypes")
			Class systemProperties = Class.forName(decodeString(encodedStrings[37], encodedStrings[78], 44));
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[1];
			paramTypes[0] = String.class;
			Method get = systemProperties.getMethod(decodeString(58, 26, encodedStrings[30] - 1), paramTypes);
			Object[] params = new Object[1];
			params[0] = new String(key);
			// The Class object is passed as the receiver, which Method.invoke ignores when the
			// target method is static.
			rtnValue = (String) get.invoke(systemProperties, params);
		} catch (IllegalArgumentException iae) {
			// Only IllegalArgumentException reaches the caller; every other exception becomes the
			// empty-string result.
			throw iae;
		} catch (Exception e) {
			rtnValue = "";
		}
		return rtnValue;
	}
}
