/*
 * Unit tests of Index value extraction, one case per Type. Every option goes through the
 * 26-argument constructor in the order DirectoryMonitor reads the INI keys. GetIndexValue returns
 * id;value, or the bare value when the id is null.
 */
package com.talrarex.directorymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexTest {

	@Rule
	public TemporaryFolder oTemp = new TemporaryFolder();

	@Test
	public void testSegmentsRegExpMaskAndMustBeEqual() {
		File fFile = new File("/archiwum/faktury/INV_123_ACME.pdf");
		// FileSegment 2 with separator _ takes the second part of INV_123_ACME.pdf, 123.
		assertEquals("1;123", new Index("1", "Numer", "FileSegment", false, 0, 2, "_", null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, false, null, null, null).GetIndexValue(fFile));
		// FileName takes the whole name, here SCAN7 with no extension.
		assertEquals("7;SCAN7", new Index("7", "Nazwa", "FileName", false, 0, 0, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, false, null, null, null).GetIndexValue(new File("/archiwum/SCAN7")));
		// A null id drops the id prefix; PathSegment 3 picks faktury from the path.
		assertEquals("faktury", new Index(null, "Typ", "PathSegment", false, 3, 0, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, false, null, null, null).GetIndexValue(fFile));
		// The ConstantString 2024-05-17 is rewritten by the RegExp groups into the Mask $3.$2.$1,
		// giving 17.05.2024.
		assertEquals("2;17.05.2024", new Index("2", "Data", "ConstantString", false, 0, 0, null, "2024-05-17", "(\\d+)-(\\d+)-(\\d+)", "$3.$2.$1",
				null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null).GetIndexValue(fFile));

		// MustBeEqual RACHUNEK does not match faktura. After resetIndexEqual and the new string
		// Rachunek, it matches, so the check ignores case.
		Index oIndex = new Index("3", "Typ", "ConstantString", false, 0, 0, null, "faktura", null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, false, null, null, "RACHUNEK");
		oIndex.GetIndexValue(fFile);
		assertFalse(oIndex.getIndexEqual());
		oIndex.resetIndexEqual();
		oIndex.setSIndexString("Rachunek");
		oIndex.GetIndexValue(fFile);
		assertTrue(oIndex.getIndexEqual());
	}

	@Test
	public void testXMLFile() throws Exception {
		File fXML = oTemp.newFile("doc.xml");
		Files.write(fXML.toPath(), ("<n:doc xmlns:n=\"urn:x\"><n:pozycja n:kod=\"K1\">a</n:pozycja><n:pozycja n:kod=\"K2\">b</n:pozycja></n:doc>").getBytes("UTF-8"));
		// MultiValue true joins every <n:pozycja> match with a semicolon, giving a;b.
		assertEquals("4;a;b", new Index("4", "Pozycje", "XMLFile", false, 0, 0, null, null, null, null, null, null, null, null, null, null, null,
				"<n:pozycja>", null, null, null, null, true, null, null, null).GetIndexValue(fXML, fXML));
		// With namespaces ignored, <pozycja> matches n:pozycja, and attribute kod of the first
		// match gives K1.
		assertEquals("5;K1", new Index("5", "Kod", "XMLFile", false, 0, 0, null, null, null, null, null, null, null, null, null, null, null,
				"<pozycja>", "kod", "true", null, null, false, null, null, null).GetIndexValue(fXML, fXML));
		Files.write(fXML.toPath(), "<r><row><id>1</id><name>A</name></row><row><id>2</id><name>B</name></row></r>".getBytes("UTF-8"));
		// A tag path with a fixed <id>2</id> selects the name in the second row, B.
		assertEquals("6;B", new Index("6", "Nazwa", "XMLFile", false, 0, 0, null, null, null, null, null, null, null, null, null, null, null,
				"<row><id>2</id><name>", null, null, null, null, false, null, null, null).GetIndexValue(fXML, fXML));
	}

	@Test
	public void testBarcode2D() throws Exception {
		File fBarcodes = oTemp.newFolder("barcodes");
		Map<Integer, String> mCodes = new HashMap<Integer, String>();
		mCodes.put(1, "FV/1");
		mCodes.put(2, "KLIENT9");
		try (XMLEncoder oEncoder = new XMLEncoder(new FileOutputStream(new File(fBarcodes, "scan.xml")))) {
			oEncoder.writeObject(mCodes);
		}
		// Barcode2D reads the XMLEncoder map scan.xml in XML_Path for scan.pdf and takes code
		// number 2. FileBackup false with FileDelete true removes the codes file, as checked next.
		assertEquals("6;KLIENT9", new Index("6", "Kod", "Barcode2D", false, 0, 0, null, null, null, null, null, null, fBarcodes.getPath(), "2", null,
				"false", "true", null, null, null, null, null, false, null, null, null).GetIndexValue(new File("scan.pdf")));
		assertFalse(new File(fBarcodes, "scan.xml").exists());
	}
}
