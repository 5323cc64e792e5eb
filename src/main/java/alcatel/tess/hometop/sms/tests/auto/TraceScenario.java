package alcatel.tess.hometop.sms.tests.auto;

/**
 * Traces data for scenario automatic tests.
 */
public class TraceScenario extends TraceData {
}
