/*
 * Checks that Encrypt and Decrypt round-trip a non-ASCII password under the same key, and that
 * decrypting with another key does not give the original text.
 */
package com.talrarex.directorymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DirectoryMonitorToolsTest {

	@Test
	public void testEncryptDecrypt() throws Exception {
		String sEncrypted = DirectoryMonitorTools.Encrypt("Hasło123", "klucz-1".getBytes("UTF-8"));
		assertEquals("Hasło123", DirectoryMonitorTools.Decrypt(sEncrypted, "klucz-1".getBytes("UTF-8")));
		assertNotEquals("Hasło123", DirectoryMonitorTools.Decrypt(sEncrypted, "klucz-2".getBytes("UTF-8")));
	}
}
