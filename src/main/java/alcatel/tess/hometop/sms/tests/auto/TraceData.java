/*
 * Models a trace tree node: a head label plus either a Hashtable of child nodes keyed by name or a
 * single value. toString renders the tree recursively as "head" => {...} blocks, one tab of indent
 * per level, and calls each child's toString(int) so subclasses decide how their leaves print.
 */
package alcatel.tess.hometop.sms.tests.auto;

import java.util.Enumeration;
import java.util.Hashtable;

public class TraceData {

    protected String head = null;
    protected Hashtable data = null;
    protected Object value = null; 

    public TraceData() {
    }

    public TraceData(String head) {
	this.head = head;
    }

    public TraceData(int head) {
	this.head = String.valueOf(head);
    }

    public TraceData(String head, int value) {
	this.head = head;
	// The int is stored as its decimal text, so it prints quoted like a string.
	this.value = String.valueOf(value);
    }

    public TraceData(String head, Hashtable data) {
	this.head = head;
	this.data = data;
    }
    
    public String getHead() {
	return head;
    }

    public void setHead(String head) {
	this.head = head;
    }


    public Hashtable getData() {
	return data;
    }

    public void setData(Hashtable data) {
	this.data = data;
    }

    public void setAttribute(String key, TraceData value) {
	// The table is created on first use; an existing key is replaced, and a null key or value
	// makes Hashtable throw NullPointerException.
	if (data == null) {
	    data = new Hashtable(1);
	}
	data.put(key, value);
    }

    public TraceData getAttribute(String key) {
	if (data == null) {
	    return null;
	} else {
	    return (TraceData) data.get(key);
	}
    }

    public String toString() {
	return toString(0);
    }

    protected void addTabs(StringBuffer str, int tabs) {
	for (int i=0; i<tabs; i++) {
	    str.append('\t');
	}
    }

    public String toString(int tabs) {
	StringBuffer result = new StringBuffer();
	addTabs(result, tabs);
	result.append('"').append(head).append('"');
	result.append(" => ");
	// A node without children prints its value in quotes, or "" when the value is null.
	if (data == null || data.size() == 0) {
	    result.append('"');
	    if (value != null) { 
		result.append(value);
	    }
	    result.append('"');
	} else {
	    result.append("{\n");
	    // Children come out in Hashtable enumeration order, not insertion order.
	    Enumeration keys = data.keys();
	    while (keys.hasMoreElements()) {
		String key = (String) keys.nextElement();
		result.append(((TraceData) data.get(key)).toString(tabs+1));
		result.append(",\n");
	    }
	    // drop the trailing comma
	    if (result.length() > 3) {
		// At tabs 0 with one child seq of 5, the buffer ends with "5,\n"; the char at length-2 is
		// that comma, so the output is "data" => {, a line with a tab and "seq" => 5, then }.
		result.deleteCharAt(result.length()-2);
	    }
	    addTabs(result, tabs);
	    result.append('}');
	}
	
	return result.toString();
    }
}
