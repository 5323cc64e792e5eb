/*
 * Names the XML tags for header, entity, separator, footer and sms, plus a flag asking for
 * lower-case keys.
 */
package com.caltarex.sms.toolkit;

public interface XMLConstants {
	
	public final static String HEADER = "header";
	public final static String ENTITY = "entity";
	public final static String SEPARATOR = "separator";
	public final static String FOOTER = "footer";
	public final static String SMS = "sms";

	public final static boolean USE_LOWER_CASE_KEYS = true;

}
