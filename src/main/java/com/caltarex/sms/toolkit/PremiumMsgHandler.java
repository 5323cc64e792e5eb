package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;

import java.io.IOException;

/**
 * This class is a premium message handler. Can be used  to save/retrieve premium 
 * message into/from FastCache. 
 *
 */
public class PremiumMsgHandler {

    /**
     * Default tracer
     */
    public static Tracer deflog = TracerManager.getTracer();

    /**
     * Our connection to FastCache. 
     */
    protected FastCache fc = null;     

    /**
     * Separator placed before every part. Part text must not contain it, or getPart would split
     * that part in two.
     */
    protected final static String PART_DELIM = "[#####]"; 

    /**
     * Throws a plain Exception so callers do not depend on FastCacheException; the cause is only
     * logged.
     */
    public PremiumMsgHandler() throws Exception {
	try {
	    fc = new FastCache();
	} catch (FastCacheException e) {
	    deflog.logWarn("Cannot create connection to fastcache to handle premium message: " + e);
	    throw new Exception("Cannot create connection to fastcache to handle premium message");
	}
    }
    
    /**
     * Save a message into FastCache
     * @param msg SubmitMessage message to save
     * @param nbParts number of parts in the message
     * @param parts message to save
     * @return premium message content if saving was OK, null otherwise
     * @throw IOException Exception raised if message cannot be saved.
     * This exception should be caught and handled according to the business policy
     */
    public String saveMessage(SubmitMessage msg, int nbParts, String[] parts) throws IOException {
	// Key fields are read from the message attributes. A missing address, brand or filter makes
	// the method return null without storing anything.
	String   sourceAddrStr = msg.getDestinationAddress();
	String   brand         = (String)  msg.getAttribute("NxPremium.brandName");
	String   filter        = (String)  msg.getAttribute("NxPremium.filterName");
	Integer  sessionTime   = (Integer) msg.getAttribute("NxPremium.sessionDuration"); 

	if (sourceAddrStr == null) {
	    deflog.logWarn("Cannot retrieve premium message source address. Message will not be saved: " + msg);
	    return null;
	}

	if (brand == null) {
	    deflog.logWarn("Cannot retrieve premium message matching brand. Message will not be saved: " + msg);
	    return null;
	}
	
	if (filter == null) {
	    deflog.logWarn("Cannot retrieve premium message matching filter. Message will not be saved: " + msg);
	    return null;
	}

	// The stored content always starts at part 1. For example, with parts "a","b" it is
	// "NB_PARTS=2;CURRENT_PART=1[#####]a[#####]b".
	StringBuffer key     = buildKey(sourceAddrStr, brand, filter, msg);
	String       content = buildContent(nbParts, parts, 1);
	
	try {
	    // Without a session duration, null is passed in place of an int duration.
	    if (sessionTime == null) {
		fc.put(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes(),  content.getBytes(), null);
	    } else {
		fc.put(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes(),  content.getBytes(), sessionTime.intValue()); 
	    }
	    return content;
	} catch (FastCacheException e) {
	    deflog.logWarn("Cannot save premium message in fastcache. Cause is a fastcache trouble: " + e);
	    throw new IOException("Cannot save premium message in fastcache. Cause is a fastcache trouble: " + e);	    
	} catch (Exception e) {
	    deflog.logWarn("Cannot save premium message in fastcache. Cause is: " + e);
	    throw new IOException("Cannot save premium message in fastcache. Cause is: " + e);
	}
    }

    /**
     * parts must hold at least nbParts entries. With nbParts 0 no separator is written, and
     * getCurrentPartNb then returns -1 for this content.
     */
    protected static String buildContent(int nbParts, String[] parts, int currentPart) {
	StringBuffer content = new StringBuffer();
	content.append("NB_PARTS=").append(String.valueOf(nbParts));
	content.append(";CURRENT_PART=").append(String.valueOf(currentPart)); 
	for (int i = 0; i < nbParts; ++i) {
	    content.append(PART_DELIM).append(parts[i]);
	}

	return content.toString();
    }

    /**
     * Build the key used to store the message in FastCache
     * @param sourceAddrStr pushers source address
     * @param brand brand used to select the message
     * @param filter filter used to select the message
     * @param msg Short Message being processed
     * @return StringBuffer premium message key
     */
    protected static StringBuffer buildKey(String sourceAddrStr, String brand, String filter, ShortMessage msg) {
	// The key is the source address, a newline, then the hashCode of
	// "brand\nfilter\noriginalContent". Only the hash is stored, so a lookup must see the same
	// originalContent attribute.
	StringBuffer    key     = new StringBuffer();
	StringBuffer    content = new StringBuffer();
	String  originalContent = (String) msg.getAttribute("originalContent");

	// Append source address to build key. 
	if (sourceAddrStr != null) {
	    key.append(sourceAddrStr);
	}
	key.append('\n');

	// Append brand name to build key.    
	if (brand != null) {
	    content.append(brand);
	}
	content.append('\n');

	// Append filter name to the brand name to build key. 
	if (filter != null) {
	    content.append(filter);
	}
	content.append('\n');

	// And append real message content to the key. 
	if (originalContent != null) {      
	    content.append(originalContent);
	}
	
	if (content.length() != 0) {
	    key.append(content.toString().hashCode());
	}
	
	return key;
    }


