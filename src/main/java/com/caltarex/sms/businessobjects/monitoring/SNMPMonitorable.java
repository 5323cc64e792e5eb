/*
 * A Monitorable that also accepts a MonitorableServer through a setter.
 */
package com.caltarex.sms.businessobjects.monitoring;

import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServer;

public interface SNMPMonitorable
  extends Monitorable
{
  public void setMonitorableServer(MonitorableServer monitServer);
}
