/*
 * Answers path-like queries against an XML file, and encrypts or decrypts strings with Blowfish.
 * GetXMLTags and GetXMLAttributes load the file into a DOM, seed vXMLElements with its root
 * element, then run a SAX parse over the query fragment with this object as handler. During that
 * parse, each opening tag narrows the set to matching descendants, text drops elements whose text
 * differs, and each closing tag moves the set up to parents. The fragment is left unclosed, so the
 * SAX parse ends in a SAXParseException, and only that catch reads values from the surviving
 * elements. Encrypt and Decrypt are static and share only the logger and algorithm name.
 */
package com.talrarex.directorymonitor;

import java.io.File;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds per-call search state, so one instance must not run two queries at once; each GetXMLTags
 * or GetXMLAttributes call resets vXMLElements and ignoreNamespaces before parsing.
 */
public class DirectoryMonitorTools extends DefaultHandler{

	Document oXMLDoc;
	/**
	 * Current candidate set: it starts as the root element and is replaced or filtered by each SAX
	 * callback, and it may hold the same element more than once.
	 */
	Vector<Element> vXMLElements;
	/**
	 * Set by each query call; it decides which matcher startElement uses.
	 */
	private boolean ignoreNamespaces = false;
	
	/*
	 * XML - startDocument
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	public void startDocument(){
	}
	
	/*
	 * XML - endDocument
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	public void endDocument() {
		
	}
	
	/*
	 * XML - startElement
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURL, String localName, String qName, Attributes attributes){
			// The SAX reader runs with namespaces off, so qName carries the prefix as written in
			// the query, e.g. ns:item, and localName is not used.
			if(this.ignoreNamespaces){
				parseWithoutNamespaces(qName,attributes);
			}else{
				parseWithNamespaces(qName,attributes);
			}
	}

	/*
	 * XML - Metoda parsowania;
	 * ignoruje przestrzenie nazw
	 */
	private void parseWithoutNamespaces(String qName,
					Attributes attributes) {
		// Example: query tag ns:item and file tag x:item both reduce to item and match.
		String unboundTagName = unbound(qName);
		
		Vector<Element> newXMLElements = new Vector<Element>();
		for(int i=0;i<vXMLElements.size();i++){
			// getElementsByTagName searches only descendants, so the first query tag never matches
			// the root element itself; "*" takes every descendant so that names can be compared
			// after dropping prefixes.
			NodeList nodeList = vXMLElements.get(i).getElementsByTagName("*");
			for(int j=0;j<nodeList.getLength();j++){
				Element el = (Element) nodeList.item(j);
				String elementTagName = el.getTagName();
				
				String unboundElementTagName = unbound(elementTagName);
				if(unboundElementTagName.equals(unboundTagName)){
					if(areUnboundAttributesMatched(el,attributes)){
						// There is no duplicate check, so overlapping candidates, such as two
						// siblings turned into one parent by endElement, add the same element
						// twice.
						newXMLElements.add(el);
					}
				}
			}
		}
		vXMLElements.clear();
		vXMLElements = newXMLElements;
	}
	
	/*
	 * Sprawdza, czy atrybuty sa zgodne
	 */
	private boolean areUnboundAttributesMatched(Element element, Attributes attributes) {
		boolean attributesMatched = true;
		for(int k=0;k<attributes.getLength();k++){
			String attributeQualifiedName = attributes.getQName(k);
			// xmlns: declarations arrive as attributes because namespace-prefixes is on; skipping
			// them means prefix declarations in the query need not exist in the file, while a
			// plain xmlns attribute is not skipped and must match.
			if(!attributeQualifiedName.startsWith("xmlns:")){
				
				String unboundAttributeName = unbound(attributeQualifiedName);
				String unboundAttributeValue = attributes.getValue(k);
				
				// This returns an empty string when the element lacks the attribute, so an empty
				// query value matches a missing attribute.
				String elementAttributeValue = getUnboundAttributeValue(element,unboundAttributeName);
				if(!elementAttributeValue.equals(unboundAttributeValue)){
					attributesMatched = false;
					break;
				}
			}			
		}
		return attributesMatched;
	}
	
