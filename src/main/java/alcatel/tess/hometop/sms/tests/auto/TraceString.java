/*
 * Leaf node holding a String value, which TraceData's toString prints in quotes.
 */
package alcatel.tess.hometop.sms.tests.auto;

public class TraceString extends TraceData {

    public TraceString(String head, String value) {
	this.head = head;
	this.value = value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public void setValue(int nb) {
	// The int is stored as its decimal text, so 7 is kept and printed as "7".
	this.value = String.valueOf(nb);
    }

    public String getValue() {
	if (value == null) {
	    return null;
	} else {
	    return value.toString();
	}
    }
}
