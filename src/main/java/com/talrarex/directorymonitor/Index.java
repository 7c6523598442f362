/*
 * Computes one configured index value for a monitored file. The type string given to the
 * constructor picks how the raw value is drawn: from the file's path, name or modification date,
 * the current date, a constant, a sidecar barcode XML map, a sibling INI text file or an XML
 * document. SetIndexValue then applies an optional charset conversion, a regular expression with
 * optional mask and an optional required-value check, and prefixes the index id. The GetIndexValue
 * overloads set the file fields that SetIndexValue reads, so they must come first; results and the
 * match flag stay in instance fields between calls.
 */
package com.talrarex.directorymonitor;

import com.talrarex.ini.INIFile;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Index {

    private static Logger log =  Logger.getLogger(Index.class);

    //identyfikator indeksu
    protected String sIndexId;
    //nazwa indeksu
    protected String sName;
    //typ indeksu
    protected String sType;
    //czy wartość może być pusta
    protected boolean bAllowEmpty;
    //nazwy typów indeksu
    protected static String sPATH_SEGMENT = "PathSegment";
    /**
     * Each constant is compared with sType ignoring case in SetIndexValue, so "filesegment"
     * selects the same branch as "FileSegment"; a type matching none of them skips straight to the
     * shared post-processing.
     */
    protected static String sFILE_SEGMENT = "FileSegment";
    protected static String sDATE = "Date";
    protected static String sFILE_DATE = "FileDate";
    protected static String sSTRING = "ConstantString";
    protected static String sFILE_NAME = "FileName";
    protected static String sEXTENTION = "Extention";
    protected static String sVOID = "Void";
    protected static String sSQL = "SQL";
    protected static String sINI = "INI";
    protected static String sBarcode2D  = "Barcode2D";
    protected static String sINI_File  = "INIFile";
    protected static String sXML_FILE = "XMLFile";


    //plik
    protected File fFile;
    //plik xml, z którego pobierana jest wartość indeksu
    protected File fXMLFile;
    //stała wartość indeksu
    protected String sIndexString ;
    //numer segmentu ścieżki
    protected int nPathSegment ;
    //numer segmentu nazwy pliku
    protected int nFileSegment ;
    //wyrażenie regularne stosowane do wartości indeksu
    protected String sRegExp;
    //separator segmentów nazwy pliku
    protected String sFileSeparator;
    //maska stosowana do wyniku wyrażenia regularnego
    protected String sMask;

    //parametry SQLa
    protected String sSQLName;
    protected String sSQLScheme;
    //kodowanie danego indeksu
    protected String sEncoding;
    //dekodowanie danego indeksu
    protected String sDecoding;
    //wartość, której indeks musi być równy
    protected String sMustBeEqual;

    /**
     * Barcode2D settings: the directory holding the sidecar XML files, the map key as text, the
     * delete and backup flags (compared with "true" ignoring case) and the backup directory.
     */
    protected String sBarcode_XML_Path;
    protected String sBarcode_Nr;
    protected String sBarcode_XML_FileDelete;
    protected String sBarcode_XML_FileBackup;
    protected String sBarcode_XML_BackupPath;

    //parametry do identyfikacji XMLXPath
    protected String sXMLValueTag;
    /**
     * XMLFile settings: the tag, an optional attribute (empty or null means the tag text is used)
     * and a namespace flag kept as text and parsed with Boolean.parseBoolean.
     */
    protected String sXMLValueAttribute;
    protected String sXMLValueIgnoreNamespaces;
    protected boolean bMultiValue;
    
    //parametry do identyfikacji INI
    protected String sINISection;
    protected String sINIParameter;
    
    /**
     * Full result of the last call, "id;value" when an id is set, otherwise the bare value.
     */
    protected String sIndexValue;
    //wartość indeksu bez identyfikatora
    protected String sIndexValue2;
    //wartość indeksu dla bazy SQL
    protected String sIndexSQLValue;
    //czy indeks jest równy wymaganej wartości
    protected Boolean bIndexEqual = true;

    // Settery i gettery
	public String getSType() {
		return sType;
	}
	public void setSType(String type) {
		this.sType = type;
	}
	public int getNPathSegment() {
		return nPathSegment;
	}
	public void setNPathSegment(int pathSegment) {
		this.nPathSegment = pathSegment;
	}
	public int getNFileSegment() {
		return nFileSegment;
	}
	public void setNFileSegment(int fileSegment) {
		this.nFileSegment = fileSegment;
	}
	public String getSFileSeparator() {
		return sFileSeparator;
	}
	public void setSFileSeparator(String fileSeparator) {
		this.sFileSeparator = fileSeparator;
	}
    public String getSMask() {
        return sMask;
    }
    public void setSMask(String mask) {
        this.sMask = mask;
    }

    //metoda dekodująca zapis javowy
    public static String decodeJavaUTF8String ( String sText ) {
        // Each slash followed by exactly three listed digits is replaced by one fixed accented
        // letter, lowercase codes first and uppercase after; a literal code already present in the
        // input is converted as well.
        sText = sText.replaceAll("[/][2][6][1]", "\u0105");
        sText = sText.replaceAll("[/][2][6][3]", "\u0107");
        sText = sText.replaceAll("[/][2][8][1]", "\u0119");
        sText = sText.replaceAll("[/][3][2][2]", "\u0142");
        sText = sText.replaceAll("[/][3][2][4]", "\u0144");
        sText = sText.replaceAll("[/][2][4][3]", "\u00f3");
        sText = sText.replaceAll("[/][3][4][7]", "\u015b");
        sText = sText.replaceAll("[/][3][7][8]", "\u017a");
        sText = sText.replaceAll("[/][3][8][0]", "\u017c");

        sText = sText.replaceAll("[/][2][6][0]", "\u0104");
        sText = sText.replaceAll("[/][2][6][2]", "\u0106");
        sText = sText.replaceAll("[/][2][8][0]", "\u0118");
        sText = sText.replaceAll("[/][3][2][1]", "\u0141");
        sText = sText.replaceAll("[/][3][2][3]", "\u0143");
        sText = sText.replaceAll("[/][2][1][1]", "\u00d3");
        sText = sText.replaceAll("[/][3][4][6]", "\u015a");
        sText = sText.replaceAll("[/][3][7][7]", "\u0179");
        sText = sText.replaceAll("[/][3][7][9]", "\u017b");
        return sText;
    }

    //metoda kodująca zapis javowy
    public static String encodeJavaUTF8String ( String sText ) {
        // Inverse of decodeJavaUTF8String, so encoding then decoding restores the text as long as
        // it held none of the slash codes beforehand.
        sText = sText.replaceAll("\u0105", "/261");
        sText = sText.replaceAll("\u0107", "/263");
        sText = sText.replaceAll("\u0119", "/281");
        sText = sText.replaceAll("\u0142", "/322");
        sText = sText.replaceAll("\u0144", "/324");
        sText = sText.replaceAll("\u00f3", "/243");
        sText = sText.replaceAll("\u015b", "/347");
        sText = sText.replaceAll("\u017a", "/378");
        sText = sText.replaceAll("\u017c", "/380");

        sText = sText.replaceAll("\u0104", "/260");
        sText = sText.replaceAll("\u0106", "/262");
        sText = sText.replaceAll("\u0118", "/280");
        sText = sText.replaceAll("\u0141", "/321");
        sText = sText.replaceAll("\u0143", "/323");
        sText = sText.replaceAll("\u00d3", "/211");
        sText = sText.replaceAll("\u015a", "/346");
        sText = sText.replaceAll("\u0179", "/377");
        sText = sText.replaceAll("\u017b", "/379"  );
        return sText;
    }
    
    //metoda odczytująca plik INI
    private Map ReadINIFile(String sINIFile, Map mmINIFile)
    {
        // Fills the caller's map with one LinkedHashMap per section, each mapping property names
        // to string values in file order, and returns that same map; a missing file is only logged
        // and reader exceptions are logged and swallowed, so the result may be empty or hold only
        // the sections read before the failure.
        log.info("*** Loading INI File ***");
        try{
            File f = new File(sINIFile);
            INIFile oINIFile = null;
            if (f.exists())
            {
                oINIFile = new INIFile(sINIFile);
                String[] asSections = oINIFile.getAllSectionNames();
                for (int i=0; i<asSections.length; i++)
                {
                    String[] asProp = oINIFile.getPropertyNames(asSections[i]);
                    Map mSection = new LinkedHashMap();
                    for (int j=0; j< asProp.length; j++)
                    {
                        mSection.put(asProp[j], oINIFile.getStringProperty(asSections[i], asProp[j]));
                    }
                    mmINIFile.put(asSections[i], mSection);
                }
            }
            else
            {
                log.error("!!! Can not find INI file: " + sINIFile + " !!!");
            }

        }
        catch(Exception e )
        {
            log.error("! ! Error while loading INI file ! !");
            log.error(e.getLocalizedMessage(),e);
        }
        log.info("*** File " + sINIFile + " loaded ***");
        return mmINIFile;
    }

    //sprawdza, czy plik XML kodow zawiera tylko mape (java.util) liczb i tekstow
    private static boolean IsCodesMapXML(File fXMLFile) throws Exception
    {
        // Visits every element in document order (the "*" list starts with the root) and returns
        // false at the first one outside an allow-list; SetIndexValue passes the file to
        // XMLDecoder only when this returns true.
        DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
        // With DOCTYPE declarations disallowed the parser throws on such files, and the exception
        // reaches the caller's catch, leaving the barcode value empty.
        oFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList oElements = oFactory.newDocumentBuilder().parse(fXMLFile).getElementsByTagName("*");
        for(int i = 0; i < oElements.getLength(); i++)
        {
            Element oEl = (Element) oElements.item(i);
            String sTag = oEl.getTagName();
            int nAttributes = oEl.getAttributes().getLength();
            boolean bAllowed;
            // The root must be "java" at index 0 with an empty or absent class or the XMLDecoder
            // class; "object" needs a single class attribute naming a java.util Map type, resolved
            // through the bootstrap loader without initialisation (an unknown name throws
            // ClassNotFoundException to the caller); "void" may only call put; "char" needs just a
            // code; "int" and "string" take no attributes.
            if(sTag.equals("java"))
                bAllowed = i == 0 && oEl.getAttribute("class").matches("|java\\.beans\\.XMLDecoder");
            else if(sTag.equals("object"))
                bAllowed = nAttributes == 1 && oEl.getAttribute("class").startsWith("java.util.")
                        && Map.class.isAssignableFrom(Class.forName(oEl.getAttribute("class"), false, null));
            else if(sTag.equals("void"))
                bAllowed = nAttributes == 1 && oEl.getAttribute("method").equals("put");
            else if(sTag.equals("char"))
                bAllowed = nAttributes == 1 && oEl.hasAttribute("code");
            else
                bAllowed = nAttributes == 0 && (sTag.equals("int") || sTag.equals("string"));
            if(!bAllowed)
                return false;
        }
        return true;
    }

   //metoda ustawiająca wartość indeksu
    public void SetIndexValue()
    {
        try
        {
            //domyślna wartość indeksu
            sIndexValue = "";
            // With a null type nothing below runs, so the value stays the empty string and neither
            // sIndexValue2 nor the id prefix is touched.
            if(sType != null)
            {
                // The absolute path is split on the platform separator, escaped so the regex
                // treats it literally. Valid segments run from 1 to length-1, so the final
                // element, the file name, is never returned: on Unix "/data/in/a.pdf" splits into
                // "", "data", "in", "a.pdf", segment 2 gives "data" and segment 1 the empty
                // leading element.
                if(fFile != null && sType.compareToIgnoreCase(sPATH_SEGMENT)==0)
                {
                    String sFile = fFile.getAbsolutePath();
                    String[] asFileMembers = sFile.split("\\".concat(File.separator));
                    if(nPathSegment >0 && nPathSegment <= (asFileMembers.length -1))
                        sIndexValue = asFileMembers[nPathSegment-1];
                }
                else if(fFile != null && sType.compareToIgnoreCase(sFILE_SEGMENT)==0)
                {
                    // Drops the text after the last dot, then splits the rest with sFileSeparator
                    // as a regex: "A_B_C.pdf" with "_" gives A, B, C and segment 2 yields "B". A
                    // name without a dot reduces to "", so only segment 1 matches and gives the
                    // empty string.
                    String sTemp = fFile.getName();
                    String[] asTemp = sTemp.split("\\.");
                    String sFile="";
                    for(int i = 0; i < asTemp.length-1; i++)
                    {
                        sFile = sFile + (i > 0 ? "." : "") + asTemp[i];
                    }
                    String[] asFileMembers = sFile.split(sFileSeparator);
                    if(nFileSegment >0 && nFileSegment <= asFileMembers.length)
                        sIndexValue = asFileMembers[nFileSegment-1];
                }
                else if(sType.compareToIgnoreCase(sDATE)==0)
                {
                    // Builds today's date as yy/MM/dd with day and month padded to two digits (day
                    // 7, month 3 give "07" and "03"); the year keeps only the characters after its
                    // first two.
                    Calendar oNow = Calendar.getInstance();
                    String sDate;
                    if(oNow.get(Calendar.DAY_OF_MONTH) < 10)
                    {
                        sDate = "0" + oNow.get(Calendar.DAY_OF_MONTH);
                    }
                    else
                    {
                        sDate = "" + oNow.get(Calendar.DAY_OF_MONTH);
                    }

                    int nMonth = (oNow.get(Calendar.MONTH)+1);
                    String sMonth;
                    if(nMonth < 10)
                    {
                        sMonth = "0" + nMonth;
                    }
                    else
                    {
                        sMonth = "" + nMonth;
                    }

                    String sYear = ""+oNow.get(Calendar.YEAR);
                    sYear = sYear.substring(2);

                    sIndexValue =sYear + "/" + sMonth + "/" + sDate;
                }
                //pobranie daty z pliku
                else if(fFile != null && sType.compareToIgnoreCase(sFILE_DATE)==0)
                {
                    // Uses the last-modified time in the default time zone and, unlike the Date
                    // branch, writes a four-digit year and unpadded month and day (month 3, day 7
                    // end in "/3/7"); getMonth is zero-based and getYear counts from 1900, hence
                    // the additions.
                    Date oDate = new Date(fFile.lastModified());
                    sIndexValue = (oDate.getYear()+1900) + "/" + (oDate.getMonth()+1) + "/" + oDate.getDate();
                }
                else if(sType.compareToIgnoreCase(sSTRING)==0)
                {
                    // A null constant makes the later regex step throw, which the outer catch
                    // logs, so the call returns null.
                    sIndexValue = sIndexString;
                }
                else if(fFile != null && sType.compareToIgnoreCase(sFILE_NAME)==0)
                {
                    // Rejoins every dot-separated part except the last, so "a.b.pdf" gives "a.b";
                    // when split yields one part the whole name is kept, which covers "readme" and
                    // also "a." because split drops the trailing empty string.
                    String sTemp = fFile.getName();
                    String[] asTemp = sTemp.split("\\.");
                    sIndexValue="";
                    for(int i = 0; i < asTemp.length-1; i++)
                    {
                        sIndexValue = sIndexValue + asTemp[i] + ".";
                    }
                    sIndexValue = asTemp.length > 1 ? sIndexValue.substring(0, sIndexValue.length()-1) : sTemp;
                }
                else if(fFile != null && sType.compareToIgnoreCase(sEXTENTION)==0)
                {
                    // Takes the part after the last dot: "a.b.pdf" gives "pdf"; a name without a
                    // dot gives the empty string.
                    String sTemp = fFile.getName();
                    String[] asTemp = sTemp.split("\\.");
                    if(asTemp.length>1)
                        sIndexValue = asTemp[asTemp.length-1];
                    else
                        sIndexValue = "";
                }
                else if(sType.compareToIgnoreCase(sVOID)==0)
                {
                    sIndexValue = "";
                }
                else if(sType.compareToIgnoreCase(sBarcode2D)==0)
                {

                    // The trailing separator is added once and stays in the field for later calls;
                    // this branch requires fFile to be set.
                    if(!sBarcode_XML_Path.endsWith(File.separator))
                            sBarcode_XML_Path = sBarcode_XML_Path.concat(File.separator);
                    // A missing or below-1 number falls back to 1; a non-numeric string throws
                    // NumberFormatException into the outer catch, leaving the value empty.
                    if(sBarcode_Nr == null || Integer.parseInt(sBarcode_Nr) < 1) sBarcode_Nr = "1";

                    Integer nBarcode_Nr = Integer.parseInt(sBarcode_Nr);
                    String sFileName = fFile.getName();
                    // Keeps the name up to and including its last dot so "xml" replaces the
                    // extension: "scan.pdf" becomes "scan.xml", while a name with no dot becomes
                    // just "xml".
                    sFileName = sFileName.substring(0,sFileName.lastIndexOf('.')+1);
                    File fBarcodeXMLFile = new File(sBarcode_XML_Path.concat(sFileName.concat("xml")));
                    if(fBarcodeXMLFile.exists())
                    {
                        try
                        {
                            Object codesMapObject = null;
                            // When IsCodesMapXML rejects the structure, codesMapObject stays null
                            // and the value remains empty, yet the backup and delete steps below
                            // still run.
                            if(IsCodesMapXML(fBarcodeXMLFile))
                                try(XMLDecoder xmlDecoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(fBarcodeXMLFile.getAbsolutePath()))))
                                {
                                    codesMapObject = xmlDecoder.readObject();
                                }
                            // Keys are looked up as Integer, matching the XML's int elements: with
                            // sBarcode_Nr "2" the string put under int 2 becomes the value.
                            if(codesMapObject instanceof Map)
                            {
                                Map<Integer,String> codesMap = (Map) codesMapObject;
                                if(codesMap.containsKey(nBarcode_Nr))
                                        sIndexValue = codesMap.get(nBarcode_Nr);
                            }
                            // Backup runs before delete so the file still exists to copy; the copy
                            // streams through a 1024-byte buffer, flipped before each write and
                            // cleared after so the next read refills from position zero. It is
                            // skipped without notice when the backup directory does not exist.
                            if(sBarcode_XML_FileBackup.compareToIgnoreCase("true")==0)
                            {
                                FileChannel in = null, out = null;
                                ByteBuffer byteBuffer = null;
                                try
                                {
                                    File fXMLBackupDir =  new File(sBarcode_XML_BackupPath);
                                    if(fXMLBackupDir.exists() && fXMLBackupDir.isDirectory())
                                    {
                                        File fXMLBackupFile = new File(fXMLBackupDir.getAbsolutePath().concat(File.separator).concat(fBarcodeXMLFile.getName()));
                                        in = new FileInputStream(fBarcodeXMLFile.getAbsolutePath()).getChannel();
                                        out = new FileOutputStream(fXMLBackupFile.getAbsolutePath()).getChannel();

                                        byteBuffer = ByteBuffer.allocate(1024);
                                        while ( in.read(byteBuffer) != -1 )
                                        {
                                            byteBuffer.flip();
                                            out.write( byteBuffer );
                                            byteBuffer.clear();
                                        }
                                    }
                                }
                                catch ( Exception e ) {
                                        log.error(e.getLocalizedMessage(),e);
                                        // Rethrowing reaches the enclosing catch, which also skips
                                        // the delete step, so a file whose backup failed is kept.
                                        throw e;
                                }
                                finally {
                                    if( in != null ) in.close();
                                    if( out != null ) out.close();
                                }
                            }
                            if(sBarcode_XML_FileDelete.compareToIgnoreCase("true")==0)
                            {
                                try
                                {
                                    fBarcodeXMLFile.delete();
                                }
                                catch ( Exception e ) {
                                    log.error(e.getLocalizedMessage(),e);
                                    throw e;
                                }
                            }

                        }
                        catch (Exception ex)
                        {
                            log.error(ex.getLocalizedMessage(),ex);
                        }
                    }
                }
                else if(fFile != null && sType.compareToIgnoreCase(sINI_File)==0)
                {
                    log.info("Typ indeksu: INI");
                    // Swaps the last extension of the absolute path for "txt" to find a sibling
                    // file, so "/in/a.pdf" reads "/in/a.txt"; dots in directory names survive
                    // because every part but the last is rejoined. A missing file or "wlasnosci"
                    // section ends in the outer catch with an empty value, and a missing key
                    // leaves null, which the later regex step also sends there.
                    String sFilePath = fFile.getAbsolutePath();
                    String sINIFile="";
                    String[] asTemp = sFilePath.split("\\.");
                    for(int i = 0; i < asTemp.length-1; i++)
                    {
                        sINIFile = sINIFile + asTemp[i] + ".";
                    }
                    sINIFile = sINIFile + "txt";
                    Map mmINIFile = ReadINIFile(sINIFile, new LinkedHashMap());
                    Map mIndex = (Map) mmINIFile.get("wlasnosci");
                    sIndexValue = (String) mIndex.get(sIndexId);
                }
                else if(sType.compareToIgnoreCase(sSQL)==0)
                {
                    // Reuses sIndexValue2, which the end of every completed call sets to the
                    // id-less value, so the result is whatever that field held before this call.
                    sIndexValue = sIndexValue2;
                }
                else if(sType.compareToIgnoreCase(sXML_FILE)==0)
                {
                    // fXMLFile must be set, which only the two-file GetIndexValue overload does. A
                    // non-empty attribute name collects attribute values for the tag, otherwise
                    // tag contents; any namespace flag but a case-insensitive "true", null
                    // included, means false.
                    DirectoryMonitorTools oDirMT = new DirectoryMonitorTools();
                    Vector<String> vResult;
                    log.trace("Plik xml: " + fXMLFile.getAbsolutePath() + " Tag: " + sXMLValueTag + " Attribute: " + sXMLValueAttribute);
                    boolean ignoredNamespaces = Boolean.parseBoolean(sXMLValueIgnoreNamespaces);
                    if(sXMLValueAttribute != null && sXMLValueAttribute.compareToIgnoreCase("") != 0)
                            vResult = oDirMT.GetXMLAttributes(fXMLFile.getAbsolutePath(), sXMLValueTag, sXMLValueAttribute,ignoredNamespaces);
                    else
                            vResult = oDirMT.GetXMLTags(fXMLFile.getAbsolutePath(), sXMLValueTag, ignoredNamespaces);
                    if(vResult.size() > 0)
                    {
                        sIndexValue = vResult.get(0);
                    }
                    else
                    {
                        sIndexValue = "";
                    }

                    // The default's first group captures the whole input, because .* is greedy and
                    // DOTALL crosses line breaks, so an unset regex keeps the value as is; the
                    // default is written back to sRegExp and used by every later call.
                    if(sRegExp == null || sRegExp.compareToIgnoreCase("") == 0)
                    {
                        //ZABEZPIECZENIE NA WYPADEK PUSTEGO WYRAŻENIA REGULARNEGO
                        //TZN NA WYPADEK PUSTEGO WYRAŻENIA NIE MA BYĆ PUSTA WARTOSĆ INDEKSU
                        sRegExp = "(.*)(?:.*)";
                    }

                    log.trace("MultiValue RegExp: " + sRegExp);
                    log.trace("PartIndexValue: " + sIndexValue);

                    Pattern myPattern = Pattern.compile(sRegExp,Pattern.CANON_EQ|Pattern.DOTALL);
                    Matcher myMatcher = myPattern.matcher(sIndexValue);
                    // With a capture group the first group becomes the value, otherwise the whole
                    // match; no match empties it. Regex "ID:(\\d+)" on "ID:42x" gives "42".
                    if(myMatcher.find())
                    {
                        if(myMatcher.groupCount()>0)
                        {
                            sIndexValue = myMatcher.group(1);
                        }
                        else
                        {
                            sIndexValue = myMatcher.group();
                        }
                    }
                    else
                    {
                        sIndexValue = "";
                    }

                    //zastosowanie maski
                    if (sMask != null && sRegExp.compareToIgnoreCase("")!= 0 && myMatcher.reset().find())
                    {
                        sIndexValue = myMatcher.replaceAll(sMask);
                    }

                    //wiele wartości tagów
                    if(bMultiValue == true)
                    {
                        // Every further found value goes through the same extraction and mask and
                        // is appended after a semicolon, so "A1" and "B2" with regex "(\\w)\\d"
                        // give "A;B"; without MultiValue only the first value is used.
                        for(int i = 1; i < vResult.size(); i++)
                        {
                            String sTempValue = vResult.get(i);

                            log.trace("PartIndexValue: " + sTempValue);

                            myPattern = Pattern.compile(sRegExp,Pattern.CANON_EQ|Pattern.DOTALL);
                            myMatcher = myPattern.matcher(sTempValue);
                            if(myMatcher.find())
                            {
                                if(myMatcher.groupCount()>0)
                                {
                                    sTempValue = myMatcher.group(1);
                                }
                                else
                                {
                                    sTempValue = myMatcher.group();
                                }
                            }
                            else
                            {
                                sTempValue = "";
                            }

                            //zastosowanie maski
                            if (sMask != null && sRegExp.compareToIgnoreCase("")!= 0 && myMatcher.reset().find())
                            {
                                sTempValue = myMatcher.replaceAll(sMask);
                            }

                            sIndexValue += ";"+sTempValue;
                        }
                    }

                    log.trace("sIndexValue after RegExp: " + sIndexValue);
                }

                log.trace("Encoding: " + sEncoding + " Decoding: " + sDecoding);
                // Runs only when both charsets are named: the text is encoded to bytes with
                // sEncoding and those bytes are read back as sDecoding, which reinterprets rather
                // than translates, so "ó" encoded as UTF-8 and decoded as ISO-8859-1 becomes two
                // characters. Unmappable or malformed input is logged and leaves the value
                // unchanged; an unknown charset name throws from forName into the outer catch.
                if(sEncoding != null && !sEncoding.isEmpty() && sDecoding != null && !sDecoding.isEmpty())
                {
                    Charset charsetEncoding = Charset.forName(sEncoding);
                    Charset charsetDecoding = Charset.forName(sDecoding);
                    CharsetDecoder decoder = charsetDecoding.newDecoder();
                    CharsetEncoder encoder = charsetEncoding.newEncoder();
                    try
                    {
                        ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(sIndexValue));
                        CharBuffer cbuf = decoder.decode(bbuf);
                        sIndexValue = cbuf.toString();
                    }
                    catch(Exception e)
                    {
                        log.error(e.getLocalizedMessage(),e);
                    }
                    log.trace("Decoding: " + sDecoding + " Value: " + sIndexValue);
                }
                //regexp zastosowane osobno w przypadku indeksu XMLFile
                //ze względu na przeprowadzanie regexp dla wielu wartości

                if(!sType.equalsIgnoreCase(sXML_FILE))
                {
                    //jeżeli regexp jest pusty
                    //traktuj go jakby po prostu nie był
                    //TZN NIE USTAWIAJ PUSTEJ WARTOŚCI
                    //tylko przypisz od razu wartość
                    if(sRegExp == null || sRegExp.compareToIgnoreCase("") == 0)
                    {
                        sRegExp = "(.*)(?:.*)";
                    }

                    log.trace("RegExp: " + sRegExp + " sIndexValue: " + sIndexValue);

                    Pattern myPattern = Pattern.compile(sRegExp,Pattern.CANON_EQ|Pattern.DOTALL);
                    Matcher myMatcher = myPattern.matcher(sIndexValue);
                    if(myMatcher.find())
                    {
                        if(myMatcher.groupCount()>0)
                        {
                            sIndexValue = myMatcher.group(1);
                        }
                        else
                        {
                            sIndexValue = myMatcher.group();
                        }
                    }
                    else
                    {
                        sIndexValue = "";
                    }
                    //zastosowanie maski
                    if (sMask != null && sRegExp.compareToIgnoreCase("")!= 0 && myMatcher.reset().find())
                    {
                        sIndexValue = myMatcher.replaceAll(sMask);
                    }

                    log.trace("sIndexValue after RegExp: " + sIndexValue);
                }
                // The required value is compared ignoring case after regex and mask but before the
                // apostrophe replacement. A mismatch only clears bIndexEqual and nothing here sets
                // it back, so callers must call resetIndexEqual before the next file.
                if (sMustBeEqual != null && !sMustBeEqual.isEmpty() && !sMustBeEqual.equalsIgnoreCase(sIndexValue))
                {
                    log.info("Index: " + sIndexValue + " nie pasuje do wymaganej wartosci: "+sMustBeEqual+" Plik pomijany.");
                    bIndexEqual = false;
                }

                // Apostrophes become underscores ("O'Brien" gives "O_Brien"); sIndexValue2 keeps
                // this id-less value, and with id "7" and value "X" the result is "7;X".
                sIndexValue = sIndexValue.replace("'", "_");
                sIndexValue2 = sIndexValue;
                if (sIndexId!= null)
                {
                    sIndexValue = sIndexId + ";" + sIndexValue;
                }
                log.info("Index: " + sIndexValue);
            }

        }
        catch(Exception e)
        {
            // An exception skips all remaining steps (prefix, sIndexValue2, match check), so
            // sIndexValue keeps what it held at that point, usually the empty string.
            log.error(e.getLocalizedMessage(),e);
        }
    }

    //konstruktor
    public Index(String indexId, String name, String type, boolean AllowEmpty, int pathMember, int fileMember, String separator, String indexString, String regExp
                 , String mask, String SQLName, String SQLScheme, String sXML_Path, String sBarcode_Nr, String sXML_BackupPath, String sXML_FileBackup,
                 String sXML_FileDelete,String sXMLValueTag, String sXMLValueAttribute, String sXMLValueIgnoreNamespaces,
                 String sINISection, String sINIParameter, boolean MultiValue, String sEncoding, String sDecoding, String sMustBeEqual)
    {
        // Only stores the settings, without checking them; nothing is computed until a
        // GetIndexValue overload runs. A type matching no branch yields just the id prefix and an
        // empty value, for example "7;".
        log.trace("Starting Index constructor");
        sIndexId=indexId;
        this.sName = name;
        this.sType = type;
        this.bAllowEmpty = AllowEmpty;
        this.nPathSegment = pathMember;
        this.nFileSegment = fileMember;
        this.sFileSeparator = separator;
        this.sIndexString = indexString;
        this.sRegExp = regExp;
        this.sMask = mask;
        this.sSQLName = SQLName;
        this.sSQLScheme = SQLScheme;
        this.sBarcode_XML_Path = sXML_Path;
        this.sBarcode_Nr = sBarcode_Nr;
        this.sBarcode_XML_BackupPath = sXML_BackupPath;
        this.sBarcode_XML_FileBackup = sXML_FileBackup;
        this.sBarcode_XML_FileDelete = sXML_FileDelete;
        this.sXMLValueTag = sXMLValueTag;
        this.sXMLValueAttribute = sXMLValueAttribute;
        this.sXMLValueIgnoreNamespaces = sXMLValueIgnoreNamespaces;
        this.sINISection = sINISection;
        this.sINIParameter = sINIParameter;
        this.bMultiValue = MultiValue;
        this.sEncoding = sEncoding;
        this.sDecoding = sDecoding;
        this.sMustBeEqual = sMustBeEqual;
    }
    //zwrocenie wartosci zmiennej sIndexValue
    public String GetIndexValue()
    {
        // Both file fields are cleared so a previous call's files are not reused; file-based types
        // then give an empty value, while Barcode2D and XMLFile end in the outer catch.
        fFile = null;
        fXMLFile = null;
        SetIndexValue();
        return this.sIndexValue;
    }

    //zwrocenie wartosci zmiennej sIndexValue
    public String GetIndexValue(File f)
    {
        // Clears fXMLFile, so this overload serves every type except XMLFile.
        fFile = f;
        fXMLFile = null;
        SetIndexValue();
        return this.sIndexValue;
    }

    //metoda przyjmująca pliki plik i plik XML
    //gdy plik XML ma być plikiem typu XMLFile
    public String GetIndexValue(File f, File fXML)
    {
        // Only overload that sets fXMLFile; f is still read by the other types and need not be the
        // XML document itself.
        fFile = f;
        fXMLFile = fXML;
        SetIndexValue();
        return this.sIndexValue;
    }

    public String getSIndexId()
    {
        return this.sIndexId;
    }

    public void setSIndexId(String indexId)
    {
        this.sIndexId = indexId;
    }

    public File getFFile() {
        return fFile;
    }

    public void setFFile(File file) {
        this.fFile = file;
    }

    public String getSIndexString() {
        return sIndexString;
    }

    public void setSIndexString(String indexString) {
        this.sIndexString = indexString;
    }

    public String getSRegExp() {
        return sRegExp;
    }

    public void setSRegExp(String regExp) {
        this.sRegExp = regExp;
    }

    public String getSName() {
        return sName;
    }
    public void setSName(String name)
    {
        this.sName = name;
    }

    /**
     * False once any call found a value unequal to sMustBeEqual, until resetIndexEqual restores
     * true.
     */
    public Boolean getIndexEqual() {
        return bIndexEqual;
    }
    public void resetIndexEqual() {
        this.bIndexEqual = true;
    }
}
