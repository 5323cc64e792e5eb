/*
 * Leaf node holding a boxed Integer, printed unquoted, unlike TraceData's quoted leaf values.
 */
package alcatel.tess.hometop.sms.tests.auto;

public class TraceInt extends TraceData {


    public TraceInt(String head, int value) {
	this.head = head;
	this.value = new Integer(value);
    }

    public Integer getValue() {
	return (Integer) value;
    }

    public void setValue(int value) {
	this.value = new Integer(value);
    }

    public String toString(int tabs) {
	// If children are added, TraceData's brace format takes over and the number is not printed.
	if (data != null && data.size() != 0) {
	    return super.toString(tabs);
	} else {
	    StringBuffer result = new StringBuffer();
	    addTabs(result, tabs);
	    result.append('"').append(head).append('"');
	    result.append(" => ");
	    // A value of 5 gives "seq" => 5; a null value leaves nothing after the arrow.
	    if (value != null) { 
		result.append(value);
	    }
	    return result.toString();
	}
    }
}
