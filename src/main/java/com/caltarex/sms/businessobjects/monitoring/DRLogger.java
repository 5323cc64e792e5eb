/*
 * Logs received delivery reports. setProperties keeps the given Config and reads an optional
 * parser class name from it. load then builds the DRParser: a SimpleDRParser when no name is set,
 * otherwise the named class by reflection. statusReportReceived asks that parser for the id only
 * when the caller passes none, then writes one info trace line. setProperties must run before load
 * for a configured class to be picked up.
 */
package com.caltarex.sms.businessobjects.monitoring;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;

public class DRLogger
  implements DRManager
{
  public static Tracer deflog = TracerManager.getTracer();

  private String drparserclassname = null;

  private String drparserconfigFile = null;

  private DRParser drparser;

  private Config lastconf = null;

  public DRLogger()
  {
    deflog.logDebug("Loading DRLogger...");
  }

  public void setProperties(Config config)
  {
    lastconf = config;
    if (config == null) return;
    try {
      drparserclassname = config.getString("DRParserClassName", null);
    }
    catch (Exception e) {
      deflog.logDebug("Error while reading config: " + e);
    }
  }

  public void load()
  {
    if (drparserclassname == null) {
      drparser = new SimpleDRParser();
    }
    else {
      try {
        Class cls = Class.forName(drparserclassname);
        Object obj = cls.newInstance();
        if (obj instanceof DRParser) drparser = (DRParser) obj;
      }
      catch (ClassNotFoundException cnfe) {
        deflog.logWarn("Can't find DRParser class " + drparserclassname);
      }
      catch (Exception e) {
        deflog.logWarn("Can't instanciate DRParser class " + drparserclassname + ": " + e);
      }
    }
    // The same Config that setProperties stored is passed on, so the parser reads its own keys
    // from it.
    if (lastconf != null) drparser.setProperties(lastconf);
  }

  public void unload()
  {}

  public void statusReportRequested(String id, ShortMessage shortmessage)
  {}

  public void statusReportReceived(String id, ShortMessage shortmessage)
  {
    if (id == null) id = drparser.getId(shortmessage);
    deflog.logInfo("DR_RECEIVED:" + "ID=" + id + ":" + "FROM=" + shortmessage.getSourceAddress() + ":" + "TO="
        + shortmessage.getDestinationAddress() + ":" + "BILLINGNB=" + shortmessage.getBillingNumber() + ":" + "DR="
        + shortmessage.getUserData());
  }

}
