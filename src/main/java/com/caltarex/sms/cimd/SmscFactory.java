package com.caltarex.sms.cimd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class SmscFactory
{

    /**
     * Creates a smsc factory
     * 
     * @param resourcePath
     * a keyword or path to a properties file
     */
    public SmscFactory(String resourcePath) throws SmsException {
	conf = getConfig(resourcePath);
    }

    /**
     * creates a SMS sender according to the given smscName. <br>
     * The smscName is mapped to a class name and list of initArgs in the properties file
     * 
     * @param smscName
     * the name of the smsc in the properties file
     * @return a smsc (sms sender and receiver) object
     */
    public Smsc create(String smscName) throws SmsException {
	try {
	    String className = conf.getProperty(smscName + ".class");
	    // Both "<name>.class" and "<name>.initArgs" must be present. An empty initArgs is
	    // accepted.
	    if (className == null)
		throw new SmsException("could not create smsc " + smscName);

	    String initArgs = conf.getProperty(smscName + ".initArgs");
	    if (initArgs == null)
		throw new SmsException("could not create smsc " + smscName);

	    Properties args = new Properties();
	    // initArgs is a comma-separated list. "a=1, b" gives a="1" and b="". Values cannot contain
	    // commas.
	    for (StringTokenizer st = new StringTokenizer(initArgs, ","); st.hasMoreTokens();) {
		String param = st.nextToken().trim();
		int i = param.indexOf('=');
		if (i != -1)
		    args.put(param.substring(0, i).trim(), param.substring(i + 1).trim());
		else
		    args.put(param, "");
	    }

	    return (Smsc) Utils.create(className, args);
	} catch (ClassNotFoundException x) {
	    throw new SmsException("could not create smsc " + smscName, x);
	}
    }

    /**
     * creates a SMS sender according to the given className. Properties must give all information to connect to the
     * smsc
     * 
     * @param className
     * The class name of the smsc
     * @param args
     * the different arguments needed to connect to the smsc
     * @return a smsc (sms sender and receiver) object
     */
    public Smsc create(String className, Properties args) throws SmsException {
	try {
	    return (Smsc) Utils.create(className, args);
	} catch (ClassNotFoundException x) {
	    throw new SmsException("could not create smsc " + className, x);
	}
    }

    private Properties getConfig(String resourcePath)
	throws SmsException {
	// resourcePath must not be empty, or charAt(0) throws.
	if (resourcePath.charAt(0) != '/') {
	    resourcePath = '/' + resourcePath;
	}
	// Every dot becomes a slash. "com.x.smsc" maps to "/com/x/smsc.properties" and
	// "conf/smsc.properties" to "/conf/smsc.properties", but "my.dir/x" maps to
	// "/my/dir/x.properties".
	resourcePath = resourcePath.replace('.', '/');
	if (!resourcePath.endsWith("/properties")) {
	    resourcePath = resourcePath + ".properties";
	} else {
	    int i = resourcePath.lastIndexOf('/');
	    System.out.println(i);
	    resourcePath = resourcePath.substring(0, i) + ".properties";
	}
	InputStream in = null;
	try {
	    in = SmscFactory.class.getResourceAsStream(resourcePath);
	    if (null == in)
		in = Class.class.getResourceAsStream(resourcePath);
	    if (null == in)
		in = new FileInputStream(resourcePath);
	    Properties p = new Properties();
	    p.load(in);
	    return p;
	} catch (IOException x) {
	    // If no source is found, the FileNotFoundException is wrapped with the resolved path as
	    // the message.
	    throw new SmsException(resourcePath, x);
	} finally {
	    if (in != null)
		try {
		    in.close();
		} catch (IOException x) {
		}
	}
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // attributes
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * the properties file
     */
    private Properties conf;

    /**
     * singleton instance
     */
    private static SmscFactory singleton = null;

}