    /**
     * Retrieve premium message matching the source address, brand, filter and original message content
     * @param sourceAddrStr pushers source address
     * @param brand brand used to select the message
     * @param filter filter used to select the message
     * @param msg Short Message being processed
     * @return String premium message content if premium message found in FastCache, null otherwise.
     * note that the retrieved message can be not yet fully processed. The Current part is not always
     * the last part of the message.
     */
    public String getMessage(String sourceAddrStr, String brand, String filter, ShortMessage msg) throws IOException {
	StringBuffer key = buildKey(sourceAddrStr, brand, filter, msg);
	byte[]      data = null;
	    
	try {
	    // The key and the data use the platform default charset, both here and in saveMessage.
	    data = fc.get(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes());
	} catch (FastCacheException e) {
	    deflog.logWarn("Cannot retrieve premium message from fastcache. Cause is a fastcache trouble: " + e);
	    return null;
	} catch (Exception e) {
	    deflog.logWarn("Cannot retrieve premium message from fastcache. Cause is: " + e);
	    return null;
	}
	
	if (data != null) {
	    return new String(data);
	} else {
	    return null;
	}
    }

    /**
     * Retrieve premium message matching the source address, brand, filter and original message content. 
     * If the message exists, its current part number is updated in FastCache.
     * @param sourceAddrStr pushers source adddress
     * @param brand brand used to select the message
     * @param filter filter used to select the message
     * @param sessionTime premium message session time
     * @param msg Short Message being processed
     * @return String premium message content if premium message found in FastCache, null otherwise. 
     * note that the retrieved message can be not yet fully processed. The Current part is not always
     * the last part of the message.
     */
    public String getAndUpdateMessage(String sourceAddrStr, String brand, String filter, Integer sessionTime, ShortMessage msg) throws IOException {
	String       content = getMessage(sourceAddrStr, brand, filter, msg);

	if (content == null) {
	    return null; // Message does not exist.
	}

	// Message exists in cache. Update the number of the current part. 
	updateData(content, sourceAddrStr, brand, filter, sessionTime, 1, msg);

	return content;
    }

    /**
     * Update premium message in FastCache
     * Update the number of the current part stored in cached message. 
     * Add messageType to the current part number.  
     * @param msg SubmitMessage message to save
     * @param content premium message content
     * @param messageType number of parts to add to the current part number
     */
    public void updateData(SubmitMessage msg, String content, int messageType) throws IOException {
	String   sourceAddrStr = msg.getDestinationAddress();
	String   brand         = (String)  msg.getAttribute("NxPremium.brandName");
	String   filter        = (String)  msg.getAttribute("NxPremium.filterName");
	Integer  sessionTime   = (Integer) msg.getAttribute("NxPremium.sessionDuration"); 

	// Null fields become "", which yields the same key that saveMessage built from the same
	// attributes.
	if (sourceAddrStr == null) {
	    sourceAddrStr = "";
	}

	if (brand == null) {
	    brand = "";
	}
	
	if (filter == null) {
	    filter = "";
	}
	
	updateData(content, sourceAddrStr, brand, filter, sessionTime, messageType, msg);
    }

    /**
     * Update premium message matching the source address, brand, filter and original message content. 
     * Update the number of the current part stored in cached message. Add messageType to the current part number.
     * @param content premium message content
     * @param sourceAddrStr pushers source address
     * @param brand brand used to select the message
     * @param filter filter used to select the message
     * @param messageType number of parts to add to the current part number
     * @param msg Short Message being processed
     * Note that the method only updates the number of the current part. To add a new part, just call the update method for each new part...
     */
    public void updateData(String content, String sourceAddrStr, String brand, String filter, Integer sessionTime, int messageType, ShortMessage msg) throws IOException {
	StringBuffer   key = buildKey(sourceAddrStr, brand, filter, msg);
	int CurrentPartNb  = 0;
	int partsNb        = 0;

	if (content == null) {
	    return; // Message does not exist.
	}
	    
	// Get the number of the current part from the content
	CurrentPartNb = getCurrentPartNb(content);

	// Is message full at this step? 
	// Get the parts number from the message content
	partsNb = getPartsNb(content);
	// If the part number after the step would pass the total, the entry is removed and not
	// updated. For example, NB_PARTS=3 with CURRENT_PART=3 and step 1 gives 4 > 3, so it is
	// removed; CURRENT_PART=2 becomes 3. A header that fails to parse gives -1 parts, which also
	// leads to removal.
	if (partsNb  < CurrentPartNb + messageType) {
	    // Message is now full. Remove it from cache
	    try {
		// A failed removal is only logged, and the method still returns normally.
		fc.remove(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes());
	    } catch (FastCacheException e) {
		deflog.logWarn("Cannot remove premium message from fastcache. Cause is a fastcache trouble: " + e);
	    } catch (Exception e) {
		deflog.logWarn("Cannot remove premium message from fastcache. Cause is: " + e);
	    }
	    return;
	}

	// The current part number may have one or two digits
	StringBuffer tmp   = new StringBuffer(content);	
	int          index = content.indexOf(";CURRENT_PART=");

	if (CurrentPartNb >= 10) {
	    // 14 is the length of ";CURRENT_PART=". Two digits are replaced for values of 10 or more
	    // and one digit otherwise, so the new number may be longer than the old one.
	    tmp.replace(index + 14, index + 16, String.valueOf(CurrentPartNb + messageType)); // ;CURRENT_PART= ->  index + 14
	} else {
	    tmp.replace(index + 14, index + 15, String.valueOf(CurrentPartNb + messageType)); // ;CURRENT_PART= ->  index + 14 
	}

	// Failures are logged and not thrown, even though the method declares IOException.
	try {
	    if (sessionTime == null) {
		fc.update(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes(),  tmp.toString().getBytes(), null, true);	    
	    }
	    else {
		fc.update(PremiumCst.PREMIUM_DB_ID, key.toString().getBytes(),  tmp.toString().getBytes(), sessionTime.intValue(), true);
	    }
	} catch (FastCacheException e) {
	    deflog.logWarn("Cannot update premium message in fastcache. Cause is a fastcache trouble: " + e);
	} catch (Exception e) {
	    deflog.logWarn("Cannot update premium message in fastcache. Cause is: " + e);
	}
    }

