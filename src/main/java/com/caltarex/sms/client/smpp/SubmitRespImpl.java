/*
 * Submit response that stores the message id. A class-wide flag chooses whether each id is first
 * converted by SMPPShortMessageManager.
 */
package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

public class SubmitRespImpl
  extends RespImpl
  implements SubmitResp
{
  /**
   * Static, so it is shared by every instance; changing it affects only ids set afterwards, not
   * ids already stored.
   */
  private static boolean useNumericMsgId = false;

  public static boolean getUseNumericMsgId()
  {
    return useNumericMsgId;
  }

  public static void setUseNumericMsgId(boolean useNumericMsgId)
  {
    SubmitRespImpl.useNumericMsgId = useNumericMsgId;
  }

  private String messageId;

  public String getMessageId()
  {
    return this.messageId;
  }

  public void setMessageId(String msgID)
  {
    // The flag is read when the id is set, so getMessageId returns whatever form was chosen at
    // that moment.
    if (useNumericMsgId)
      this.messageId = SMPPShortMessageManager.convertNumericSubmitMsgId(msgID);
    else
      this.messageId = msgID;
  }
}
