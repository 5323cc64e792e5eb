package com.caltarex.sms.toolkit;

import com.caltarex.proxylet.sms.ShortMessage;

/**
 * SmsHook is an interface that allows to define <i>smshooks</i>.<br>
 * Hooks allow to post-process SMs.
 *  
 */
public interface SmsHook {

    /**
     * Apply the smshook on the SM
     * @param msg the SM to be modified
     * @return true if the hook has been applied
     */
    public boolean applyHook(ShortMessage msg);
}
