/*
 * Extends the submit response with a list of UnsuccessSME entries, one per destination that a
 * submit_multi did not reach. The internal list is created once and never handed out. Setters copy
 * elements into it, and the getter returns a fresh copy.
 */
package com.caltarex.sms.client.smpp;

import org.smpp.pdu.UnsuccessSME;
import com.caltarex.proxylet.sms.client.SubmitMultiResp;

import java.util.ArrayList;
import java.util.Collection;

public class SubmitMultiRespImpl
  extends SubmitRespImpl
  implements SubmitMultiResp
{
  private ArrayList unsuccessSme;

  public SubmitMultiRespImpl()
  {
    super();
    this.unsuccessSme = new ArrayList();
  }

  public int getNoUnsuccess()
  {
    return unsuccessSme.size();
  }

  public ArrayList getUnsuccessSme()
  {
    // Returns a copy, so changes the caller makes never reach the internal list.
    ArrayList lst = new ArrayList(unsuccessSme.size());
    lst.addAll(unsuccessSme);
    return lst;
  }

  public void setUnsuccessSme(ArrayList list)
  {
    // Replaces the contents rather than keeping the caller's list, so later changes to that list
    // have no effect here.
    unsuccessSme.clear();
    unsuccessSme.addAll(list);
  }

  public boolean addUnsuccessSme(UnsuccessSME sme)
  {
    return unsuccessSme.add(sme);
  }

  public boolean addAllUnsuccessSme(Collection col)
  {
    return unsuccessSme.addAll(col);
  }

  public void clearUnsuccessSme()
  {
    unsuccessSme.clear();
  }

}
