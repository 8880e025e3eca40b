/*
 * Reads the file line by line as UTF-8. It keeps at most one open Contact, which receives the
 * lines until its END line.
 */
package com.zendavel.qfilehd.TOGODrive.phonebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Splits a .vcf file into its vCards. Lines outside BEGIN:VCARD / END:VCARD are dropped; a card
 * cut off before its END line is kept with getHasEnd() false.
 */
public class VCardParser {

	public ArrayList<Contact> parse(File vcf) throws IOException {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(vcf), "UTF-8"));
		try {
			Contact contact = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// A BEGIN line always starts a new card; if the previous card had no END, it stays
				// in the list with hasEnd false.
				if (line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
					contact = new Contact();
					contact.hasBegin = true;
					contacts.add(contact);
				}
				if (contact == null)
					continue;
				// The BEGIN and END lines themselves are kept in rawData as well.
				contact.rawData.append(line).append("\r\n");
				String upper = line.toUpperCase();
				// "TEL;TYPE=CELL:+1 555 0100" or "item1.TEL:0100"
				if ((upper.startsWith("TEL") || upper.matches("^[A-Z0-9-]+\\.TEL[;:].*")) && line.indexOf(':') > 0) {
					// Takes everything after the first colon, trimmed: "TEL;TYPE=CELL:+1 555 0100"
					// gives "+1 555 0100", and an empty value is not added.
					String number = line.substring(line.indexOf(':') + 1).trim();
					if (number.length() != 0)
						contact.numbers.add(number);
				}
				if (line.trim().equalsIgnoreCase("END:VCARD")) {
					contact.hasEnd = true;
					// Clearing the current card drops every following line until the next BEGIN.
					contact = null;
				}
			}
		} finally {
			reader.close();
		}
		return contacts;
	}
}
