/*
 * Holds one short message: addresses, user data with an optional header, protocol id and data
 * coding scheme, application fields, free-form attributes and SMPP optional parameters. User data
 * is kept as a String that is hex when the type is TYPE_HEX. A header can be stored on its own or
 * sit at the front of hex user data, where the first two hex characters give its length in octets.
 * Three listener lists are kept, and events go out at once or through AsynchronousEventScheduler,
 * which calls asynchronousEvent back on this message. writeExternal and readExternal must keep one
 * field order: each nullable string carries a flag, and each map is written as key/value pairs
 * ended by a Delimiter.
 */
package com.caltarex.sms.businessobjects.databeans;

import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEvent;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventListener;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventScheduler;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.sms.event.DeliverRespEvent;
import com.caltarex.proxylet.sms.event.DeliverRespListener;
import com.caltarex.proxylet.sms.event.SubmitMessageRespEvent;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.AlphabetTranslator;
import com.caltarex.sms.toolkit.Coder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Implementing AsynchronousEventListener lets a deferred proxylet event, scheduled with this
 * message as its listener, come back to asynchronousEvent on the same instance.
 */
public class ShortMessage
        implements Externalizable, com.caltarex.proxylet.sms.ShortMessage, AsynchronousEventListener {
    /**
     * Source of getSystemId and getSystemType, which both return null while this is unset.
     */
    protected SmscConfig smscConfig = null;

    /**
     * Within this class only readExternal assigns it. writeExternal saves it, so it survives
     * serialization.
     */
    protected short protocol = 0;

    public ShortMessage() {
    }

    /**
     * The argument is cast to this concrete class, so any other implementation of the interface
     * throws ClassCastException. customArgs, attrs and destinationAddressList are assigned by
     * reference, so both messages share the same map and array objects. The header is read through
     * getUserDataHeaderAsString, so a header embedded in userData becomes an explicitly stored
     * header in the copy. Listeners, smscConfig, protocol, the states and the proxylet context are
     * not copied and keep their initial values.
     */
    public ShortMessage(com.caltarex.proxylet.sms.ShortMessage shortMsg) {
        ShortMessage _shortMsg = (ShortMessage) shortMsg;
        appliName = _shortMsg.appliName;
        appliRef = _shortMsg.appliRef;
        channel = _shortMsg.channel;
        priceCode = _shortMsg.priceCode;
        billingNumber = _shortMsg.billingNumber;
        customArgs = _shortMsg.customArgs;
        attrs = _shortMsg.attrs;
        destinationAddressList = _shortMsg.destinationAddressList;
        // Assigned directly instead of through setDestinationAddress, which would clear the list
        // copied just above.
        destinationAddress = _shortMsg.getDestinationAddress();
        sourceAddress = _shortMsg.getSourceAddress();
        userData = _shortMsg.getUserDataAsString();
        userDataHeader = _shortMsg.getUserDataHeaderAsString();
        userDataHeaderIndicator = _shortMsg.getUserDataHeaderIndicator();
        replyPath = _shortMsg.getReplyPath();
        protocolID = _shortMsg.getPID();
        dataCodingScheme = _shortMsg.getDCS();
        userDataEncoding = _shortMsg.getType();
    }

    public short getProtocol() {
        return protocol;
    }

    protected String appliName = null;
    protected String appliRef = null;
    protected String channel = null;
    protected String priceCode = null;
    protected String billingNumber = null;
    /**
     * Created lazily by setMessageAttribute. Null means no custom entries, and toString and
     * writeExternal both test for it.
     */
    protected HashMap customArgs = null;

    // Stores message processing state
    protected int state = 0;

    public void setState(int newState) {
        this.state = newState;
    }

    public int getState() {
        return state;
    }

    public void setAppliName(String appliName) {
        this.appliName = appliName;
    }

    public String getAppliName() {
        return appliName;
    }

    public void setAppliRef(String appliRef) {
        this.appliRef = appliRef;
    }

    public String getAppliRef() {
        return appliRef;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setPriceCode(String priceCode) {
        this.priceCode = priceCode;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public void setBillingNumber(String billingNumber) {
        this.billingNumber = billingNumber;
    }

    public String getBillingNumber() {
        return billingNumber;
    }

    /**
     * A String key with a String value is checked against the four field names first. Any other
     * pair, including a String key with a null or non-String value, goes to customArgs even under
     * one of those names. getMessageAttribute still answers those four names from the fields, so
     * for example ("AppliName", an Integer) is stored but not returned by that key.
     */
    public void setMessageAttribute(Object key, Object value) {
        if (key instanceof String && value instanceof String) {
            // These four names map onto fields, and getMessageAttribute reads them back the same
            // way. Other entries go to customArgs, which is created on first use.
            if (key.equals("AppliName"))
                setAppliName((String) value);
            else if (key.equals("AppliRef"))
                setAppliRef((String) value);
            else if (key.equals("PriceCode"))
                setPriceCode((String) value);
            else if (key.equals("BillingNumber"))
                setBillingNumber((String) value);
            else {
                if (customArgs == null)
                    customArgs = new HashMap();
                customArgs.put(key, value);
            }
            return;
        }
        // HashMap accepts null keys and values, so any object pair is stored here.
        if (customArgs == null) {
            customArgs = new HashMap();
        }
        customArgs.put(key, value);
    }

    /**
     * The four field names are resolved before customArgs is consulted, matching
     * setMessageAttribute. Any other key, or any key while customArgs is null, falls through to
     * the map lookup or null.
     */
    public Object getMessageAttribute(Object key) {
        if (key instanceof String) {
            if (key.equals("AppliName"))
                return getAppliName();
            else if (key.equals("AppliRef"))
                return getAppliRef();
            else if (key.equals("PriceCode"))
                return getPriceCode();
            else if (key.equals("BillingNumber"))
                return getBillingNumber();
        }
        if (customArgs == null)
            return null;
        return customArgs.get(key);
    }

    /**
     * Within this class it is set only by the copy constructor and readExternal.
     * setDestinationAddress resets it to null.
     */
    protected String[] destinationAddressList = null;
    protected String destinationAddress = null;
    protected String sourceAddress = null;
    protected String userData = null;
    protected String userDataHeader = null;
    protected boolean userDataHeaderIndicator = false;
    protected boolean replyPath = false;
    protected short protocolID = 0;
    protected short dataCodingScheme = 0;

    /**
     * The destination number of the message. Clears the destination address
     * list.
     * 
     * @param destinationAddress
     *            String
     */
    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
        // A single address and the list are alternatives; setting one address drops any list so
        // the two cannot both be in use.
        this.destinationAddressList = null;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * The origin number of the message.
     * 
     * @param sourceAddress
     *            String
     */
    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Sets the user data part for this message.
     * 
     * @param userData
     *            String
     */
    public void setUserData(String userData) {
        // The guard keeps the string concatenation from running unless that trace level is
        // enabled.
        if (Traces.def.isEnabled(7))
            Traces.def.logDebug("Setting user data: " + userData);
        // The encoding type is left untouched, so text set after setUserData(byte[]) is still
        // tagged TYPE_HEX.
        this.userData = userData;
    }

    /**
     * Converting the bytes to a hex string requires switching the type to TYPE_HEX so getUserData
     * decodes it back instead of charset-encoding the hex digits.
     */
    public void setUserData(byte[] userData) {
        setType(TYPE_HEX);
        this.userData = Coder.bytesToHexString(userData);
    }

    public String getUserDataAsString() {
        return userData;
    }

    /**
     * With TYPE_HEX the hex string is decoded straight back to bytes. Otherwise the text is
     * encoded by the alphabet the DCS names: UTF-8 for 8-bit, UCS-2 for UCS2, and the platform
     * default charset for anything else. Null user data, or a charset the JVM lacks (logged as a
     * warning), yields null.
     */
    public byte[] getUserData() {
        short dcs = getDCS();
        if (userDataEncoding == TYPE_HEX)
            return Coder.hexStringToBytes(getUserDataAsString());
        byte[] ret = null;
        if (userData != null) {
            if (AlphabetTranslator.is8bit(dcs)) {
                // 8-bit alphabet is encoded as UTF-8
                try {
                    ret = userData.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Traces.def.logWarn("Encoding not supported: UTF-8");
                }
            } else if (AlphabetTranslator.isUCS2(dcs)) {
                try {
                    ret = userData.getBytes("ISO-10646-UCS-2");
                } catch (UnsupportedEncodingException uee) {
                    Traces.def.logWarn("Encoding not supported: ISO-10646-UCS-2");
                }
            } else {
                ret = userData.getBytes();
            }
        }
        return ret;
    }

    /**
     * When the indicator is set but no header was stored separately, userData is taken to be hex
     * with the header at its front, and only the part after it is returned. For example,
     * "0500030A0201" followed by "4142" has length byte 05, so 12 characters are skipped and
     * "4142" remains. A declared length longer than the data gives null.
     */
    public String getUserDataBodyAsString() {
        if (userDataHeaderIndicator && userDataHeader == null)
            return getUserDataPart(userData, 1);
        return userData;
    }

    public byte[] getUserDataBody() {
        // This always hex-decodes, whatever the type, so it expects a hex body.
        return Coder.hexStringToBytes(getUserDataBodyAsString());
    }

    /**
     * Sets the user data header for this message.
     */
    public void setUserDataHeader(String userDataHeader) {
        // The indicator follows the argument, so passing null clears both the header and the
        // indicator.
        userDataHeaderIndicator = (userDataHeader != null);
        this.userDataHeader = userDataHeader;
    }

    public void setUserDataHeader(byte[] userDataHeader) {
        userDataHeaderIndicator = (userDataHeader != null);
        this.userDataHeader = Coder.bytesToHexString(userDataHeader);
    }

    /**
     * Returns null whenever the indicator is off, even if a header string is stored. Otherwise the
     * stored header wins, and only without one is the header cut out of hex userData.
     */
    public String getUserDataHeaderAsString() {
        if (!getUserDataHeaderIndicator())
            return null;
        if (userDataHeader != null)
            return userDataHeader;
        return getUserDataPart(userData, 0);
    }

    public byte[] getUserDataHeader() {
        if (getUserDataHeaderAsString() == null)
            return null;
        return Coder.hexStringToBytes(getUserDataHeaderAsString());
    }

    /**
     * sets the pid value. The default value is 0.
     * 
     * @param protocolID
     *            short
     */
    public void setPID(short protocolID) {
        this.protocolID = protocolID;
    }

    public short getPID() {
        return protocolID;
    }

    /**
     * sets the dcs field value (dataCodingScheme). The default value is 0.
     * 
     * @param dataCodingScheme
     *            short
     */
    public void setDCS(short dataCodingScheme) {
        this.dataCodingScheme = dataCodingScheme;
    }

    public short getDCS() {
        return dataCodingScheme;
    }

    /**
     * Sets message class information, in the DCS field. The dcs field must be
     * set before calling this method (the dcs field may be altered).
     * The value may be set to -1 in order to unset the message class.
     */
    public void setMessageClass(short messageClass) {
        if (messageClass == -1) {
            // Unsetting only changes the 00 group, clearing the presence bit and the class bits.
            // In the 0xF group the class cannot be removed and is left as is.
            if ((dataCodingScheme & 0xC0) == 0) {
                dataCodingScheme &= ~0x10;
                dataCodingScheme &= 0xFC;
            }
            return;
        }
        if ((messageClass & ~0x3) == 0) {
            if ((dataCodingScheme & 0xC0) == 0) {
                dataCodingScheme |= 0x10;
            } else if ((dataCodingScheme & 0xF0) != 0xF0)
                return;
            dataCodingScheme &= 0xFC;
            dataCodingScheme |= messageClass;
            return;
        }
    }

    /**
     * Returns the message class information as valued by the dcs field. It
     * returns -1 in case of error.
     */
    public short getMessageClass() {
        // For example, 0x11 gives 1 and 0xF3 gives 3, while 0x01 gives -1 because its presence bit
        // 0x10 is clear.
        if ((dataCodingScheme & 0xC0) == 0 && (dataCodingScheme & 0x10) == 0x10
                || (dataCodingScheme & 0xF0) == 0xF0)
            return (short) (dataCodingScheme & 0x3);
        return (short) -1;
    }

    /**
     * Sets the alphabet value in dcs field (0 - DEFAULT, 1 - 8BITS, 2 - UCS2).
     * 
     * @param alphabet
     *            short
     */
    public void setAlphabet(short alphabet) {
        // In the 00 group the alphabet occupies bits 3-2: 0x10 with alphabet 2 gives (0x10 & 0xF3)
        // | 0x08 = 0x18. The 0xF group has only bit 2, so it takes 0 or 1 and ignores 2. Other
        // groups and out-of-range values leave the DCS unchanged.
        if ((dataCodingScheme & 0xC0) == 0) {
            if (alphabet == 0 || alphabet == 1 || alphabet == 2) {
                dataCodingScheme &= 0xF3;
                dataCodingScheme |= (alphabet << 2);
                return;
            }
        } else if ((dataCodingScheme & 0xF0) == 0xF0) {
            if (alphabet == 0 || alphabet == 1) {
                dataCodingScheme &= 0xFB;
                dataCodingScheme |= (alphabet << 2);
            }
            return;
        }
    }

    /**
     * see
     * {@link #setAlphabet(short)}
     * Returns 0 if the dcs coding group is not recognized.
     */
    public short getAlphabet() {
        // Mirrors setAlphabet: 0x18 gives (0x08 >> 2) = 2, and 0xF4 gives 1. A DCS set directly
        // through setDCS can make the 00 group report 3.
        short alphabet = 0;
        if ((dataCodingScheme & 0xC0) == 0) {
            alphabet = (short) ((dataCodingScheme & 0xC) >> 2);
            return alphabet;
        } else if ((dataCodingScheme & 0xF0) == 0xF0) {
            alphabet = (short) ((dataCodingScheme & 0x4) >> 2);
            return alphabet;
        } else
            return (short) 0;
    }

    /**
     * Sets the user data header indicator (UDHI).
     * 
     * @param userDataHeaderIndicator
     *            boolean
     */
    public void setUserDataHeaderIndicator(boolean userDataHeaderIndicator) {
        this.userDataHeaderIndicator = userDataHeaderIndicator;
    }

    public boolean getUserDataHeaderIndicator() {
        return userDataHeaderIndicator;
    }

    public void setReplyPath(boolean replyPath) {
        this.replyPath = replyPath;
    }

    public boolean getReplyPath() {
        return replyPath;
    }

    /**
     * Starts as TYPE_TEXT; setUserData(byte[]) and setType change it, and it decides how
     * getUserData turns the string into bytes.
     */
    protected int userDataEncoding = TYPE_TEXT;

    public static final int TYPE_HEX = 0;
    public static final int TYPE_TEXT = 1;

    public int getType() {
        return userDataEncoding;
    }

    public void setType(int type) {
        userDataEncoding = type;
    }

    // event data encoding constants
    // ------------------------------------------------
    protected static final int EVENT_DATA_CONSTRUCTED = 1;
    /**
     * These codes travel with a scheduled AsynchronousEvent and come back as eventDataEncoding in
     * asynchronousEvent.
     */
    protected static final int EVENT_DATA_NOT_CONSTRUCTED = 2;
    protected static final int SUBMIT_MSG_RESP_EVENT = 3;
    protected static final int DELIVER_RESP_EVENT = 4;

    /**
     * the id of the proxylet engine
     */
    protected int proxyletEngineId;

    protected ProxyletContext proxyletContext = null;

    public int getId() {
        return proxyletEngineId;
    }

    public void setId(int id) {
        this.proxyletEngineId = id;
    }

    /**
     * Delivers a deferred event to the registered proxylet event listeners.
     * 
     * @param event
     *            the event, or the event data if not yet constructed.
     * @param eventDataEncoding
     *            tells whether the event is already constructed.
     */
    public void asynchronousEvent(Object event, int eventDataEncoding) {
        // The array reference is read once and used unlocked. Register and deregister replace the
        // array rather than change it, so this loop sees a fixed snapshot. Raw data is wrapped in
        // a ProxyletEvent with this message as source, while a ready event is cast and passed on
        // unchanged.
        ProxyletEventListener[] myListeners = this.eventListeners;
        int nb = myListeners.length;
        if (nb == 0)
            return;
        switch (eventDataEncoding) {
        case EVENT_DATA_NOT_CONSTRUCTED:
            ProxyletEvent ev = new ProxyletEvent(event, this);
            for (int i = 0; i < nb; i++)
                myListeners[i].proxyletEvent(ev);
            break;
        case EVENT_DATA_CONSTRUCTED:
            ev = (ProxyletEvent) event;
            for (int i = 0; i < nb; i++)
                myListeners[i].proxyletEvent(ev);
            break;
        }
    }

    public ProxyletContext getProxyletContext() {
        return proxyletContext;
    }

    public void setProxyletContext(ProxyletContext ctx) {
        this.proxyletContext = ctx;
    }

    /**
     * fires a proxylet engine event.
     * 
     * @param data
     *            the data that will be transmitted with the event.
     * @param defer
     *            true if the event must be fired at the end of the current
     *            execution call.
     */
    public void fireProxyletEvent(Object data, boolean defer) {
        // Returns before building or scheduling anything when no listener is registered. With
        // defer, the raw data is scheduled as EVENT_DATA_NOT_CONSTRUCTED, so the ProxyletEvent is
        // built later in asynchronousEvent and reaches the listeners registered at that later
        // moment.
        ProxyletEventListener[] myListeners = this.eventListeners;
        int nb = myListeners.length;
        if (nb == 0)
            return;
        if (!defer) {
            ProxyletEvent ev = new ProxyletEvent(data, this);
            for (int i = 0; i < nb; i++)
                myListeners[i].proxyletEvent(ev);
        } else {
            AsynchronousEventScheduler.schedule(new AsynchronousEvent(this, data, EVENT_DATA_NOT_CONSTRUCTED));
        }
    }

    /**
     * fires a proxylet engine event.
     * 
     * @param event
     *            the event to fire.
     * @param defer
     *            true if the event must be fired at the end of the current
     *            execution call.
     */
    public void fireProxyletEvent(ProxyletEvent event, boolean defer) {
        // Same flow as the data overload, but the event is already built, so it is scheduled as
        // EVENT_DATA_CONSTRUCTED and passed through as is.
        ProxyletEventListener[] myListeners = this.eventListeners;
        int nb = myListeners.length;
        if (nb == 0)
            return;
        if (!defer) {
            for (int i = 0; i < nb; i++)
                myListeners[i].proxyletEvent(event);
        } else {
            AsynchronousEventScheduler.schedule(new AsynchronousEvent(this, event, EVENT_DATA_CONSTRUCTED));
        }
    }

    /**
     * Fires a SubmitMessageRespEvent
     * 
     * @param event
     *            : The event to fire
     */
    public void fireSubmitMessageRespEvent(SubmitMessageRespEvent event) {
        // defer is a local fixed at false, so handlers always run at once. They run while the
        // list's monitor is held, and each receives the SubmitMessageResp taken from the event,
        // not the event itself.
        boolean defer = false;
        if (submitRespListeners == null)
            return;
        synchronized (submitRespListeners) {
            int nb = submitRespListeners.size();
            if (nb == 0)
                return;
            if (!defer) {
                for (int i = 0; i < nb; i++)
                    ((SubmitMessageRespListener) submitRespListeners.get(i)).handleSubmitMessageResp(event
                            .getSubmitMessageResp());
                return;
            }
        }
        AsynchronousEventScheduler.schedule(new AsynchronousEvent(this, event, SUBMIT_MSG_RESP_EVENT));
    }

    /**
     * Fires a DeliverRespEvent
     * 
     * @param event
     *            : The event to fire
     */
    public void fireDeliverRespEvent(DeliverRespEvent event) {
        // As with submit responses, defer is fixed at false; handlers run at once under the list's
        // monitor and receive the DeliverResp taken from the event.
        boolean defer = false;
        if (deliverRespListeners == null)
            return;
        synchronized (deliverRespListeners) {
            int nb = deliverRespListeners.size();
            if (nb == 0)
                return;
            if (!defer) {
                for (int i = 0; i < nb; i++)
                    ((DeliverRespListener) deliverRespListeners.get(i)).handleDeliverResp(event.getDeliverResp());
                return;
            }
        }
        AsynchronousEventScheduler.schedule(new AsynchronousEvent(this, event, DELIVER_RESP_EVENT));
    }

    /**
     * Sets a proxylet engine event listener for this message.
     * 
     * @param listener
     *            the listener.
     */
    public void registerProxyletEventListener(ProxyletEventListener listener) {
        // Copy-on-write: a new array one slot longer is built and then published, which lets fire
        // methods iterate without the lock. The same listener registered twice is called twice.
        synchronized (listenersLock) {
            int len = eventListeners.length;
            ProxyletEventListener[] newListeners = new ProxyletEventListener[len + 1];
            System.arraycopy(eventListeners, 0, newListeners, 0, len);
            newListeners[len] = listener;
            eventListeners = newListeners;
        }
    }

    /**
     * The list is created on first registration. Duplicates are allowed, and each deregistration
     * removes one occurrence.
     */
    public void registerSubmitMessageRespListener(SubmitMessageRespListener listener) {
        if (submitRespListeners == null)
            submitRespListeners = new ArrayList();
        synchronized (submitRespListeners) {
            submitRespListeners.add(listener);
        }
    }

    public void registerDeliverRespListener(DeliverRespListener listener) {
        if (deliverRespListeners == null)
            deliverRespListeners = new ArrayList();
        synchronized (deliverRespListeners) {
            deliverRespListeners.add(listener);
        }
    }

    /**
     * Removes a proxylet engine event listener for this message.
     * 
     * @param listener
     *            the listener.
     */
    public void deregisterProxyletEventListener(ProxyletEventListener listener) {
        // The match is by identity (==), and only the first occurrence is removed; an absent
        // listener leaves the array unchanged. For example, with size 3 and foundIndex 1, element
        // 0 is copied and then one element from index 2 moves to index 1.
        synchronized (listenersLock) {
            int size = eventListeners.length;
            int foundIndex = -1;
            for (int i = 0; i < size; i++) {
                if (eventListeners[i] == listener) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex == -1) {
                return;
            }
            ProxyletEventListener[] newList = new ProxyletEventListener[size - 1];
            if (foundIndex > 0)
                System.arraycopy(eventListeners, 0, newList, 0, foundIndex);
            if (foundIndex != size - 1)
                System.arraycopy(eventListeners, foundIndex + 1, newList, foundIndex, size - 1 - foundIndex);
            eventListeners = newList;
        }
    }

    public void deregisterSubmitMessageRespListener(SubmitMessageRespListener listener) {
        // nothing registered yet
        if (submitRespListeners == null)
            return;
        synchronized (submitRespListeners) {
            // indexOf compares with equals, unlike the identity match used for proxylet listeners.
            int index = submitRespListeners.indexOf(listener);
            if (index != -1)
                submitRespListeners.remove(index);
        }
    }

    public void deregisterDeliverRespListener(DeliverRespListener listener) {
        // nothing registered yet
        if (deliverRespListeners == null)
            return;
        synchronized (deliverRespListeners) {
            int index = deliverRespListeners.indexOf(listener);
            if (index != -1)
                deliverRespListeners.remove(index);
        }
    }

    /**
     * Returns the named attribute from this object.
     * 
     * @param key
     *            the attribute name.
     * @return the corresponding value or <b>null</b> if the attribute doesn't
     *         exist.
     */
    public Object getAttribute(Object key) {
        // attrs is a Hashtable, so a null key throws NullPointerException.
        return attrs.get(key);
    }

    /**
     * Returns an enumeration over the set of attribute names set for this
     * object.
     * 
     * @return an enumeration over the set of attribute names for this object.
     */
    public Enumeration getAttributeNames() {
        return attrs.keys();
    }

    /**
     * Sets an attribute's value on this object.
     * 
     * @param key
     *            the attribute name.
     * @param value
     *            the attribute value.
     */
    public void setAttribute(Object key, Object value) {
        // A Hashtable cannot hold null values, so null turns into a removal.
        if (value == null)
            removeAttribute(key);
        else
            attrs.put(key, value);
    }

    /**
     * Removes an attribute from this object.
     * 
     * @param key
     *            the attribute name.
     * @return the value that existed for this attribute or <b>null</b>.
     */
    public Object removeAttribute(Object key) {
        return attrs.remove(key);
    }

    // Message processing state.
    protected int proxyletState = 0;

    // Getter for state.
    public int getProxyletState() {
        return proxyletState;
    }

    // Setter for state.
    public void setProxyletState(int state) {
        this.proxyletState = state;
    }

    /**
     * This zero-length array is shared as every instance's starting list; registration copies it
     * and never writes into it.
     */
    protected final static ProxyletEventListener[] initListeners = new ProxyletEventListener[0];
    /**
     * Lock used to ensure coherent modifications to eventListeners.
     */
    protected Object listenersLock = new Object();
    /**
     * Replaced as a whole, never changed in place, and always under listenersLock.
     */
    protected ProxyletEventListener[] eventListeners = initListeners;
    protected ArrayList submitRespListeners = null;
    protected ArrayList deliverRespListeners = null;
    /**
     * Also holds the CDMA flag and the optional-parameter table under fixed keys, so
     * getAttributeNames lists those too.
     */
    protected Hashtable attrs = new Hashtable();

    /**
     * A missing destination prints as "null", while a missing source prints as empty. DCS and PID
     * appear only when nonzero, as one hex byte. The body goes through getUserDataBodyAsString, so
     * an embedded header is not shown.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("To: " + getDestinationAddress());
        buff.append("\nFrom: " + (getSourceAddress() == null ? "" : getSourceAddress()));
        if (getChannel() != null)
            buff.append("\nChannel: " + getChannel());
        if (getDCS() != 0)
            buff.append("\nDataCodingScheme: " + Coder.byteToHexString((byte) getDCS()));
        if (getPID() != 0)
            buff.append("\nProtocolID: " + Coder.byteToHexString((byte) getPID()));
        if (getUserDataHeaderIndicator())
            buff.append("\nUserDataHeaderIndicator: true");
        if (getReplyPath())
            buff.append("\nReplyPath: true");

        if (getAppliName() != null)
            buff.append("\nAppliName: " + getAppliName());
        if (getAppliRef() != null)
            buff.append("\nAppliRef: " + getAppliRef());
        if (getPriceCode() != null)
            buff.append("\nPriceCode: " + getPriceCode());
        if (customArgs != null) {
            buff.append("\nCustom args: ");
            Set keys = customArgs.keySet();
            for (Object s : keys) {
                Object value = customArgs.get(s);
                buff.append("\n  " + s + ": " + value);
            }
        }
        buff.append("\nbody: " + getUserDataBodyAsString());
        return buff.toString();
    }

    /**
     * The first two hex characters give the header length in octets, which is doubled to count
     * characters, so str needs at least two characters. For example, "03AABBCC4142" gives 3 octets
     * = 6 characters, which is not more than 12 - 2 = 10. Then headerLen becomes 8, part 0 is
     * "AABBCC" and part 1 is "4142". Any other part number gives null.
     */
    protected String getUserDataPart(String str, int part) { // little helper
        int headerLen = 2 * (hexchar(str.charAt(0)) * 0x10 + hexchar(str.charAt(1)));
        if (headerLen > str.length() - 2)
            return null;
        headerLen += 2;
        if (part == 0)
            return str.substring(2, headerLen);
        else if (part == 1)
            return str.substring(headerLen);
        return null;
    }

    /**
     * The byte form uses b[0] as the header length in bytes. For example, {2, 0x11, 0x22, 0x41}
     * gives headerLen 3, part 0 {0x11, 0x22} and part 1 {0x41}. Null, empty or too-short input
     * gives null.
     */
    protected byte[] getUserDataPart(byte[] b, int part) { // little helper
        if (b == null)
            return null;
        byte[] buf = null;
        if (b.length == 0)
            return null;
        if (b[0] > b.length - 1)
            return null;
        int headerLen = 1 + b[0];
        if (part == 0) {
            buf = new byte[headerLen - 1];
            System.arraycopy(b, 1, buf, 0, headerLen - 1);
            return buf;
        } else if (part == 1) {
            buf = new byte[b.length - headerLen];
            System.arraycopy(b, headerLen, buf, 0, b.length - headerLen);
            return buf;
        }
        return null;
    }

    /**
     * Expects digits or uppercase A-F. For example, 'B' (0x42) minus 0x30 is 18, then minus 7 is
     * 11.
     */
    protected static int hexchar(char digit) {
        digit = (char) (digit - 0x30);
        if (digit > 9)
            digit = (char) (digit - 7);
        return digit;
    }

    public void writeTo(OutputStream out) throws IOException {
    }

    public byte[] getBytes() {
        return null;
    }

    public int getTransactionId() {
        return -1;
    }

    /**
     * A null config gives null instead of failing, and getSystemType does the same.
     */
    public String getSystemId() {
        if (smscConfig == null)
            return null;
        return smscConfig.getSystemId();
    }

    public String getSystemType() {
        if (smscConfig == null)
            return null;
        return smscConfig.getSystemType();
    }

    public void setSmscConfig(SmscConfig config) {
        this.smscConfig = config;
    }

    public SmscConfig getSmscConfig() {
        return smscConfig;
    }

    /**
     * The flag is kept as an attribute so it travels with attrs through serialization. Clearing
     * removes the key, and useCDMA reads a missing key as false.
     */
    public void setUseCDMA(boolean useCdma) {
        if (useCdma) {
            attrs.put("using_CDMA_Network", Boolean.TRUE);
        } else {
            attrs.remove("using_CDMA_Network");
        }
    }

    public boolean useCDMA() {
        return Boolean.TRUE.equals(attrs.get("using_CDMA_Network"));
    }

    public Hashtable getOptionalParameters() {
        // Anything stored under this key through setAttribute must be a Hashtable, or this cast
        // throws ClassCastException.
        return (Hashtable) attrs.get("optionalParameters");
    }

    public void setOptionalParameters(Hashtable optionalParameters) {
        // The table is put straight into a Hashtable, so a null argument throws
        // NullPointerException instead of removing it.
        attrs.put("optionalParameters", optionalParameters);

    }

    public void setSMPPServiceType(String serviceType) {
        // The nested table is created on first use, even when the call only removes the entry.
        // Null removes the key, since Hashtable rejects null values. The port and payload setters
        // below follow the same pattern.
        Hashtable ht = getOptionalParameters();
        if (ht == null) {
            ht = new Hashtable();
            setOptionalParameters(ht);
        }
        if (serviceType == null)
            ht.remove("serviceType");
        else
            ht.put("serviceType", serviceType);
    }

    public String getSMPPServiceType() {
        Hashtable ht = getOptionalParameters();
        if (ht == null)
            return null;
        return (String) ht.get("serviceType");
    }

    public void setSMPPSourcePort(Short sourcePort) {
        Hashtable ht = getOptionalParameters();
        if (ht == null) {
            ht = new Hashtable();
            setOptionalParameters(ht);
        }
        if (sourcePort == null)
            ht.remove("sourcePort");
        else
            ht.put("sourcePort", sourcePort);
    }

    public Short getSMPPSourcePort() {
        // A missing table or key gives null. Otherwise the value is cast to Short, which is the
        // type the setter stores.
        Hashtable ht = getOptionalParameters();
        if (ht == null)
            return null;
        return (Short) ht.get("sourcePort");
    }

    public void setSMPPDestinationPort(Short destinationPort) {
        Hashtable ht = getOptionalParameters();
        if (ht == null) {
            ht = new Hashtable();
            setOptionalParameters(ht);
        }
        if (destinationPort == null)
            ht.remove("destinationPort");
        else
            ht.put("destinationPort", destinationPort);
    }

    public Short getSMPPDestinationPort() {
        Hashtable ht = getOptionalParameters();
        if (ht == null)
            return null;
        return (Short) ht.get("destinationPort");
    }

    public void setSMPPPayloadType(Byte payloadType) {
        Hashtable ht = getOptionalParameters();
        if (ht == null) {
            ht = new Hashtable();
            setOptionalParameters(ht);
        }
        if (payloadType == null)
            ht.remove("payloadType");
        else
            ht.put("payloadType", payloadType);
    }

    public Byte getSMPPPayloadType() {
        Hashtable ht = getOptionalParameters();
        if (ht == null)
            return null;
        return (Byte) ht.get("payloadType");

    }

    /**
     * Fields must be read in exactly the order writeExternal writes them. Each nullable string has
     * a flag; when the flag is true, a placeholder is read and dropped. Listeners, the proxylet
     * context, the engine id and both states are not part of the stream, so they keep the values
     * set by the no-arg constructor and field initializers.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        smscConfig = (SmscConfig) in.readObject();
        protocol = in.readShort();
        if (in.readBoolean()) {
            in.readUTF();
            appliName = null;
        } else
            appliName = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            appliRef = null;
        } else
            appliRef = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            channel = null;
        } else
            channel = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            priceCode = null;
        } else
            priceCode = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            billingNumber = null;
        } else
            billingNumber = in.readUTF();
        // Pairs are read until a Delimiter. Since writeExternal always ends a non-null map with
        // one, an empty map also comes back as null.
        Object o = in.readObject();
        if (o == null || o instanceof Delimiter)
            customArgs = null;
        else {
            customArgs = new HashMap();
            Object key = o;
            Object value = in.readObject();
            customArgs.put(key, value);
            while ((key = in.readObject()) != null && !(key instanceof Delimiter)) {
                value = in.readObject();
                customArgs.put(key, value);
            }
        }
        o = in.readObject();
        // attrs is always rebuilt, even when the stream held no entries, and null values are
        // skipped because a Hashtable cannot hold them.
        attrs = new Hashtable();
        if (o != null && !(o instanceof Delimiter)) {
            Object key = o;
            Object value = in.readObject();
            if (value != null)
                attrs.put(key, value);
            while ((key = in.readObject()) != null && !(key instanceof Delimiter)) {
                value = in.readObject();
                if (key != null && value != null)
                    attrs.put(key, value);
            }
        }
        // Written as an object, so both null and an array round-trip.
        this.destinationAddressList = (String[]) in.readObject();
        if (in.readBoolean()) {
            in.readUTF();
            this.destinationAddress = null;
        } else
            this.destinationAddress = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            this.sourceAddress = null;
        } else
            this.sourceAddress = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            this.userData = null;
        } else
            this.userData = in.readUTF();
        if (in.readBoolean()) {
            in.readUTF();
            this.userDataHeader = null;
        } else
            this.userDataHeader = in.readUTF();
        this.userDataHeaderIndicator = in.readBoolean();
        this.replyPath = in.readBoolean();
        this.protocolID = in.readShort();
        this.dataCodingScheme = in.readShort();
        this.userDataEncoding = in.readInt();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(smscConfig);
        out.writeShort(protocol);
        writeUTF(out, appliName);
        writeUTF(out, appliRef);
        writeUTF(out, channel);
        writeUTF(out, priceCode);
        writeUTF(out, billingNumber);
        // Only pairs whose key and value are both Serializable are written; others are left out
        // because ObjectOutput could not write them. This also keeps null keys out, so a null read
        // back can only mean that no map was written.
        if (customArgs != null) {
            Set<Object> ks = customArgs.keySet();
            for (Object key : ks) {
                if (key instanceof Serializable) {
                    Object value = customArgs.get(key);
                    if (value instanceof Serializable) {
                        out.writeObject(key);
                        out.writeObject(value);
                    }
                }
            }
            // Written after the last pair, so readExternal knows where the map ends.
            out.writeObject(DELIMITER);
        } else
            out.writeObject(null);
        if (attrs != null) {
            Set<Object> ks = attrs.keySet();
            for (Object key : ks) {
                if (key instanceof Serializable) {
                    Object value = attrs.get(key);
                    if (value instanceof Serializable) {
                        out.writeObject(key);
                        out.writeObject(value);
                    }
                }
            }
            out.writeObject(DELIMITER);
        } else
            out.writeObject(null);
        out.writeObject(this.destinationAddressList);
        writeUTF(out, destinationAddress);
        writeUTF(out, sourceAddress);
        writeUTF(out, userData);
        writeUTF(out, userDataHeader);
        out.writeBoolean(userDataHeaderIndicator);
        out.writeBoolean(replyPath);
        out.writeShort(protocolID);
        out.writeShort(dataCodingScheme);
        out.writeInt(userDataEncoding);
    }

    /**
     * A flag is written before every string, and null writes true plus a placeholder, so the
     * reader can always read one boolean and one UTF. writeUTF throws UTFDataFormatException for
     * strings longer than 65535 encoded bytes.
     */
    protected static void writeUTF(ObjectOutput out, String s) throws IOException {
        if (s == null) {
            out.writeBoolean(true);
            out.writeUTF("");
        } else {
            out.writeBoolean(false);
            out.writeUTF(s);
        }
    }

    /**
     * The reader tests for this marker with instanceof, not identity, because deserialization
     * creates a new instance.
     */
    protected static class Delimiter implements Serializable {
    }

    protected final static Delimiter DELIMITER = new Delimiter();
}
