/*
 * Checks that INIFile skips comment lines, keeps sections and keys in file order, trims spaces
 * around =, splits only at the first = and reads an empty value as an empty string.
 */
package com.talrarex.ini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class INIFileTest {

	@Rule
	public TemporaryFolder oTemp = new TemporaryFolder();

	@Test
	public void testSectionsAndKeysInOrder() throws Exception {
		File fFile = oTemp.newFile("a.ini");
		Files.write(fFile.toPath(), "; komentarz\n[zeta]\nb = 2\na=x=y\n# komentarz\n[alfa]\nc=\n".getBytes("UTF-8"));
		INIFile oINIFile = new INIFile(fFile.getPath());
		assertArrayEquals(new String[] { "zeta", "alfa" }, oINIFile.getAllSectionNames());
		assertArrayEquals(new String[] { "b", "a" }, oINIFile.getPropertyNames("zeta"));
		assertEquals("2", oINIFile.getStringProperty("zeta", "b"));
		assertEquals("x=y", oINIFile.getStringProperty("zeta", "a"));
		assertEquals("", oINIFile.getStringProperty("alfa", "c"));
		// The ; komentarz line is a comment, not a key, so the lookup gives null.
		assertNull(oINIFile.getStringProperty("alfa", "komentarz"));
	}
}
