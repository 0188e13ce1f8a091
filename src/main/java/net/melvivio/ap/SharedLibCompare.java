package net.melvivio.ap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Compares the hashes of the application's native libraries with the hashes of
 * the libraries extracted from its APK file into a temporary cache folder.
 */
public class SharedLibCompare {
	private static final byte[] encodedStrings = {85, 79, -79, -60, 67, -6, 51, -5, 17, -21, -52, 51, -5, 17, -21, -52, 59, -5, -9, -53, -3, 49, 13, -15, -4, 0, 3, -5, -56, 59, -5, -9, -53, 25, 6, 1, -9, -3, -70, 82, -7, -81, 66, -1, 5, -9, 13, -17, -71, 68, 1, 1, -9, -45, -28, -3, 49, 13, -15, -4, 0, 3, -5, -5, -9, -53, -11, -17};
	/**
	 * Finds the index of the entry with the given file name.
	 * 
	 * @param list - the collected library entries
	 * @param filename - find the file name
	 * @return index in the list, or -1 if not found.
	 */
	private static int indexOfFileName(ArrayList<CompareSoData> list, String filename) {
		int ret = -1;
		int index = -1;

		for (CompareSoData compareSoData : list) {
			index++;
			if (compareSoData.fileName.equals(filename)) {
				ret = index;
				break;
			}
		}

		return ret;
	}

	/**
	 * Searches the given folder for library files, hashes them and returns
	 * a list of CompareSoData grouped by file name.
	 * 
	 * @param directoryName - folder to search.
	 * @return CompareSoData object list.
	 */
	private static ArrayList<CompareSoData> collectCompareData(String directoryName) {
		ArrayList<CompareSoData> list = new ArrayList<CompareSoData>();
		File file = new File(directoryName);

		ArrayList<String> allFileName = new ArrayList<String>();
		collectFiles(file, allFileName);
		Iterator<String> iter = allFileName.iterator();
		String fileNameKey;

		while (iter.hasNext()) {
			fileNameKey = iter.next();
			// Only paths with this suffix are hashed. Other files, and the directory paths that
			// collectFiles also records, are skipped.
			if (fileNameKey.endsWith(decodeString(62, 2, 62))) {
				File currFile = new File(fileNameKey);
				byte hashIndex = encodedStrings[25];
				String hashValue = computeDigest(currFile, decodeString(hashIndex, hashIndex + 2, (hashIndex + 2) | 0x1d));
				String filename = currFile.getName();
				// Files sharing a name in different subfolders share one entry and add all their
				// digests to it.
				int findIndex = indexOfFileName(list, filename);

				CompareSoData compareSoData = null;
				if (findIndex == -1) {
					compareSoData = new CompareSoData();
					list.add(compareSoData);
					compareSoData.fileName = filename;
				} else {
					compareSoData = list.get(findIndex);
				}
				// computeDigest returns null on failure, and that null is then stored like any
				// other hash.
				compareSoData.addHash(hashValue);
			}
		}

		return list;
	}

	/**
	 * Check the validity of the library of application.
	 * 
	 * @param context - Application's context
	 * @return 0 - Unchanged.
	 * 1 - Change occurs.
	 * -1 - on the way, an exception occurs.
	 */
	public static int integrityCheckSo(Context context) {
		// An empty installed list means there is nothing to compare, which counts as unchanged (0).
		String path = decodeString(-encodedStrings[3], 10, 67 - 6) + context.getPackageName();
		byte index = encodedStrings[6];
		byte index2 = encodedStrings[24];
		ArrayList<CompareSoData> baseList = collectCompareData(path + decodeString(index - 1, -index2, -index2 | 0x39));
		if (baseList.size() == 0)
			return 0;

		// Extract the libraries from the APK file into the cache folder
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			if (packageInfo == null)
				return -1;
			String apkFileName = packageInfo.applicationInfo.sourceDir;
			// The cache copy is rebuilt on every call, so the comparison always uses the APK's
			// current contents.
			extractLibrary(context, apkFileName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		byte mh = encodedStrings[22];
		ArrayList<CompareSoData> tempList = collectCompareData(context.getCacheDir() + decodeString(46, mh, mh | 0x30));

		Iterator<CompareSoData> iterBase = baseList.iterator();
		Iterator<CompareSoData> iterTemp;
		CompareSoData compBase;
		CompareSoData compTemp;
		// Returns 1 as soon as any installed digest for a name is missing among the extracted
		// copies of that name. Names found on only one side are never compared.
		while (iterBase.hasNext()) {
			compBase = iterBase.next();

			iterTemp = tempList.iterator();
			while (iterTemp.hasNext()) {
				compTemp = iterTemp.next();
				if (!compTemp.isEqualFileName(compBase))
					continue;

				int nHash = compBase.getHashListCount();
				for (int i = 0; i < nHash; i++) {
					String hash = compBase.getMD5HahFromList(i);

					if (!compTemp.isExistsHash(hash))
						return 1;
				}
			}
		}

		return 0;
	}

	private static void deleteRecursively(File file) throws FileNotFoundException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}

