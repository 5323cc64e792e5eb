/*
 * Specializes TraceData to hold an ArrayList of strings as its value and to print it as a
 * bracketed list when the node has no children.
 */
package alcatel.tess.hometop.sms.tests.auto;

import java.util.ArrayList;

public class TraceArray extends TraceData {

    public TraceArray(String head) {
	super(head);
    }

    public TraceArray(String head, int value) {
        this(head, String.valueOf(value));
    }

    public TraceArray(String head, String value) {
	this.head = head;
	// A single string becomes a one-element list, as in setValue(String).
	this.value = new ArrayList(1);
	((ArrayList) this.value).add(value);
    }

    public void setValue(String value) {
	this.value = new ArrayList(1);
	((ArrayList) this.value).add(value);
    }

    public void setValue(ArrayList value) {
	this.value = value;
    }
    
    public ArrayList getValue() {
	if (value == null) {
	    return null;
	} else {
	    return (ArrayList) value;
	}
    }

    public String toString(int tabs) {
	// Child attributes take precedence: a non-empty table is printed by TraceData in braces and
	// the list is ignored.
	if (data != null && data.size() != 0) {
	    return super.toString(tabs);
	} else {
	    StringBuffer result = new StringBuffer();
	    addTabs(result, tabs);
	    result.append('"').append(head).append('"');
	    result.append(" => ");
	    if (this.value == null) {
		result.append("\"\"");
	    } else {
		ArrayList values = (ArrayList) this.value;
		result.append("[\n");
		for (int i=0; i<values.size(); i++) {
		    // Elements are cast to String, so the list must hold only strings.
		    result.append((String) values.get(i));
		    result.append(", ");
		}
		// For ["a","b"] the buffer ends with "a, b, "; the char at length-2 is the last comma, so
		// the output is "[\na, b ]", and an empty list gives "[\n]".
		if (values.size() > 0)
		    result.deleteCharAt(result.length()-2);
		result.append(']');
	    }
	    return result.toString();
	}
    }
}
