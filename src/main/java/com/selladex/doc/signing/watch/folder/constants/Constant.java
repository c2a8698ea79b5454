/*
 * Shared settings for XML signing: the XML Signature and XAdES namespaces, the canonicalization,
 * digest and signature algorithm URIs, the Java digest name, and the office file extensions
 * handled.
 */
package com.selladex.doc.signing.watch.folder.constants;

import java.util.Arrays;
import java.util.List;

public class Constant {

	public static String W3C_XML_SIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	public static String XAdES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	public static String CAN_ALGO = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static String DIGEST_ALGO = "http://www.w3.org/2001/04/xmlenc#sha256";
	public static String SIG_ALGO = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	public static String HASH_ALGO = "SHA-256";
	/**
	 * Arrays.asList makes a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static List<String> SUPPORTED_OFFICE_FILE_TYPES = Arrays.asList("docx", "docm", "xlsx", "xlsm", "pptx", "pptm");


}