	/*
	 * Metoda parsowania; 
	 * bierze pod uwage przestrzenie nazw
	 */
	private void parseWithNamespaces(String qName, Attributes attributes){
		Vector<Element> newXMLElements = new Vector<Element>();
		for(int i=0;i<vXMLElements.size();i++){
			// This matches the qualified name exactly, prefix included, since the DOM comes from a
			// factory left non-namespace-aware; ns:item does not match x:item or item.
			NodeList nodeList = vXMLElements.get(i).getElementsByTagName(qName);
			for(int j=0;j<nodeList.getLength();j++){
				Element el = (Element) nodeList.item(j);
				if(this.areAttributesMatched(el,attributes)){
					newXMLElements.add(el);
				}
			}
		}
		vXMLElements.clear();
		vXMLElements = newXMLElements;
	}
		
	/*
	 * Metoda sprawdzajaca atrybuty;	 
	 * biorace pod uwage przestrzenie nazw
	 */
	private boolean areAttributesMatched(Element element, Attributes attributes) {
		boolean attributesMatched = true;
		for(int k=0;k<attributes.getLength();k++){
			String attributeQualifiedName = attributes.getQName(k);
			String attributeValue = attributes.getValue(k);
			if(!attributeQualifiedName.startsWith("xmlns:")){
				// getAttribute returns an empty string for an absent attribute, so id="" in the
				// query matches an element with no id; attributes the query does not name are
				// ignored.
				String elementAttributeValue = element.getAttribute(attributeQualifiedName);
				if(!elementAttributeValue.equals(attributeValue)){
					attributesMatched = false;
					break;
				}
			}			
		}
		return attributesMatched;
	}
	
	/*
	 * ignorowanie przestrzeni nazw/wiązanie - od prawej strony ":"
	 */
	private String getUnboundAttributeValue(Element element,String unboundAttributeName) {
		NamedNodeMap elementAttributes = element.getAttributes();
		String elementAttributeValue = "";
		for(int i=0;i<elementAttributes.getLength();i++){
			Node elementAttributeNode = elementAttributes.item(i);
			String unboundElementAttributeName = unbound(elementAttributeNode.getNodeName());
			String unboundElementAttributeValue = elementAttributeNode.getNodeValue();
			if(unboundElementAttributeName.equals(unboundAttributeName)){
				elementAttributeValue = unboundElementAttributeValue;
				break;
			}
		}
		return elementAttributeValue;
	}

	/*
	 * usuwa prefiks przestrzeni nazw (czesc przed ":")
	 */
	private String unbound(String tagOrAttributeName) {
		// indexOf returns -1 when there is no colon, so substring(0) keeps the whole name; only
		// the first colon counts, e.g. a:b:c becomes b:c.
		return tagOrAttributeName.substring(tagOrAttributeName.indexOf(":")+1);
	}

	/*
	 * XML - endElement - zastepuje elementy ich rodzicami
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURL, String localName, String qName){
		
		// The index advances only when the element is kept, because remove shifts the next element
		// into position i.
		for(int i=0;vXMLElements.size()>i;){
			Element oEl = vXMLElements.get(i);
			// Sibling candidates both become the same parent here, leaving duplicates. Example:
			// for query <a><b>x</b><c>, after </b> the b matches become their a parents, so <c>
			// then searches under a.
			oEl = (Element) oEl.getParentNode();
			if(oEl==null){
				vXMLElements.remove(i);
				continue;
			}else{
				vXMLElements.set(i, oEl);
			}			
			i++;
		}
	}
	
	
	/*
	 * Usuwa elementy, ktorych wartosc nie zgadza sie z tekstem
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length){
		
		// Each chunk the parser reports is compared on its own, so whitespace between query tags
		// also filters; the chunk must equal the element's full text content, descendants
		// included, ignoring case.
		for(int i=0;vXMLElements.size()>i;){
			String sValue = "";
		
			for(int j=start;j<start+length;j++){
				sValue = sValue + ch[j];
			}
			
			Element oEl = vXMLElements.get(i);
			// Example: query <name>john keeps an element whose text is John and removes one whose
			// text is Johnny.
			if(oEl.getTextContent().compareToIgnoreCase(sValue)!=0){
				vXMLElements.remove(i);
				continue;
			}		
			i++;
		}
	}
	
	//--------------------------------------------------------
	private static Logger log = Logger.getLogger(DirectoryMonitorTools.class);
    /**
     * The name is given without mode or padding, so Cipher.getInstance uses the provider's
     * defaults for both, and Decrypt must get the same defaults to read Encrypt's output.
     */
    private static String sAlgorithm = "Blowfish";
    
