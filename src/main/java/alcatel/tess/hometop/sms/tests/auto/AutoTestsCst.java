package alcatel.tess.hometop.sms.tests.auto;

/**
 * Contains all constants used during automatic tests.
 * These constants are used as key in TraceData hashtables.
 */

public interface AutoTestsCst {
    /**
     * Value for key fields.
     */
    public static final String DATA = "data";
    /**
     * These strings are both the lookup keys and the printed heads of trace nodes, so renaming one
     * changes the trace output.
     */
    public static final String SOURCE_ADDRESS = "source_addr";
    public static final String DESTINATION_ADDRESS = "destination_addr";
    public static final String SEQUENCE_NUMBER = "seq";
    public static final String DATA_CODING = "data_coding";
    public static final String ESM_CLASS = "esm_class";
    public static final String MSG_REFERENCE = "msg_reference";
    public static final String REGISTERED_DELIVERY = "registered_delivery";
    public static final String STATUS = "status";
    public static final String MESSAGE_ID = "message_id";
    public static final String ORIGINE = "origine";
    public static final String SCENARIOS = "scenarios";

    /**
     * This is the head and key of the node that wraps the submit data inside the origine node.
     */
    public static final String ESME_SUBMIT = "esmetr::submit_sm";
}
