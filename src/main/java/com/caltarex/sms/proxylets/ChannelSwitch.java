package com.caltarex.sms.proxylets;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This proxylet sets the channel of SubmitMessages depending on their
 * destination address.
 * 
 *  StartsWithNN =  channelName : set channel channelName for submit starting with NN
 *  default = channelName : if none matches, set default channel to channelName
 * 
 */
public class ChannelSwitch 
  implements SubmitMessageProxylet
{
  public static Tracer deflog =  TracerManager.getTracer();

	/**
	 * Used only when no prefix matches. It stays null if there is no default parameter, and then
	 * the channel is left unchanged.
	 */
	private String defChannel = null;
	private String[] switchPatterns;
	private String[] switchChannels;
	private int switchNb; 

	/**
	 * Proxylet initialization
	 */
	public void init(ProxyletConfig config)
	{
    // TreeMap keeps parameter names sorted, so prefixes are tried in key order: StartsWith10
    // before StartsWith2.
    TreeMap targets = new TreeMap();
    String param = null;
    String value = null;
    // A failure while reading stops the scan and is only logged; entries read so far are kept.
    try {
      // copy target per priority and value to have easy treatment of targets
      for (Enumeration e=config.getParameterNames(); e.hasMoreElements(); ) {
        param = (String) e.nextElement();
        value = config.getStringParameter(param);
        if (param.startsWith("StartsWith")) {
          targets.put(param, value);
        }
        else if (param.equalsIgnoreCase("default")) {
          defChannel = value;
        }
      }          
    }
    catch (Exception ex) {deflog.logWarn("ERROR reading ChannelSwitch config: "+ex);}
      
    // now copy values in fixed size arrays
    switchNb = targets.size();
    switchPatterns = new String[switchNb];
    switchChannels = new String[switchNb];
    int index = 0;
    for (Iterator itv = targets.keySet().iterator(); itv.hasNext(); ) {
      param = (String) itv.next();
      value = (String) targets.get(param);
      int offset = value.indexOf(":");
      // Values look like prefix:channel, e.g. "06:mobile" gives prefix "06" and channel "mobile".
      // Entries without a colon or with an empty prefix are skipped, leaving unused array slots at
      // the end.
      if (offset < 1) continue;
      switchPatterns[index] = value.substring(0, offset);
      switchChannels[index] = value.substring(offset+1);
      index++;
    } 
    // only the entries actually filled are valid targets
    switchNb = index;
	}
	
    public void destroy() {}
	
	/**
	 * Return the information of Proxylet
	 * @return the information of Proxylet
	 */
	public String getProxyletInfo()
	{
		return "Choose the channel name on which SubmitMessages are published based on their destination address.";
	}
	
	/**
	 * Every SubmitMessage is handled.
	 * @param sms The received SubmitMessage
	 * @return 100 (handling)
	 */
	public int accept(SubmitMessage sms)
	{
		return 100;
	}
	
	/**
	 * @param sms The received SubmitMessage
	 * @return 101 (done) when the channel name is set
	 */
	public int doMessage(SubmitMessage sms) throws ProxyletException
	{
    deflog.logDebug("---------------------------- running switch pxlet");
    String destination = sms.getDestinationAddress();
    int index;
    for (index=0; index<switchNb; index++)
      // A submit_multi has no single destination (null), so it gets the default channel.
      if (destination != null && destination.startsWith(switchPatterns[index])) {
        // The first match wins. The break leaves index below switchNb, so the default is not
        // applied.
        sms.setChannel(switchChannels[index]);
        break;
      }
    if ((index == switchNb) && (defChannel != null))
      sms.setChannel(defChannel);
    
		return 101;
	}
}
