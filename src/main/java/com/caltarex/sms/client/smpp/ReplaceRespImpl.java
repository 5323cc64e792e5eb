/*
 * Replace response type that adds nothing beyond RespImpl's inherited members.
 */
package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.ReplaceResp;

public class ReplaceRespImpl
  extends RespImpl
  implements ReplaceResp
{

}