    /** Kodowanie Blowfish
     * 
     * @param sText
     * @param aRawKey
     * @return bajty szyfrogramu rozdzielone przecinkami lub null przy bledzie
     */
    public static String Encrypt(String sText, byte[] aRawKey){

		String sEncrypText;
	    try {
	    	log.info("Starting Cipher");
		    // A key length the cipher does not accept ends in InvalidKeyException and a null
		    // result.
		    SecretKeySpec skeySpec = new SecretKeySpec(aRawKey, sAlgorithm);
		    Cipher cipher = Cipher.getInstance(sAlgorithm);
		    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		    // getBytes here and new String in Decrypt both use the platform default charset, so
		    // non-ASCII text round-trips only when both sides share the same default.
		    byte[] aText = cipher.doFinal(sText.getBytes());
		    sEncrypText = "";
	        for(int i=0;i<aText.length;i++){
	        	// A comma goes before every byte but the first, and the append below runs for each
	        	// byte because it is outside the if. Bytes are signed, so {-12, 5} gives "-12,5".
	        	if(!sEncrypText.isEmpty())
	        		sEncrypText += ",";
	            	sEncrypText += aText[i];
	        }
       
        } catch (NoSuchAlgorithmException e){
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        } catch (NoSuchPaddingException e) {
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        } catch (InvalidKeyException e) {
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        } catch (IllegalBlockSizeException e) {
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        } catch (BadPaddingException e) {
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        } catch (Exception e){
        	log.error(e.getLocalizedMessage(), e);
        	sEncrypText = null;
        }	    
        return sEncrypText;
    }
    
	 /** Dekodowanie Blowfish
	  * 
	  * @param sText	bajty szyfrogramu rozdzielone przecinkami
	  * @param aRawKey
	  * @return odszyfrowany tekst lub null przy bledzie
	  */
    public static String Decrypt(String sText, byte[] aRawKey){
		String sDecrypText;
	    try {
		    SecretKeySpec skeySpec = new SecretKeySpec(aRawKey, sAlgorithm);
		    // An empty sText splits into one empty string, which fails parseLong and yields null.
		    String[] sTextByte = sText.split(",");
		    byte[] aText = new byte[sTextByte.length];
		    for(int j=0;j<sTextByte.length;j++){
		    	// The cast keeps the low eight bits, so both -12 and 244 become the byte -12.
		    	aText[j] = (byte) Long.parseLong(sTextByte[j]);
		    }
			Cipher cipher = Cipher.getInstance(sAlgorithm);
		    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		    sDecrypText = new String(cipher.doFinal(aText));
	    } catch (NoSuchAlgorithmException e) {
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    } catch (NoSuchPaddingException e) {
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    } catch (InvalidKeyException e) {
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    } catch (IllegalBlockSizeException e) {
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    } catch (BadPaddingException e) {
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    } catch (Exception e){
	    	log.error(e.getLocalizedMessage(), e);
	    	sDecrypText = null;
	    }	    
		return sDecrypText;
    }
    
    /** 
     * Niezaimplementowane; zawsze zwraca null
     * @param sXMLFile	nazwa pliku
     * @param sXMLTag	tag XML
     * @return null
     */
	public static String GetXMLTag(String sXMLFile, String sXMLTag){
    	return null;
    }
	
    /**
     * Niezaimplementowane; zawsze zwraca null
     * @param sXMLFile		nazwa pliku
     * @param sXMLTag		tag XML
     * @param sXMLAttribute	nazwa atrybutu
     * @return null
     */
	public static String GetXMLAttribute(String sXMLFile, String sXMLTag, String sXMLAttribute){
		return null;
    }
    
