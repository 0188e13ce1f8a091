/*
 * Checks that CompareSoData keeps each digest string once. Adding it again returns its first index
 * and does not grow the count, an index maps back to its string, and isExistsHash reports whether
 * a digest is stored.
 */
package net.melvivio.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompareSoDataTest {

	@Test
	public void addHashStoresEachDigestOnceAndReturnsItsIndex() {
		CompareSoData data = new CompareSoData();
		int first = data.addHash("aa11");
		int second = data.addHash("bb22");

		assertEquals(first, data.addHash("aa11"));
		assertEquals(2, data.getHashListCount());
		assertEquals("aa11", data.getMD5HahFromList(first));
		assertEquals("bb22", data.getMD5HahFromList(second));
		assertTrue(data.isExistsHash("bb22"));
		assertFalse(data.isExistsHash("cc33"));
	}
}
