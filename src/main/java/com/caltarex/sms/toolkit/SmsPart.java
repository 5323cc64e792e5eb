package com.caltarex.sms.toolkit;

/**
 * 
 * SmsPart is a class that represent a part of an SM.<br>
 * It can be a first part, an intermediate part or a last part.<br>
 * SmsPart offers utilities to format parts with headers, footers and separators.
 */
public class SmsPart {

	/**
	 * type of the part: can be first, intermediate or last.
	 */
	private int partType;

	/**
	 * Only 0 to 2 are known types. Any other type makes size() return -1 and toString() return
	 * null.
	 */
	final public static int FIRST_PART = 0;

	final public static int INTERMEDIATE_PART = 1;

	final public static int LAST_PART = 2;

	/**
	 * header is put before the data of a first part.
	 */
	private String header;

	/**
	 * footer is put after the data of a last part.
	 */
	private String footer;

	/**
	 * separator is put after the data of first and intermediate parts.
	 */
	private String separator;

	/**
	 * data is the part content
	 */
	private String data;

	/**
	 * constructor
	 */
	public SmsPart(int type) {
		header = "";
		footer = "";
		separator = "";
		data = "";
		partType = type;
	}

	/**
	 * Reset the part to its default state.
	 */
	public void reset() {
		// The part type is kept, so a reset part is reused with the same role.
		header = "";
		footer = "";
		separator = "";
		data = "";
	}

	/**
	 * Removes the separator of the part
	 */
	public void removeSeparator() {
		separator = "";
	}

	/* ----- below are methods that add data to the part ----- */

	/**
	 * Initializes the first part
	 * @param head the header that will be before the data
	 * @param sep the separator that will be after the data
	 */
	public void initFirstPart(String head, String sep) {
		// The init methods do not check partType. A field that does not belong to the type is
		// stored but ignored by size() and toString().
		header = head;
		separator = sep;
	}

	/**
	 * Initializes an intermediate part
	 * @param sep the separator that will be after the data
	 */
	public void initIntermediatePart(String sep) {
		separator = sep;
	}

	/**
	 * Initializes the last part
	 * @param foot the footer that will be after the data
	 */
	public void initLastPart(String foot) {
		footer = foot;
	}

	/**
	 * add text data to an SM part
	 * @param txt the characters to add at the end of other potential characters
	 */
	public void addData(String txt) {
		// Java concatenation appends "null" for a null argument.
		data += txt;
	}

	/* ---- below are methods that do not modify the part ----*/

	/**
	 * Returns the size of the part
	 * @return the part size, or -1 if the type is undefined
	 */
	public int size() {
		// This always equals toString().length() for known types. For example, header "A:", data
		// "hello" and separator "..." give 10.
		if (partType == FIRST_PART) {
			return header.length() + data.length() + separator.length();
		} else if (partType == INTERMEDIATE_PART) {
			return data.length() + separator.length();
		} else if (partType == LAST_PART) {
			return data.length() + footer.length();
		} else {
			// unknown type
			return -1;
		}
	}

	/**
	 * return the part as a string.<br>
	 * @return the string, or null if the type is undefined
	 */
	public String toString() {
		if (partType == FIRST_PART) {
			return header + data + separator;
		} else if (partType == INTERMEDIATE_PART) {
			return data + separator;
		} else if (partType == LAST_PART) {
			return data + footer;
		} else {
			// unknown type
			return null;
		}
	}

}
