/*
 * The fields are package-private so VCardParser can fill them while it reads; the getters expose
 * them read-only to other packages.
 */
package com.zendavel.qfilehd.TOGODrive.phonebook;

import java.util.ArrayList;
import java.util.List;

/**
 * One vCard of a .vcf file: its lines as read, its phone numbers, and whether both its BEGIN and
 * END lines were seen.
 */
public class Contact {
	boolean hasBegin = false;
	boolean hasEnd = false;
	List<String> numbers = new ArrayList<String>();
	/**
	 * Every line is stored with "\r\n" appended, so getRawData returns the card as read, with CRLF
	 * line ends.
	 */
	StringBuilder rawData = new StringBuilder();

	public boolean getHasBegin() {
		return hasBegin;
	}

	public boolean getHasEnd() {
		return hasEnd;
	}

	public List<String> getNumbers() {
		return numbers;
	}

	public String getRawData() {
		return rawData.toString();
	}
}
