/*
 * Delivery-report handler contract: a Config setter, load and unload, and callbacks taking an id
 * and a ShortMessage for requested and received status reports.
 */
package com.caltarex.sms.businessobjects.monitoring;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;

public interface DRManager
{
  public void statusReportRequested(String id, ShortMessage message);

  public void statusReportReceived(String id, ShortMessage message);

  public void setProperties(Config config);

  public void load();

  public void unload();
}