    /**
     * Return the number of the current part of the cached message
     * @param content PM content
     * @return number of the current part in specified PM content
     */
    public static int getCurrentPartNb(String content) {
	int indexBegin  = -1;
	int indexEnd    = -1;
	int currentPart = -1;

	if (content == null) {
	    return currentPart;
	}

	indexBegin = content.indexOf(";CURRENT_PART=");

	if (indexBegin < 0) {
	    return currentPart; //CURRENT_PART not found
	}

	indexEnd = content.indexOf(PART_DELIM);
	if  (indexEnd < 0) {
	    return currentPart; // PART_DELIM not found
	}
	
	// The value runs from the end of the marker to the first separator. For example, in
	// "NB_PARTS=3;CURRENT_PART=12[#####]..." this is "12".
	String tmpCurrentPart = content.substring(indexBegin + 14, indexEnd);
	try {
	    currentPart = Integer.parseInt(tmpCurrentPart);
	} catch (NumberFormatException e) {
	    deflog.logDebug("Invalid value for current part: " + tmpCurrentPart + ". " +  e);
	}

	return currentPart;

    }


    /**
     * Return the number of parts of the cached message
     * @param content PM content
     * @return number of the parts in specified PM content
     */
    public static int getPartsNb(String content) {
	int indexBegin = -1;
	int indexEnd   = -1;
	int partsNb    = -1;

	if (content == null) {
	    return partsNb;
	}
	    
	indexBegin = content.indexOf("NB_PARTS=");

	if (indexBegin < 0) {
	    return partsNb; //NB_PARTS not found
	}

	indexEnd = content.indexOf(";CURRENT_PART=");
	if  (indexEnd < 0) {
	    return partsNb; // CURRENT_PART not found
	}

	// 9 is the length of "NB_PARTS=". The value ends where ";CURRENT_PART=" begins.
	String tmpPartsNb = content.substring(indexBegin + 9, indexEnd);
	try {
	    partsNb = Integer.parseInt(tmpPartsNb);
	} catch (NumberFormatException e) {
	    deflog.logDebug("Invalid value for parts number: " + tmpPartsNb + ". " +  e);
	}

	return partsNb;
    }


    /** 
     * Return the message part matching requested part Number
     * @param content PM content
     * @param partNb  number of the part to be returned
     * @return part matching partNb. Parts are numbered from 1 to n.
     */
    public static String getPart(String content, int partNb) {
	int indexBegin = -1;
	int indexEnd   = -1;

	if (content == null) {
	    return null;   // malformed message
	}

	for (int i = 0; i < partNb; i++) {
	    // On the first pass indexBegin is -1, which indexOf treats as 0.
	    indexEnd = content.indexOf(PART_DELIM, indexBegin);
	    if  (indexEnd < 0) {
		deflog.logDebug("Part " + partNb + " not found");
		return null;     // message part not found
	    }

	    indexBegin = indexEnd + PART_DELIM.length();
	}

	indexEnd = content.indexOf(PART_DELIM, indexBegin);
	String tmpPart = null;

	// The last part has no trailing separator, so it runs to the end of the content.
	if  (indexEnd < 0) {
	    tmpPart = content.substring(indexBegin); 
	} else {
	    tmpPart = content.substring(indexBegin, indexEnd);
	}

	return tmpPart;
    }


    /** 
     * Return the message part matching the current part number
     * @param content PM content
     * @return current message part 
     */
    public static String getCurrentPart(String content) {
	int currentPartNb = -1;

	if (content == null) {
	    return null;     // malformed message
	}

	currentPartNb = getCurrentPartNb(content);
	if (currentPartNb == -1) {
	    return null;        // message part not found
	}
	
	return getPart(content, currentPartNb);
    }
    
}
