/*
 * Pairs one library file name with the distinct hash strings found for it, so a comparison can
 * check whether each hash in one set also appears in another.
 */
package net.melvivio.ap;

import java.util.ArrayList;
import java.util.Iterator;

public class CompareSoData {
	String fileName;
	private ArrayList<String> hashes = new ArrayList<String>();

	/**
	 * A duplicate hash returns the index it already has; otherwise the hash is appended and its
	 * new index is returned, so adding a, b, a gives 0, 1, 0.
	 */
	public int addHash(String hashValue) {
		for (int i = 0; i < hashes.size(); i++) {
			/* Hash is already in the list */
			if (hashes.get(i).equals(hashValue))
				return i;
		}

		if (!hashes.add(hashValue))
			return -1;
		return hashes.size() - 1;
	}

	public String getMD5HahFromList(int index) {
		return hashes.get(index);
	}

	public int getHashListCount() {
		return hashes.size();
	}

	public boolean isEqualFileName(CompareSoData compareSoData) {
		// Throws NullPointerException if fileName was never set on this object.
		return fileName.equals(compareSoData.fileName);
	}

	public boolean isExistsHash(String hashValue) {
		boolean bReturnValue = false;
		int size = hashes.size();
		for (int i = 0; i < size; i++) {
			if (hashes.get(i).equals(hashValue)) {
				bReturnValue = true;
				break;
			}
		}

		return bReturnValue;
	}

	@Override
	public String toString() {
		String result = decodeString(10, 99 - 6, 0);
		result += this.fileName;
		result += decodeString(0, 1, 8);

		String hash;
		Iterator<String> iter = hashes.iterator();
		while (iter.hasNext()) {
			hash = iter.next();
			// Both pieces are one byte long, since lengthKey 10 gives length 11 - 10, and they
			// differ only in the value argument.
			result += decodeString(11, 0, 10) + hash + decodeString(11, 1, 10);
		}
		result += decodeString(11, 116, 9);
		return result;
	}

	private static final byte[] encodedStrings = { 51, 121, 40, -71, -114, 4, 4, -6, -22, 20, 13, -7, -68, 27, -25, 114, -112 };

	/* Decodes an obfuscated string from the encoded table. */
	private static final String decodeString(int offset, int value, int lengthKey) {
		// The first byte is value + 9, and each later byte adds encodedStrings[index] - 1,
		// starting at index 15 - offset; lengthKey must stay below 11.
		int length = 11 - lengthKey;
		value += 9;
		int pos = 0;
		int index = 15 - offset;
		byte[] out = new byte[length];
		while (true) {
			out[pos++] = (byte) value;
			if (pos == length) {
				return new String(out, 0);
			}
			value = value + encodedStrings[index] - 1;
			index++;
		}
	}
}