    /** 
     * Zwraca wektor wartości tagów XML
     * @param sXMLFile	nazwa pliku
     * @param sXMLTag 	tag XML
     * @return Vector <String>
     */
    public Vector<String> GetXMLTags(String sXMLFile, String sXMLTag, boolean ignoreNamespaces){
    	log.info("Starting GetXMLTags");
    	Vector<String> vValues = new Vector<String>();
    	Element oEl;
    	try{
    		// przygotowuje instancje parsera dla dokumentu
	    	vXMLElements = new Vector<Element>();
	    	DocumentBuilderFactory dbf = 
	    		DocumentBuilderFactory.newInstance();
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	File fXML = new File(sXMLFile);
	    	
	    	oXMLDoc = db.parse(fXML);
	    	// Candidates start at the root, so the first query tag is searched among the root's
	    	// descendants.
	    	vXMLElements.add(oXMLDoc.getDocumentElement());

	    	// This must be set before parser.parse, because startElement reads it.
	    	this.ignoreNamespaces = ignoreNamespaces;
	    	
	    	XMLReader parser = XMLReaderFactory.createXMLReader();
	    	parser.setContentHandler(this);
	    	// DefaultHandler's fatalError rethrows, so the unfinished fragment surfaces as the
	    	// SAXParseException caught below.
	    	parser.setErrorHandler(this);
	    	// Turning namespaces off keeps prefixes in qName, and turning namespace-prefixes on
	    	// reports xmlns: declarations as attributes, which the matchers skip.
	    	parser.setFeature("http://xml.org/sax/features/namespaces",false);
	    	parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);	    	
	    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	// A fully closed query parses without error, the candidates move back up to their
	    	// parents and the result stays empty, so the fragment must end inside the wanted tag,
	    	// e.g. <items><item>.
	    	parser.parse(new InputSource(new StringReader(sXMLTag)));
    	}catch(SAXParseException e){
    		// niedomkniety fragment tagu konczy parsowanie wyjatkiem; zbierz wartosci znalezionych elementow
			for(int i=0;i<vXMLElements.size();i++){
				oEl = vXMLElements.get(i);
				// Only the first child is read: when it is an element its node value is null and
				// null is added, and text broken by a child element yields only its first part.
				Node oChldEl = oEl.getFirstChild();
				if(oChldEl!=null){
					vValues.add(oChldEl.getNodeValue());
					log.info("Wartosc tagu: " + oChldEl.getNodeValue());
				}else{
					vValues.add("");
					log.info("Pusta wartosc tagu");
				}
			}    	
    	}catch(Exception e){
    		// Other failures, such as a missing file, are logged and give an empty vector.
    		log.error(e.getLocalizedMessage(), e);
    	}
    	return vValues;
    }
    
    /**
     * Zwraca wektor wartości atrybutów tagu
     * @param sXMLFile
     * @param sXMLTag
     * @param sXMLAttribute
     * @return Vector <String>
     */
	public Vector<String> GetXMLAttributes(String sXMLFile, String sXMLTag, String sXMLAttribute, boolean ignoreNamespaces){
		log.info("Starting GetXMLAttributes");
		Vector<String> vValues = new Vector<String>();
		String sValue;
		Element oEl;
    	try{ 		
	    	vXMLElements = new Vector<Element>();
	    	DocumentBuilderFactory dbf = 
	    		DocumentBuilderFactory.newInstance();
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	File fXML = new File(sXMLFile);
	    	
	    	oXMLDoc = db.parse(fXML);
	    	vXMLElements.add(oXMLDoc.getDocumentElement());
	    	
	    	this.ignoreNamespaces = ignoreNamespaces;
	    	
	    	XMLReader parser = XMLReaderFactory.createXMLReader();
	    	parser.setContentHandler(this);
	    	parser.setErrorHandler(this);
	    	parser.setFeature("http://xml.org/sax/features/namespaces",false);
	    	parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);	
	    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	parser.parse(new InputSource(new StringReader(sXMLTag)));    	
		
    	}catch(SAXParseException e){
    		// niedomkniety fragment tagu konczy parsowanie wyjatkiem; zbierz wartosci znalezionych elementow
			for(int i=0;i<vXMLElements.size();i++){
				oEl = vXMLElements.get(i);
				// This uses the parameter, which holds the same value as the field set above.
				if(ignoreNamespaces){
					sValue = getUnboundAttributeValue(oEl,unbound(sXMLAttribute));
				}else{
					sValue = oEl.getAttribute(sXMLAttribute);
				}
				// Both lookups return an empty string for a missing attribute, so every candidate
				// adds an entry.
				if(sValue!=null){
					vValues.add(sValue);
					log.info("Wartosc atrybutu: " + sValue);
				}
			}    	
    	}catch(Exception e){
    		log.error(e.getLocalizedMessage(), e);
    	}
    	return vValues;
    }
	
}
