/*
 * Cancel response type that adds nothing beyond RespImpl's inherited members.
 */
package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.CancelResp;

public class CancelRespImpl
  extends RespImpl
  implements CancelResp
{

}