		// A file that can't be deleted aborts with FileNotFoundException. Being an IOException, it
		// surfaces from extractLibrary and integrityCheckSo returns -1.
		if (!file.delete()) {
			throw new FileNotFoundException(decodeString(33, 22, 38) + file);
		}
	}

	/**
	 * Collects the paths of all files and sub-folders below the starting
	 * directory, scanning sub-folders recursively.
	 * 
	 * @param startPath - Starting directory
	 * @param arrList - receives the collected paths.
	 * @return number of files found directly in the starting directory.
	 */
	private static int collectFiles(File startPath, ArrayList<String> arrList) {
		int nFile = 0;
		if (startPath.isDirectory()) {
			String[] files = startPath.list();

			for (int i = 0; i < files.length; i++) {
				// Directory paths are recorded before their contents are scanned.
				File file = new File(startPath.getAbsolutePath() + decodeString(encodedStrings[6]-1, encodedStrings[25], encodedStrings[25] | 0x3d) + files[i]);
				if (file.isDirectory()) {
					arrList.add(startPath.getAbsolutePath() + decodeString(encodedStrings[6]-1, encodedStrings[25], encodedStrings[25] | 0x3d) + files[i]);
					collectFiles(file, arrList);
				} else {
					arrList.add(startPath.getAbsolutePath() + decodeString(encodedStrings[6]-1, encodedStrings[25], encodedStrings[25] | 0x3d) + files[i]);
					nFile++;
				}
			}
			// Only files directly in startPath are counted; nested files go into arrList but not
			// into the count.
			return nFile;
		}
		return 0;
	}

	/**
	 * Extracts the matching entries of the APK file into a temporary cache folder.
	 * 
	 * @param context - The context of the application.
	 * @param apkFileName - APK targeting the selected file name.
	 */
	private static void extractLibrary(Context context, String apkFileName) throws IOException {
		int index = -encodedStrings[66];
		int index2 = index - 3;
		File tempDir = new File(context.getCacheDir() + decodeString(index, index2, index2 | 0x35));

		if (tempDir.exists()) {
			deleteRecursively(tempDir);
		}

		tempDir.mkdir();

		ZipFile zfile = new ZipFile(apkFileName);
		try {
			Enumeration<?> zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				// Only entries under this prefix are written out, keeping their relative path
				// below tempDir.
				if (ze.getName().startsWith(decodeString(encodedStrings[26], encodedStrings[26], encodedStrings[25]))) {
					if (ze.isDirectory())
						continue;

					File file = new File(tempDir + File.separator + ze.getName());

					if (!new File(file.getParent()).exists()) {
						new File(file.getParent()).mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = zfile.getInputStream(ze);
					try {
						int nLen = 0;
						// read returns -1 at end of stream; a 0-byte read would also end the copy.
						while ((nLen = is.read(buf)) > 0) {
							fos.write(buf, 0, nLen);
						}
					} finally {
						is.close();
						fos.close();
					}
				}
			}
		} catch (IOException e) {
			// Errors while copying entries are printed and passed on, so integrityCheckSo returns
			// -1 instead of comparing a partial extraction.
			e.printStackTrace();
			throw e;
		} finally {
			zfile.close();
		}
	}

	private static String computeDigest(File file, String algorithm) {

		String md5Value = null;
		InputStream is = null;
		MessageDigest messageDigest = null;
		byte data[] = new byte[8192];
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.reset();
			is = new FileInputStream(file);

			int length = 0;
			while ((length = is.read(data)) > 0) {
				messageDigest.update(data, 0, length);
			}
			byte[] digest = messageDigest.digest();
			// BigInteger drops leading zeros, so the hex text can be shorter than twice the digest
			// length. Both sides use the same format, so comparisons still match.
			md5Value = (new BigInteger(1, digest)).toString(16);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

			}
		}

		// null when the algorithm is unavailable or the file can't be read.
		return md5Value;
	}

	/* Decodes an obfuscated string from the encoded table. */
	private static String decodeString(int offset, int lastIndex, int seed) {
		// Produces lastIndex+1 bytes starting at 108 - seed. Each next byte adds the table entry
		// plus 2, reading from index 66 - offset upward.
		byte[] out = new byte[lastIndex + 1];
		int pos = 0;
		int value = 108 - seed;
		int index = 65 - offset;
		while (true) {
			index++;
			out[pos] = (byte) value;
			if (pos == lastIndex) {
				return new String(out, 0);
			}
			pos++;
			value = value + encodedStrings[index] + 2;
		}
	}
}
