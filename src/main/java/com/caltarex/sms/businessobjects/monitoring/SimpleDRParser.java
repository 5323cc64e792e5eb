/*
 * Parses delivery-report text from a message's user data, where each field follows a tag such as
 * "id:" and runs to the next space. Every getter re-reads the user data and searches it for its
 * own tag, so fields may come in any order. getDeliveryReceipt calls all the getters and copies
 * their results into one SMSDeliveryReceipt. Tags and state words start from built-in defaults,
 * and setProperties can replace them before parsing.
 */
package com.caltarex.sms.businessobjects.monitoring;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.businessobjects.databeans.SMSDeliveryReceipt;

public class SimpleDRParser
  implements DRParser
{
  public static Tracer deflog = TracerManager.getTracer();

  protected String idTag = "id:";

  protected String stateTag = "stat:";

  protected String submittedTag = "sub:";

  protected String deliveredTag = "dlvrd:";

  protected String submitDateTag = "submit date:";

  protected String doneDateTag = "done date:";

  protected String errorTag = "err:";

  protected String textTag = "Text:";

  protected String deliveredValue = "DELIVRD";

  protected String expiredValue = "EXPIRED";

  protected String deletedValue = "DELETED";

  protected String undeliverableValue = "UNDELIV";

  protected String acceptedValue = "ACCEPTD";

  protected String rejectedValue = "REJECTD";

  public SimpleDRParser()
  {}

  public void setProperties(Config config)
  {
    if (config == null) return;
    // Each key falls back to the current value, so a missing key keeps the default. An exception
    // part way through is only traced: keys already read keep their new values, and the rest keep
    // the old ones.
    try {
      idTag = config.getString("SimpleDRParserIdTag", idTag);
      stateTag = config.getString("SimpleDRParserStateTag", stateTag);
      submittedTag = config.getString("SimpleDRParserSubmittedTag", submittedTag);
      deliveredTag = config.getString("SimpleDRParserDeliveredTag", deliveredTag);
      submitDateTag = config.getString("SimpleDRParserSubmitDateTag", submitDateTag);
      doneDateTag = config.getString("SimpleDRParserDoneDateTag", doneDateTag);
      errorTag = config.getString("SimpleDRParserErrorTag", errorTag);
      textTag = config.getString("SimpleDRParserTextTag", textTag);

      deliveredValue = config.getString("SimpleDRParserDeliveredValue", deliveredValue);
      expiredValue = config.getString("SimpleDRParserExpiredValue", expiredValue);
      deletedValue = config.getString("SimpleDRParserDeletedValue", deletedValue);
      undeliverableValue = config.getString("SimpleDRParserUndeliverableValue", undeliverableValue);
      acceptedValue = config.getString("SimpleDRParserAcceptedValue", acceptedValue);
      rejectedValue = config.getString("SimpleDRParserRejectedValue", rejectedValue);
    }
    catch (Exception e) {
      deflog.logDebug("Can't read SimpleDRParser config file: " + e);
    }
  }

  public String getId(ShortMessage message)
  {
    String data = message.getUserDataAsString();
    return extractThis(idTag, data);
  }

  /**
   * Tests the text right after the state tag against each state word in turn, using only a prefix
   * match, and maps the first match to 2 through 7; anything else gives 0. For example,
   * "stat:UNDELIV err:000" gives 5.
   */
  public int getState(ShortMessage message)
  {
    String data = message.getUserDataAsString();
    int start = data.indexOf(stateTag) + stateTag.length();

    if (data.startsWith(deliveredValue, start)) return 2;
    if (data.startsWith(expiredValue, start)) return 3;
    if (data.startsWith(deletedValue, start)) return 4;
    if (data.startsWith(undeliverableValue, start)) return 5;
    if (data.startsWith(acceptedValue, start)) return 6;
    if (data.startsWith(rejectedValue, start)) return 7;
    return 0;
  }

  /**
   * A missing tag makes extractThis return null, and parseInt then throws, so both that case and a
   * non-numeric value give -1. For example, "sub:001" gives 1 and "sub:abc" gives -1.
   */
  public int getSubmitted(ShortMessage message)
  {
    String data = message.getUserDataAsString();
    String number = extractThis(submittedTag, data);
    try {
      return Integer.parseInt(number);
    }
    catch (Exception e) {
      return -1;
    }
  }

  /**
   * Same rule as getSubmitted: -1 when the delivered tag is absent or its value is not an integer.
   */
  public int getDelivered(ShortMessage message)
  {
    String data = message.getUserDataAsString();
    String number = extractThis(deliveredTag, data);
    try {
      return Integer.parseInt(number);
    }
    catch (Exception e) {
      return -1;
    }
  }

  public String getSubmitDate(ShortMessage message)
  {
    return extractThis(submitDateTag, message.getUserDataAsString());
  }

  public String getDoneDate(ShortMessage message)
  {
    return extractThis(doneDateTag, message.getUserDataAsString());
  }

  public String getError(ShortMessage message)
  {
    return extractThis(errorTag, message.getUserDataAsString());
  }

  /**
   * Unlike the other fields, the text runs from its tag to the end of the data, so it may contain
   * spaces. Returns null when the tag is absent.
   */
  public String getText(ShortMessage message)
  {
    String data = message.getUserDataAsString();
    int start = data.indexOf(textTag);
    if (start == -1) return null;
    return data.substring(start + textTag.length());
  }

  /**
   * Keeps the raw user data in the receipt, then fills each field through the getters above.
   */
  public SMSDeliveryReceipt getDeliveryReceipt(ShortMessage message)
  {
    SMSDeliveryReceipt dr = new SMSDeliveryReceipt(message.getUserDataAsString());
    dr.setId(getId(message));
    dr.setState(getState(message));
    dr.setSubmitted(getSubmitted(message));
    dr.setDelivered(getDelivered(message));
    dr.setSubmitDate(getSubmitDate(message));
    dr.setDoneDate(getDoneDate(message));
    dr.setError(getError(message));
    dr.setText(getText(message));
    return dr;
  }

  /**
   * Returns the characters between the first occurrence of the tag and the next space, or null
   * when the tag is absent. For "id:123 sub:001", tag "id:" gives start 3, stop 6 and result
   * "123". A value therefore cannot contain a space.
   */
  private String extractThis(String tag, String in)
  {
    int tagpos = in.indexOf(tag);
    if (tagpos == -1) return null;
    int start = tagpos + tag.length();
    int stop = in.indexOf(' ', start);
    // the last field may not be followed by a space
    if (stop == -1) stop = in.length();
    return in.substring(start, stop);
  }

}
