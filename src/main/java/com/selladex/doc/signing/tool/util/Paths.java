package com.selladex.doc.signing.tool.util;

/**
 * The tool reads its settings from the working folder, as the watch-folder App does.
 */
public class Paths {

	public static String getConfigFilePath() {
		return "doc_signing_tool.properties";
	}

	public static String getLog4j2Path() {
		return "log4j2.xml";
	}
}
