/*
 * Static helpers that turn a throwable's stack trace into text, build objects reflectively and
 * render bytes as hexadecimal. create looks up a class by name and calls its public constructor
 * that takes a single Properties argument. It relies on parse to carry a failing constructor's
 * stack trace into its error message.
 */
package com.caltarex.sms.cimd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class Utils {

	/**
	 * Writes the trace, including any causes that printStackTrace prints, into an in-memory buffer
	 * and returns it as one string.
	 */
	public static String parse(Throwable t) {
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		t.printStackTrace(out);
		return writer.toString();
	}

	/**
	 * Each of the five caught reflective failures is rethrown as ClassNotFoundException naming the
	 * class, so callers handle one checked type.
	 */
	public static Object create(String classname, Properties prop) throws ClassNotFoundException {
		try {
			Class cls = Class.forName(classname);
			Constructor cons = cls.getConstructor(new Class[] { Properties.class });
			return cons.newInstance(new Object[] { prop });
		} catch (NoSuchMethodException nsme) {
			String msg = "the " + classname + " do not have such a constructor" + ", exception= " + nsme.toString();
			throw new ClassNotFoundException(msg);
		} catch (InstantiationException ie) {
			String msg = "cannot instantiate abstract class " + classname + ", exception= " + ie.toString();
			throw new ClassNotFoundException(msg);
		} catch (IllegalAccessException iae) {
			String msg = "cannot instantiate class " + classname + " (not public or located in another package)" + ", exception= " + iae.toString();
			throw new ClassNotFoundException(msg);
		} catch (IllegalArgumentException iae) {
			String msg = "the " + classname + " do not have such a constructor" + ", exception= " + iae.toString();
			throw new ClassNotFoundException(msg);
		} catch (InvocationTargetException ite) {
			String msg = "exception caught in " + classname + " constructor: " + Utils.parse(ite.getTargetException());
			throw new ClassNotFoundException(msg);
		}
	}

	/**
	 * Prints len bytes as two uppercase hex digits each, separated by spaces and 16 per line, with
	 * later lines indented to the prefix width. For prefix "b=" and bytes 10 and -1 the result is
	 * "b=0A FF". len must not exceed b.length, and only the zero case ends with a newline.
	 */
	public static String dumpByteArray(String prefix, byte[] b, int len) {

		if (len == 0)
			return prefix + "None" + "\n";

		StringBuffer res = new StringBuffer(prefix);

		StringBuffer spaces = new StringBuffer();
		for (int i = 0; i < prefix.length(); i++)
			spaces.append(" ");

		int octet;
		for (int i = 0; i < len; i++) {
			if (((i % 16) == 0) && (i != 0))
				res.append("\n" + spaces);
			octet = b[i] & 0xFF;
			res.append(table[octet / 16]);
			res.append(table[octet & 0xF]);
			if (i != (len - 1)) {
				res.append(" ");
			}
		}
		return res.toString();
	}

	private static final String table[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

}
