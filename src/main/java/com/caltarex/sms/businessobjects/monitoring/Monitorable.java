package com.caltarex.sms.businessobjects.monitoring;

import com.caltarex.sms.businessobjects.processes.SMSCLinkException;
import com.caltarex.sms.toolkit.Reloadable;

/**
 * An SMSC link that can be checked, bound, unbound and reloaded; every such operation reports
 * failure through SMSCLinkException.
 */
public interface Monitorable
  extends Reloadable
{

  /**
   * Checks the SMSC link connection
   * 
   * @throws SMSCLinkException
   *           if the check failed
   * 
   */
  public void checkSMSCLinkConnection() throws SMSCLinkException;

  /**
   * Tries to login
   * 
   * @throws SMSCLinkException
   *           if the bind failed
   */
  public void bind() throws SMSCLinkException;

  /**
   * Tries to logout
   * 
   * @throws SMSCLinkException
   *           if the unbind failed
   */
  public void unbind() throws SMSCLinkException;

  /**
   * Returns the name of a Monitorable instance
   */
  public String getName();

  /**
   * Tries to reload a Monitored object
   * 
   * @throws SMSCLinkException
   *           if the reload failed
   */
  public void reload() throws SMSCLinkException;
}
