package com.caltarex.sms.toolkit;

/**
 * A class implementing this interface can be reloaded by a Reloader class.
 *
 */
public interface Reloadable {

    /**
     * Used in Reloader log messages.
     */
    public  String  getName();
    /**
     * Throwing signals failure, and Reloader retries.
     */
    public  void    reload() throws Exception;
}
