/*
 * Reads an INI file once into sections of key/value pairs and answers lookups from them. Sections
 * and keys keep their file order through LinkedHashMap. A missing section or key gives null, or an
 * empty array for property names.
 */
package com.talrarex.ini;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class INIFile {

	private Map<String, Map<String, String>> mSections = new LinkedHashMap<String, Map<String, String>>();

	public INIFile(String sFile) throws IOException {
		try (BufferedReader oReader = new BufferedReader(new FileReader(sFile))) {
			Map<String, String> mSection = null;
			String sLine;
			while ((sLine = oReader.readLine()) != null) {
				sLine = sLine.trim();
				// Only whole-line comments are skipped; a ; further along a line stays part of the
				// value.
				if (sLine.isEmpty() || sLine.startsWith(";") || sLine.startsWith("#")) {
					continue;
				}
				if (sLine.startsWith("[") && sLine.endsWith("]")) {
					mSection = new LinkedHashMap<String, String>();
					// A repeated [name] replaces the earlier section's keys but keeps its first
					// position.
					mSections.put(sLine.substring(1, sLine.length() - 1).trim(), mSection);
				} else if (mSection != null && sLine.indexOf('=') > 0) {
					mSection.put(sLine.substring(0, sLine.indexOf('=')).trim(), sLine.substring(sLine.indexOf('=') + 1).trim());
				}
			}
		}
	}

	public String[] getAllSectionNames() {
		return mSections.keySet().toArray(new String[0]);
	}

	public String[] getPropertyNames(String sSection) {
		Map<String, String> mSection = mSections.get(sSection);
		return mSection == null ? new String[0] : mSection.keySet().toArray(new String[0]);
	}

	public String getStringProperty(String sSection, String sProperty) {
		Map<String, String> mSection = mSections.get(sSection);
		return mSection == null ? null : mSection.get(sProperty);
	}
}
