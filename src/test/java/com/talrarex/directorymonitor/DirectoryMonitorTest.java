/*
 * End-to-end tests of DirectoryMonitor. For web-service scans, a ReleaseService SOAP server is
 * started once on a free local port; API scans go through a DirectoryMonitorPluginContext that
 * carries a listener registry. Each test writes input files into a fresh in folder and builds a
 * settings file around it. It then runs one Scan or starts the thread, and checks which files
 * remain and what was filed. Filed documents are read back from target/archive, one folder per
 * document, holding the file and its indexes.properties; ClearArchive empties it before every
 * test.
 */
package com.talrarex.directorymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.directorymonitor.document.DocumentUploadListenerRegistry;
import com.talrarex.services.ReleaseService;
import com.valdador.plugin.wrapper.DirectoryMonitorPluginContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryMonitorTest {

	private static int nPort;
	private static File fArchive = new File("target/archive");

	@Rule
	public TemporaryFolder oTemp = new TemporaryFolder();
	private File fIn;

	@BeforeClass
	public static void StartServer() throws Exception {
		// Port 0 makes the system pick a free port, and the socket is closed so the server can
		// bind it.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			nPort = oSocket.getLocalPort();
		}
		// Started once for the class, so every test talks to the same server.
		ReleaseService.main(new String[] { String.valueOf(nPort) });
	}

	@Before
	public void ClearArchive() throws IOException {
		if (fArchive.exists())
			try (Stream<Path> oPaths = Files.walk(fArchive.toPath())) {
				// Reverse order visits children before their parent folder, since File.delete
				// cannot remove a non-empty directory.
				oPaths.sorted(Comparator.reverseOrder()).forEach(oPath -> oPath.toFile().delete());
			}
		// A new in folder for each test, inside a TemporaryFolder that JUnit deletes afterwards.
		fIn = oTemp.newFolder("in");
	}

	private String Settings(String sSettings) throws IOException {
		// Keys in sSettings before its first [header] continue the DirectoryMonitor section, so
		// Class, Password and Interval are set there; FileMask takes only .pdf files.
		return Write(oTemp.newFile(), "[DirectoryMonitor]\nDirectory=" + fIn.getPath() + "\nFileMask=.*\\.pdf\nUser=admin\n"
				+ "WsdlURL=http://localhost:" + nPort + "/axis/services/ReleaseService?wsdl\n"
				+ "WsdlURL2=http://localhost:" + nPort + "/axis/services/ReleaseService\n" + sSettings).getPath();
	}

	private DirectoryMonitor Monitor(String sSettings, DirectoryMonitorPluginContext oContext) throws IOException {
		return new DirectoryMonitor(Settings(sSettings), oContext);
	}

	private File Write(File fFile, String sText) throws IOException {
		Files.write(fFile.toPath(), sText.getBytes("UTF-8"));
		return fFile;
	}

	private static Map<String, Properties> Archived() throws IOException {
		Map<String, Properties> mArchived = new TreeMap<String, Properties>();
		// Maps every archived file name to the index values stored beside it, keyed by index name.
		for (File fDocument : fArchive.listFiles()) {
			Properties oIndexes = new Properties();
			try (InputStream oIn = new FileInputStream(new File(fDocument, "indexes.properties"))) {
				oIndexes.load(oIn);
			}
			for (String sFile : fDocument.list())
				if (!sFile.equals("indexes.properties"))
					mArchived.put(sFile, oIndexes);
		}
		return mArchived;
	}

	@Test
	public void testWebServiceScan() throws Exception {
		Write(new File(fIn, "INV_1.pdf"), "one");
		Write(new File(fIn, "INV_1.xml"), "<doc><kontrahent>ACME</kontrahent></doc>");
		Write(new File(fIn, "INV_2.pdf"), "two");
		Write(new File(fIn, "SKAN.pdf"), "no number");
		Write(new File(fIn, "FV_3.pdf"), "not an invoice");
		String sIndexes = "Class=Faktury\nAccessWithWebService=true\n[Numer]\nName=Numer\nId=1\nType=FileSegment\nSeparator=_\nFileSegment=2\n"
				+ "[Kontrahent]\nName=Kontrahent\nId=2\nType=XMLFile\nXMLValueTag=<kontrahent>\nAllowEmpty=true\n"
				+ "[Typ]\nName=Typ\nId=3\nType=FileSegment\nSeparator=_\nFileSegment=1\nMustBeEqual=INV\n";

		// With the wrong password, login fails, so Scan returns before touching any of the five
		// files.
		Monitor("Password=wrong\n" + sIndexes, null).Scan();
		assertEquals(5, fIn.list().length);

		Monitor("Password=admin\n" + sIndexes, null).Scan();
		String[] asLeft = fIn.list();
		Arrays.sort(asLeft);
		// INV_1 and INV_2 are filed and deleted. SKAN.pdf has no second _ segment, so the
		// non-empty Numer rejects it. FV_3 fails Typ's MustBeEqual=INV. INV_1.xml is not a .pdf,
		// so it stays as INV_1's companion.
		assertArrayEquals(new String[] { "FV_3.pdf", "INV_1.xml", "SKAN.pdf" }, asLeft);
		Map<String, Properties> mArchived = Archived();
		assertEquals(2, mArchived.size());
		assertEquals("1", mArchived.get("INV_1.pdf").getProperty("Numer"));
		// Kontrahent comes from the <kontrahent> tag of the companion INV_1.xml.
		assertEquals("ACME", mArchived.get("INV_1.pdf").getProperty("Kontrahent"));
		assertEquals("2", mArchived.get("INV_2.pdf").getProperty("Numer"));
		// INV_2 has no companion, and AllowEmpty lets its empty Kontrahent through.
		assertEquals("", mArchived.get("INV_2.pdf").getProperty("Kontrahent"));
		// Files are filed in sorted order, so INV_2 is expected in folder 2.
		assertEquals("two", new String(Files.readAllBytes(new File(fArchive, "2/INV_2.pdf").toPath()), "UTF-8"));
	}

	@Test
	public void testGetClassesAndIndexes() {
		ArchiveTools oArchiveTools = new ArchiveTools(null);
		// Set directly, because no settings file is read here.
		ArchiveTools.wsdlURL = "http://localhost:" + nPort + "/axis/services/ReleaseService?wsdl";
		ArchiveTools.wsdlURL2 = "http://localhost:" + nPort + "/axis/services/ReleaseService";
		assertTrue(oArchiveTools.LoginToArchive("admin", "admin", true));
		assertArrayEquals(new String[] { "Faktury" }, oArchiveTools.GetClasses());
		assertArrayEquals(new String[] { "Numer", "Kontrahent", "Data" }, oArchiveTools.GetIndexes("Faktury"));
	}

	@Test
	public void testApiScanCallsListenerBeforeFiling() throws Exception {
		Write(new File(fIn, "INV_5.pdf"), "five");
		Write(new File(fIn, "INV_6.pdf"), "six");
		List<String> vCalls = new ArrayList<String>();
		DocumentUploadListenerRegistry oRegistry = new DocumentUploadListenerRegistry();
		// Records the file name, the index map and how many archive folders already exist when the
		// listener is called.
		oRegistry.registerDocumentUploadListener(oDefinition -> vCalls.add(oDefinition.getFileName() + " " + oDefinition.getIndexes()
				+ " " + (fArchive.exists() ? fArchive.list().length : 0)));

		// Web-service access is off, so documents pass the registered listener; Class is given as
		// an id here, not a name like Faktury.
		Monitor("Class=1\nAccessWithWebService=false\n[Numer]\nId=1\nType=FileSegment\nSeparator=_\nFileSegment=2\n",
				new DirectoryMonitorPluginContext(oRegistry)).Scan();
		// Counts 0 then 1 show that each call comes before that file is stored; {1=5} maps index
		// id 1 to segment 2 of INV_5.pdf.
		assertEquals(Arrays.asList("INV_5.pdf {1=5} 0", "INV_6.pdf {1=6} 1"), vCalls);
		assertEquals(2, Archived().size());
		assertEquals("6", Archived().get("INV_6.pdf").getProperty("Numer"));
		assertEquals(0, fIn.list().length);
	}

	@Test
	public void testFailedFilingLeavesFile() throws Exception {
		Write(new File(fIn, "INV_8.pdf"), "eight");
		// Class 9 makes filing fail, so the source stays and no archive folder appears.
		Monitor("Class=9\nAccessWithWebService=false\n[Numer]\nId=1\nType=FileSegment\nSeparator=_\nFileSegment=2\n", null).Scan();
		assertArrayEquals(new String[] { "INV_8.pdf" }, fIn.list());
		assertEquals(0, fArchive.exists() ? fArchive.list().length : 0);
	}

	@Test
	public void testStartedMonitorFilesINIFileAndSQLIndexes() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the monitor's own connection to jdbc:h2:mem:dm finds the table.
		try (Connection oConnection = DriverManager.getConnection("jdbc:h2:mem:dm;DB_CLOSE_DELAY=-1")) {
			oConnection.createStatement().execute("CREATE TABLE kontrahent (id INT, nazwa VARCHAR(20)); INSERT INTO kontrahent VALUES (7, 'ACME')");
		}
		Write(new File(fIn, "INV_1.pdf"), "one");
		// INI content the INIFile index Numer is expected to read as abc; the .txt name keeps it
		// out of the .pdf mask.
		Write(new File(fIn, "INV_1.txt"), "[wlasnosci]\n1=abc\n");

		// main starts the real thread, and Interval=3600 leaves it asleep after its first scan.
		DirectoryMonitor.main(new String[] { Settings("Class=1\nAccessWithWebService=false\nInterval=3600\n[Numer]\nId=1\nType=INIFile\n"
				+ "[Kontrahent]\nId=2\nType=SQL\nSQLScheme=jdbc:h2:mem:dm\nSQLName=SELECT nazwa FROM kontrahent WHERE id = 7\n") });
		// Polls up to 100 times 100 ms, about 10 seconds, for the scan to file and delete
		// INV_1.pdf.
		for (int i = 0; i < 100 && new File(fIn, "INV_1.pdf").exists(); i++)
			Thread.sleep(100);
		Properties oIndexes = Archived().get("INV_1.pdf");
		assertEquals("abc", oIndexes.getProperty("Numer"));
		assertEquals("ACME", oIndexes.getProperty("Kontrahent"));
	}
}
