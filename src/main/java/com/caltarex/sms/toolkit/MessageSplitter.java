/*
 * Splits an outgoing SMS submit message that exceeds one message's capacity into part strings. The
 * parts are written into a caller-supplied array, and the return value is the number of parts
 * written, or 0 when no split is needed. splitTextMessage is the text entry point. For
 * concatenation methods 1 and 2 it uses header-based splitting, where each part starts with a user
 * data header carrying a random reference, the total and a sequence number. Other text is cut at
 * word boundaries, with handling for "<br>" separators, "(n/m)" prefixes under method 4 and XML
 * blocks made of <sms> elements, while binary and UCS2 hex data have their own splitters. The
 * caller's array bounds the part count: data that would need more slots is not written, and the
 * header-based splitters also mark the message as carrying a user data header.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.businessobjects.processes.SMPPClient;

import java.util.ArrayList;
import java.util.Random;

/**
 * All members are static; the only shared state is the tracer and the lazily created Random used
 * for concatenation reference numbers.
 */
public class MessageSplitter implements XMLConstants 
{
	/**
	 * Taken once at class load and used by the XML paths. The other methods fetch the tracer from
	 * TracerManager on each call and check level 7 before logging.
	 */
	public static Tracer deflog = TracerManager.getTracer();

    // maximum length of the user data in bytes.
    private final static int MAX8BITLENGTH = 140;
    // maximum length of the user data in 7 bits characters.
    private final static int MAX7BITLENGTH = 160;
	
	/**
	 * Length of the concatenation element built in splitBinaryMessage: identifier, length and
	 * three data bytes (reference, total, sequence). The UDHL byte is not included; it is
	 * prepended separately to each segment.
	 */
	private final static int CONCAT_IEL = 5;
	/**
	 * Identifier written into that element; getConcatenationHeader writes the same value for 8-bit
	 * reference concatenation.
	 */
	private final static int CONCAT_IEI = 0;
	
    /**
     * Created on first use by getRandom and then reused for every reference number.
     */
    private static Random rand = null;
	
	// splits already encoded user data (hex string) into concatenated segments.
	public static int splitBinaryMessage(SubmitMessage msg, String[] concatMsgList ) 
	{
		
		// Stays 0 when the body fits in 140 bytes, so the caller sees 0 for no split and
		// concatMsgList is left untouched.
		int nbSegments = 0;
		
		String userDataTmp = msg.getUserDataAsString(); 
		// Set to 1 when the existing UDH starts with 0x04 or 0x05. Such a UDH is repeated in every
		// part, so its length is taken from each part's room rather than counted as data.
		int ofsHeader = 0;
		int headerLen = 0;
		// this is the length in bytes of the message (each byte being represented by 2 char)
		int userDataLen = userDataTmp.length() / 2;
		
		// The byte count comes from the hex string length, so 280 hex characters or fewer return
		// 0.
		if ( userDataLen > MAX8BITLENGTH)
		{
			
			byte[] udh = msg.getUserDataHeader();
			byte[] userData = msg.getUserDataBody();

			if (udh != null)
				{
					headerLen = udh.length;
					if ( udh[0] == 0x04 )
						{
							ofsHeader = 1;
						}			
					else if ( udh[0] == 0x05 )
						{
							ofsHeader = 1;
						}
				}
			
			// get max available data
			int max = MAX8BITLENGTH;
				
			if ( ( headerLen != 0 ) && ( ofsHeader != 0 ) )
				{ max -= headerLen; }
				
			int offset = 0;
			max -= CONCAT_IEL; // IEI, IEL and IE data
			max -= 1; // UDHL
								
			// Example with no UDH: max is 140 - 5 - 1 = 134, so a 200-byte body gives
			// roundup_div(200, 134) = 2 segments of 134 and 66 bytes. Any other UDH is added to
			// the length being divided because the loop sends it only once, with the first
			// segment.
			if ( ( headerLen != 0 ) && ( ofsHeader == 0 ) )
				nbSegments = roundup_div( userDataLen + headerLen , max );
			else
				nbSegments = roundup_div( userDataLen , max );
				
			// Segments that do not fit in concatMsgList are not produced, and the rest of the body
			// is not sent.
			if ( nbSegments > concatMsgList.length )
				{ nbSegments = concatMsgList.length; }
				
			// One array is shared by all iterations. Only its sequence byte changes, and each
			// segment copies it before the next overwrite.
			byte[] concatHeader = new byte[CONCAT_IEL];
				
			if ( msg.getConcatenationMethod() == 1 )
			{
				concatHeader[0] = CONCAT_IEI;
				concatHeader[1] = 0x03;
				// Only the low 8 bits of the reference fit in this element, and the total count is
				// also cast to a byte.
				concatHeader[2] = (byte) ( msg.getMessageRefNumber() & 0xFF );
				concatHeader[3] = (byte) ( nbSegments );
				concatHeader[4] = 0x00;
			}
			
			// loop through each segment
			for ( int segment_no = 0; segment_no < nbSegments; segment_no++ )
				{
					// Room for body bytes in this segment. offset later advances by the full len,
					// and only the final segment can be shorter.
					int len = max;
					byte[] header = null; 
					
					if ( msg.getConcatenationMethod() == 1 )
						{
							concatHeader[4] = (byte) ( segment_no + 1 );

							// The bare element is used unless the UDH must travel too. That
							// happens in every segment when the UDH starts with 0x04/0x05, and
							// otherwise only in the first segment of a message whose indicator is
							// set, where that segment gives up udh.length body bytes.
							if (( ofsHeader == 0 ) && ( !msg.getUserDataHeaderIndicator() || ( segment_no != 0 ) ) )
								{
									header = concatHeader;
								}			
							else
								{
									header = new byte[udh.length + concatHeader.length];
									System.arraycopy(concatHeader,0,header,0,concatHeader.length);
									System.arraycopy(udh,0,header,concatHeader.length,udh.length);
									if ( ofsHeader == 0 )	{ len -= udh.length; }
								}
						}
					else
						{
							// Without method 1, each segment repeats the original UDH, or carries
							// no header when udh is null.
							header = udh;
						}

					// do not copy beyond the end of the user data
					int copyLen = ( userData.length - offset > len ) ? len : userData.length - offset;
							
					// Segment layout is the UDHL byte, then the header bytes, then the body; with
					// no header, only the body is copied.
					byte[] segment = new byte[ (header != null ) ? 1 + header.length + copyLen : copyLen ];

					int seg_offset = 0;
					if ( header != null )
						{
							// UDHL holds the header length as a single byte.
							segment[ seg_offset++ ] = (byte) header.length;
					        System.arraycopy(header, 0, segment, seg_offset, header.length );
							seg_offset += header.length;
                     	}

					System.arraycopy( userData, offset, segment, seg_offset, copyLen);

					// Each part is stored as a hex string, matching the form of the input.
					concatMsgList[segment_no] = Coder.bytesToHexString(segment);
					offset += len;
				}
			// Set after the loop so the per-segment choice above still sees the caller's original
			// indicator.
			if ( msg.getConcatenationMethod() == 1 )
				msg.setUserDataHeaderIndicator(true); // the segments start with the concatenation UDH
		}
		return nbSegments;
	}
	
	// msg : msg to split
	// concatMsgList : return value. there is all the splitted text messages.
	// return number of segments found. 
    public static int splitTextMessage(SubmitMessage msg, String[] concatMsgList, int maxBuffer)
    {
    	// Methods 1 and 2 take the header-based path, which ignores maxBuffer. Every other method,
    	// including 4, gets word-boundary splitting with no XML header reserve.
    	if (  msg.getConcatenationMethod() == 1 
    		|| msg.getConcatenationMethod() == 2 )
    	{
    		if (TracerManager.getTracer().isEnabled(7))
				TracerManager.getTracer().logDebug("Concatenation split required for message: " + msg.getUserDataAsString());
			return splitTextMessageForConcatenation(msg, concatMsgList);
    	}
    	else
		{
			if (TracerManager.getTracer().isEnabled(7))
				TracerManager.getTracer().logDebug("No concatenation split required for message: " + msg.getUserDataAsString());
       		return splitTextMessage( msg, concatMsgList, maxBuffer, 0);	
		}
    }

	// XMLHeaderLen : length to reserve for the header.
    public static int splitTextMessage(SubmitMessage msg, String[] concatMsgList, int maxBuffer, int XMLHeaderLen )
    {
		// XMLHeaderLen is taken from each part's capacity. maxBuffer is passed down to nextChunk
		// as the number of characters it may step back to find a word boundary.
		String userData = msg.getUserDataAsString();
		// XML
		if (userData.indexOf("<sms>") != -1)
		{
			deflog.logDebug("XML CASE for " +  userData);
			String smsArray[];
			// Each entry is the content of one <sms> element as the parser returns it; a null
			// result yields no parts.
			smsArray = splitXML(userData, "sms");
			// chaque ligne contient un <sms></sms>
			// on passe chaque ligne dans splitXMLMessage
			ArrayList al = new ArrayList();
			// The count of parts so far is passed as firstIndex, so separators follow a part's
			// overall position across all blocks.
			for (int idx=0; smsArray!=null && idx<smsArray.length; idx++)
			{
				// splitXMLMessage gives an array of string generated from a <sms></sms>. 
		 		String[] curLoop = splitXMLMessage(msg, smsArray[idx], XMLHeaderLen, al.size());
				for (int loopidx=0; loopidx < curLoop.length; loopidx++)
				{
					al.add(curLoop[loopidx]);
				}
			}
			Object[] objTmp = al.toArray();
			String[] strTmp = new String[objTmp.length];
			for (int tmpLoop = 0; tmpLoop < strTmp.length; tmpLoop ++)
			{
				strTmp[tmpLoop] = (String) objTmp[tmpLoop];
			}
			// Parts beyond concatMsgList's length are dropped, and the return value is the number
			// actually written.
			int ret = -1;
			if (strTmp.length > concatMsgList.length)
				ret = concatMsgList.length;
			else
				ret = strTmp.length;
			for (int idx=0; idx<ret; idx++)
			{
				concatMsgList[idx]=strTmp[idx];
				deflog.logDebug("sms[" + idx + "](" + strTmp[idx].length() + ") " + strTmp[idx]);
			}
			return ret;
		}
		
		// get concatenation method
		int concatMeth = msg.getConcatenationMethod();

		// a UCS2 part holds 70 characters, a 7-bit part 160 septets
		int maxLength = AlphabetTranslator.isUCS2(msg.getDCS()) ? MAX8BITLENGTH / 2 : MAX7BITLENGTH;
		// Per-part capacity after the XML reserve. The single-part check below still compares
		// against maxLength, so a message that fits one part is left unsplit even if it exceeds
		// this value.
		int MAX7BITLENGTH_CONCAT = maxLength - XMLHeaderLen;

		// room for the "(n/m)" part prefix
		if ( concatMeth == 4 )
		{
			MAX7BITLENGTH_CONCAT -= 6;
		}

		if (userData.indexOf("<br>") == -1)
		{
			// countSegments gives 1 for up to 160 GSM characters (70 UCS2 characters), otherwise a
			// ceiling over MAX7BITLENGTH_CONCAT. 200 characters with method 4 (154 per part) give 2.
			int numPart =  countSegments( userData , maxLength, MAX7BITLENGTH_CONCAT, maxBuffer );
			if (numPart == 1) 
			{
				// return 0 because no split is necessary
				return 0;
			}
			else
			{
				// addToSplit writes from slot 0 and returns the next free slot, which here equals
				// the part count.
				return addToSplit( userData, concatMsgList , 0, MAX7BITLENGTH_CONCAT, numPart, concatMeth, maxBuffer);
			}
		}
		else
		{
			// Each piece between "<br>" markers is handled alone and never shares a part with the
			// next piece; the markers themselves are not sent.
			int limite = userData.indexOf("<br>");
			int ofs = 0;
			int num = 0; 

			while(true)
			{
				String splitStr = "";
				if (limite == -1)
					splitStr = userData.substring(ofs);
				else
					splitStr = userData.substring(ofs, limite);

    			int numPart = countSegments( splitStr , maxLength, MAX7BITLENGTH_CONCAT, maxBuffer );
				if (numPart == 1) 
				{
					// A piece that fits stays whole and gets no prefix, even under method 4. An
					// empty piece between adjacent markers also takes a slot.
					concatMsgList[num] = splitStr;
					num++;
				}
				else
				{
					num = addToSplit( splitStr, concatMsgList , num, MAX7BITLENGTH_CONCAT, numPart, concatMeth, maxBuffer);
				}
				if (limite != -1)
				{
					// Skips the four characters of "<br>".
					ofs = limite + 4;
					limite = userData.indexOf("<br>", ofs);
				}
				else
				{
					break;
				}
				// Stops once every slot is used, and the rest of the text is discarded.
				if (num == concatMsgList.length)
				{
					break;
				}
			}
			return num;
		}
	}
    
    // splits one <sms> XML block into parts framed with its header, separator and footer.
    public static String[] splitXMLMessage(SubmitMessage msg, String stringToSplit, int headerLen, int firstIndex)
	{
		// These default to empty strings when the block lacks a header, separator or footer
		// element; only the first occurrence of each is used.
		String headerFirst = "";
		String headerInter = "";
		String headerLast = "";
		
		ParserSax parser = null;
		
		ArrayList al = new ArrayList();
		
		// Each part's limit is 160 minus headerLen, counted in Java characters.
		int newMax7BitLength = MAX7BITLENGTH - headerLen;
		
		parser = new ParserSax();
		
		parser.setXMLDocument(stringToSplit);
		
		parser.run();
		
		String[] headers = parser.get("header");
		String[] separators   = parser.get("separator");	
		String[] footers  = parser.get("footer");
		
		if (headers != null)
		{
			headerFirst = headers[0];
		}
		if (separators != null)
		{
			headerInter = separators[0];
		}
		if (footers != null)
		{
			headerLast = footers[0];
		}
		
		// Entities are the pieces distributed over the parts; with none, an empty array is
		// returned.
		String[] entities = parser.get("entity");
		
		if ( entities != null )
		{
			int place = 0;
			// Parts per group, read from the message attribute. The default of 1 keeps the
			// separator on every part.
			int sizeTmp = 1;
			Integer ok = null;
			if (msg!=null)
				ok = (Integer) msg.getAttribute("NxPremium.maxSmsBeforeNext");
			if (ok != null)
				sizeTmp = ok.intValue(); 
		
			// Length still to place; the loops below use it to decide when the rest fits in the
			// last part.
			int longueurTotale = 0;
			
			for (int idx=0; idx<entities.length; idx++ )
			{
				longueurTotale += entities[idx].length();
			}
		
			// First Part
			SmsPart part = new SmsPart(SmsPart.FIRST_PART);
			part.initFirstPart(headerFirst, headerInter);
			// Intermediate part
			SmsPart interPart = new SmsPart(SmsPart.INTERMEDIATE_PART);
			interPart.initIntermediatePart(headerInter);
    						
			SmsPart lastPart = new SmsPart(SmsPart.LAST_PART);
			lastPart.initLastPart(headerLast);		
		
			ArrayList arr = new ArrayList();
		
			// smallest free place between the first and the intermediate parts
			int minLength = newMax7BitLength - part.size() > newMax7BitLength - interPart.size()? newMax7BitLength - interPart.size() : newMax7BitLength - part.size();

			for (int idx=0; idx<entities.length; idx++)
			{
				// An entity longer than the compared length is cut by split into
				// minLength-character pieces that can then be placed in different parts.
				if (entities[idx].length() > (newMax7BitLength - minLength))
				{
					String[] res = split(entities[idx], minLength);					
					
					for (int idx2=0; idx2 < res.length; idx2++)
						arr.add(res[idx2]);
					
				}
				else
				{
					arr.add(entities[idx]);
				}
			}
		
			deflog.logDebug("free place on firstpart " + ( newMax7BitLength - part.size()));
			deflog.logDebug("free place on interpart " + ( newMax7BitLength - interPart.size()));
			deflog.logDebug("free place on lastpart " + (newMax7BitLength - lastPart.size()));
			deflog.logDebug("min size is " + minLength);

			// write the entities back
			Object[] objTmp = arr.toArray();
		
			// The array is rebuilt only when splitting changed the entity count.
			if (objTmp.length != entities.length)
			{
				deflog.logDebug("Entities redistributed because some parts were too long");
				entities = new String[objTmp.length];

				for (int idxTmp=0; idxTmp < entities.length; idxTmp++)
    			{
					entities[idxTmp] = (String) objTmp[idxTmp];
					deflog.logDebug("entity["+idxTmp+"]" + "("+entities[idxTmp].length()+") "+entities[idxTmp]);
				}
			}
   			boolean tmp = true;
			// Separators stay only on parts whose overall index, counting earlier blocks through
			// firstIndex, is sizeTmp - 1 modulo sizeTmp. Example with sizeTmp 3 and firstIndex 0:
			// the first part (index 0) and the first intermediate part (index 1) drop it, and the
			// part at index 2 keeps it.
			if (sizeTmp != 1)
            {
            	if ((firstIndex % sizeTmp) != (sizeTmp - 1))
            	{
            		part.removeSeparator();
                }
			}
   			if (((firstIndex + 1) % sizeTmp) != (sizeTmp - 1))
   			{
            	interPart.removeSeparator();
            }
			
            /***** Fill the first part ****/
            tmp = true;
            // Greedily fills the first part while each entity fits within newMax7BitLength; the
            // first entity that does not fit moves on to the next stage.
            while (tmp)
            {
            	if (place >= entities.length)
               	{
					tmp = false;
                   	break;
                }
                if ((part.size() + entities[place].length()) <= newMax7BitLength)
                {
                	deflog.logDebug("Store in the first part:" + entities[place]);
                  	part.addData(entities[place]);
                   	longueurTotale -= entities[place].length();
					if (place == (entities.length - 1))
                     {
                    	tmp = false;
                  	}
                    place ++;
              	}
               	else
                {
					tmp = false;
				}
        	}
			
            al.add(part.toString());
    		
			// Intermediate parts are needed only when the remaining length exceeds the free room
			// of the last part.
			if ((longueurTotale) > (newMax7BitLength - lastPart.size()))
            {
            	tmp = true;
            }
           else
           {
           		tmp = false;
           }
							
         	while (tmp)
    		{
    			if (place >= entities.length)
    			{
    				tmp = false;
    				break;
    			}
    			// Stops filling intermediate parts once the remainder fits the last part and the
    			// current entity would fill or overflow the open intermediate part. That part is
    			// emitted, and the rest goes to the last part.
    			if ((longueurTotale <= (newMax7BitLength - lastPart.size())) && (entities[place].length() >= (newMax7BitLength - interPart.size() )))
    			{
					deflog.logDebug("Go to the last part because it can contains the end");
					tmp = false;
           			al.add(interPart.toString());
           			break;
           		}
           					
				/*** classical case ****/
				if ( (entities[place].length() + interPart.size()) <= newMax7BitLength)
               	{
   					deflog.logDebug("There is free place on the intermediate part for:" + entities[place]);
					interPart.addData(entities[place]);
                   	longueurTotale -= entities[place].length();
                   	if (place == entities.length - 1)   //  last
					{
						al.add(interPart.toString());
                   		tmp = false;
                   	}
                   	place ++;
              	}
               	else
              	{
					// When an entity does not fit, the open part is emitted and a new one begins.
					// place is not advanced, so the same entity is retried in the new part.
					deflog.logDebug("There is no place on that intermediate part for:" + entities[place]);
            		deflog.logDebug("Will create another intermediate part.");
          			
					al.add(interPart.toString());
          			
            		interPart.reset();
          			if (sizeTmp != 1)
            		{
						// The new part's overall index is al.size() + firstIndex.
						// initIntermediatePart adds the separator again only when that index ends
						// a group of sizeTmp.
						if (((al.size() + firstIndex ) % sizeTmp) != (sizeTmp - 1))
                  		{
                    		continue;
                    	}
            		}
          			interPart.initIntermediatePart(headerInter);
                	continue;
            	}
			}
			/**** a single part holding everything gets the footer directly ****/
			if ( (al.size() == 1) && (place == entities.length))
           	{
            	part.initFirstPart(headerFirst, headerLast);
				al.set(0, part.toString());
			}
          	else
           	{			
				boolean tmpLast = true;
				// All remaining entities, possibly none, go into the last part with no length
				// check, and then the last part is added.
				while (tmpLast)
          		{
                	if (place >= entities.length)
                   	{
                   		tmpLast = false;
                      	break; 
                   	}
               		lastPart.addData(entities[place]);
                  	longueurTotale -= entities[place].length();
                    place ++;
           		}
               	al.add(lastPart.toString());  
           	}
		}
		
		
		Object[] objTmp = al.toArray();
		String[] strTmp = new String[objTmp.length];
		for (int idx=0; idx < strTmp.length; idx++)
		{
			strTmp[idx] = (String) objTmp[idx];
		}
		
		return strTmp;
	}
	
	/**
	 * Cuts inZeString into consecutive pieces of longueur characters, with the last piece holding
	 * the remainder. For example, "abcdefg" with 3 gives "abc", "def", "g", and an empty string
	 * gives an empty array.
	 */
	private static String[] split(String inZeString, int longueur)
	{
		ArrayList arr = new ArrayList();
		for (int idx=0; idx < inZeString.length(); idx += longueur)
		{
			if (idx < inZeString.length() - longueur)
				arr.add(inZeString.substring(idx, idx+longueur));	
			else
				arr.add(inZeString.substring(idx));
		}
		Object[] objTmp = arr.toArray();
		String[] strTmp = new String[objTmp.length];
		for (int idx=0; idx < strTmp.length; idx++)
		{
			strTmp[idx] = (String) objTmp[idx];
		}
		return strTmp;
	}
	
	// XML related private methods
	
	private static String[] splitXML(String inputXML, String towhat)
	{
		// Runs the parser for elements named towhat and returns what it collected for them; the
		// caller treats null as no blocks.
		ParserSaxImpl parse = new ParserSaxImpl();
		parse.setXMLDocument(inputXML);
		
		parse.run(towhat);
		return parse.get(towhat);
		
	}
	
    /// private methods
    
	/*
	* return the last buffer reached
	*/
	private static int addToSplit(String m, String[] concatMsgList, int buffer, int maxLen, int split, int concatMeth, int size)
    {
        // Fills concatMsgList from slot buffer with chunks of m cut by nextChunk, and returns the
        // next free slot. The loop ends when the array is full or nextChunk makes no progress at
        // the end of m.
        int ofsStartTmp = 0, ofsStopTmp=0, seg_no = 0;
		
		// split is the total shown in method 4 prefixes. It comes from countSegments' estimate
		// capped to the free slots, not from the chunks actually cut below.
		int spaceToUse = concatMsgList.length - buffer;
        if (split > spaceToUse) 
        	split = spaceToUse;
                        
        while ( true )
        {
				ofsStopTmp = nextChunk( m, ofsStartTmp, maxLen, size );
			
                if (buffer == concatMsgList.length) 
                	break;
				
                if (ofsStartTmp >= ofsStopTmp) 
                	break;
                
                if ( concatMeth == 4)
  			{
					concatMsgList[buffer] = getPartPrefix( (seg_no + 1), split) + m.substring( ofsStartTmp, ofsStopTmp);
			}
			else
				concatMsgList[buffer] = m.substring( ofsStartTmp, ofsStopTmp);
			ofsStartTmp = ofsStopTmp;
			buffer++;
                seg_no++;
        }
        return buffer;
    }
    
    /**
     * Returns 1 when m fits in one part of size (70 UCS2 characters or 160 GSM septets); otherwise
     * it returns the ceiling of its length over maxLen. For example, 170 septets with maxLen 160
     * give 2.
     */
    private static int countSegments( String m, int size, int maxLen,int maxSize )
    {
        // UCS2 parts (size 70) count characters, 7-bit parts GSM septets
        int length = size == MAX8BITLENGTH / 2 ? m.length() : AlphabetTranslator.getGsmCharLength(m);
        if ( length <= size ) 
        	return 1;
        else
                return roundup_div( length , maxLen ); 
    }
 
    /**
     * Returns the end index of the chunk starting at ofs. That is the rest of m when it fits;
     * otherwise ofs + maxLen if the character there is a non-letter, or just after the nearest
     * non-letter found stepping back up to maxSize characters, or else a hard cut at ofs + maxLen.
     * Example: "hello world" from 0 with maxLen 8 and maxSize of at least 3 finds 'r' at 8, steps
     * back to the space at 5 and returns 6, giving "hello ".
     */
    private static int nextChunk( String m, int ofs, int maxLen,int maxSize )
    {
        int maxLimit,nextstop = 0;
        maxLimit = ofs+maxLen;
 
        
		// Uses >= so that a chunk reaching exactly the end of m returns m.length() without reading
		// past it.
		if ( maxLimit >= m.length()) return m.length();
        nextstop = maxLimit;        

        if (isWordBoundary(m.charAt(nextstop) ))
            return maxLimit;

        // step back at most maxSize characters to cut on a word boundary
        while ( maxSize > 0 )
        {
            nextstop--;
            maxSize--;
            if (isWordBoundary(m.charAt(nextstop) ))
                return (nextstop + 1);
        }
        return (ofs+maxLen);
    }
    
    /**
     * The prefix is always 6 characters when total_segments is at most 99. It is "(3/5)\n" below
     * 10 parts, "(3/12)" for early parts of 10 or more, and "12/12)" once seg_no reaches 10, where
     * the opening bracket is dropped to keep the length.
     */
    private static String getPartPrefix( int seg_no, int total_segments )
    {
        if (total_segments < 10)
            return "(" + seg_no + "/" + total_segments + ")\n";
        else
           	if (seg_no < 10)
            	return "(" + seg_no + "/" + total_segments + ")";
           	else
                return "" + seg_no + "/" + total_segments + ")";
    }
    
    /**
     * Any non-letter counts as a boundary, including digits, punctuation and spaces.
     */
    private static boolean isWordBoundary(char c)
    {
		if (Character.isLetter(c)) return false;
		return true;
    }
    
    /**
     * Integer ceiling of a / b for positive values: 200 / 134 gives q = 1, and since 134 != 200
     * the result is 2. A b of 0 throws ArithmeticException.
     */
    private static int roundup_div(int a, int b)
    {
        int q = a/b;
        return ((q * b != a) ? (q + 1) : q);
    }
	
	/**
	 * Maps 0-9 to the character codes of '0'-'9' and 10-15 to 'A'-'F', returned as an int.
	 */
	private static int numtext(int i)
	{
		return ( ( i > 9 ) ? ( i + ( 'A' - 10 ) ) : ( i + '0' ) );
	}
	
	
	/**
	 * Reverses numtext for '0'-'9' and uppercase 'A'-'F': 'A' - '0' is 17, and 17 - 7 gives 10.
	 */
	private static int hexchar(char c)
	{
		char x = (char) ( c - '0' );
		return ( ( x > 9 ) ? ( x - 7 ) : x );
	}

	//// 8 bit methods

	public static int splitUCS2Message(SubmitMessage msg, String[] concatMsgList) 
	{
		// Reserves no header length.
		return splitUCS2Message(msg, concatMsgList, 0);
	}
	
	/**
	 * Splits a UCS2 message given as a hex string into parts of 140 bytes when no concatenation is used.
	 * @param msg
	 * @param concatMsgList
	 * @param headerLen
	 * @return
	 */
	public static int splitUCS2Message(SubmitMessage msg, String[] concatMsgList, int headerLen) 
	{
		// Methods 1 and 2 go to header-based splitting, which ignores headerLen.
		if ((msg.getConcatenationMethod()==1)
			|| (msg.getConcatenationMethod()==2))
		{
			return splitUCS2TextMessageForConcatenation(msg, concatMsgList);
		}
		int num = 0;
		String userData = msg.getUserDataAsString();
		// Four hex characters make one UCS2 character.
		int length =  userData.length() / 4;
		if (length < (MAX8BITLENGTH/2 - headerLen) ) // 2 because we are in UCS2, 2 byte per character
			return 0;
		// A message of exactly 70 - headerLen characters passes the check above and comes back as
		// a single part.
		int hexLength = userData.length();
		// 280 hex chars = 140 bytes
		for (int idx=0; idx < concatMsgList.length; idx++)
		{
			num++;
			// Example: 300 hex characters give slices 0-280 and 280-300 and return 2, while
			// exactly 560 gives two full slices because the test uses >. If the array fills first,
			// the remainder is dropped.
			if (hexLength > (idx + 1) * 280)
			{
				concatMsgList[idx] = userData.substring(idx * 280, (idx+1) * 280);
			}
			else
			{
				concatMsgList[idx] = userData.substring(idx * 280);
				break;
			}
		}
		return num;
	}
	
	public static int splitTextMessageForConcatenation(SubmitMessage msg, String[] concatMsgList)
	{
		// Dispatches on the DCS: UCS2 goes to the UCS2 splitter, and everything else to the septet
		// packer with GSM conversion.
		String userData = msg.getUserDataAsString();
		if (userData == null)
			return 0;
		if (AlphabetTranslator.isUCS2(msg.getDCS()))
		{
			// Max 70 characters for UCS2 with no concatenation
			if (userData.length() <= 70)
				return 0;
			if (TracerManager.getTracer().isEnabled(7))
				TracerManager.getTracer().logDebug("Splitting UCS2 message for concatenation: " + msg.getUserDataAsString());
			return splitUCS2TextMessageForConcatenation(msg, concatMsgList);
		}
		else
		{
			// Max 160 septets; extension characters take two
			if (userData.length() <= MAX7BITLENGTH && AlphabetTranslator.getGsmCharLength(userData) <= MAX7BITLENGTH)
				return 0;
			if (TracerManager.getTracer().isEnabled(7))
				TracerManager.getTracer().logDebug("Splitting ASCII message for concatenation: " + msg.getUserDataAsString());
			return splitASCIITextMessageForConcatenation(msg, concatMsgList, false);
		}
	}
	
	public static int splitUCS2TextMessageForConcatenation(SubmitMessage msg, String[] concatMsgList)
	{
		if (TracerManager.getTracer().isEnabled(7))
			TracerManager.getTracer().logDebug( "Splitting UCS2 text message " + msg.getUserDataAsString() + " with DCS: " + msg.getDCS());
		// Type 1 data is text and is re-encoded as UCS2 bytes in hex, while other types are taken
		// as hex already. If the encoding fails, a warning is logged and the text is used as is.
		String userData = msg.getUserDataAsString();
		if (msg.getType() == 1) {
			try {
				userData = Coder.bytesToHexString(userData.getBytes("ISO-10646-UCS-2"));
				if (TracerManager.getTracer().isEnabled(7))
					TracerManager.getTracer().logDebug( "UCS2 message decoded as bytes is: " + userData);
			} catch(Exception e) {
				TracerManager.getTracer().logWarn("Cannot split UCS2 message: " + userData + ". Error is: " + e);
			}
		}
		int length =  userData.length() / 4; // 4 chars for one UCS2 character
		int num = 0;
		// Max 70 characters for UCS2 with no concatenation
		if (length <= 70)
			return 0;
		
		// Only methods 1 and 2 get a part count; any other method leaves num at 0 and returns 0.
		// Example with method 1: 71 characters over 67 per part give 2 parts of 67 and 4
		// characters.
		if (msg.getConcatenationMethod()==1)
			num = roundup_div(length, getUCS2CharsInPart(msg));
		else if (msg.getConcatenationMethod()==2)
			num = roundup_div(length, getUCS2CharsInPart(msg));

		if (TracerManager.getTracer().isEnabled(7))
			TracerManager.getTracer().logDebug("Sms: " + msg.getUserDataAsString() + " will be segmented into: " + num + " parts");
		
		if (num == 0)
			return 0; // Do nothing, try and send as plain text
		if (num > concatMsgList.length)
			num = concatMsgList.length;
		
		// One random reference serves all parts; only the sequence byte is rewritten for each
		// part.
		byte[] udhData = getConcatenationHeader(msg, num);
		String userDataTmp = null;
		// Fill the user data
		int currPos = 0; // in number of chars
		int nbUCS2chars = getUCS2CharsInPart(msg);
		// Marks the message as carrying a UDH before the parts are built. The header already
		// begins with its UDHL byte, so it is hex-encoded and prepended directly.
		msg.setUserDataHeaderIndicator(true);
		msg.setUserDataHeader(udhData);
		for (int idx = 0; idx < num; idx++)
		{
			setSegmentSeqNum(udhData, msg, idx+1);
			userDataTmp = Coder.bytesToHexString(udhData);
			
			// Takes a full slice of nbUCS2chars characters while one remains; otherwise the
			// remainder ends the loop. A length that is an exact multiple ends through the loop
			// bound instead.
			if (currPos + (4*nbUCS2chars) <= 4*length)
			{
				concatMsgList[idx] = userDataTmp + userData.substring(currPos, currPos + (nbUCS2chars*4));
				currPos += (4*nbUCS2chars);
				if (TracerManager.getTracer().isEnabled(7))
					TracerManager.getTracer().logDebug("UCS2 message part[" + idx + "] is: " + concatMsgList[idx] );
			}
			else
			{
				concatMsgList[idx] = userDataTmp + userData.substring(currPos);
				if (TracerManager.getTracer().isEnabled(7))
					TracerManager.getTracer().logDebug("UCS2 message part[" + idx + "] is: " + concatMsgList[idx] );
				break;
			}
		}
		return num;
	}
	
	/**
	 * Characters per part after the header: (140 - 6) / 2 = 67 for method 1, (140 - 7) / 2 = 66
	 * for method 2, and 70 otherwise.
	 */
	private static int getUCS2CharsInPart(SubmitMessage msg)
	{
		if (msg.getConcatenationMethod()==1)
			return (MAX8BITLENGTH - 5 - 1) / 2; // UDHL uses 1 byte, followed by 5 for the 8 bits reference header
		else if (msg.getConcatenationMethod()==2)
			return (MAX8BITLENGTH - 6 - 1) / 2; // UDHL uses 1 byte, followed by 6 for the 16 bits reference header
		else
			return MAX8BITLENGTH / 2;
	}	
	
	public static int splitASCIITextMessageForConcatenation(SubmitMessage msg, String[] strArray, boolean useDefaultEncoding)
	{
		// Type 0 data is hex-decoded to bytes. Other data is encoded with
		// SMPPClient.DEFAULT_ENCODING when useDefaultEncoding is set, falling back to the platform
		// default on failure, or is converted by AlphabetTranslator.string2gsm7bit.
		String str = msg.getUserDataAsString();
        byte[] mbArr = null;
        if (msg.getType() == 0)
        	mbArr = Coder.hexStringToBytes(str);
        else
			if (useDefaultEncoding)
			{
				try { mbArr = str.getBytes(SMPPClient.DEFAULT_ENCODING); } 
				catch (Exception ex)
				{
					if (TracerManager.getTracer().isEnabled(7))
						TracerManager.getTracer().logDebug("Cannot retrieve message content using default encoding: " + SMPPClient.DEFAULT_ENCODING);
					mbArr = str.getBytes();
				}
			}
			else
				mbArr = AlphabetTranslator.string2gsm7bit(str);
        int mbLen = mbArr.length;
		// 140 * 8 / 7 = 160 entries fit one unsplit message, so 160 or fewer return 0.
		if (mbLen <= MAX8BITLENGTH*8/7)
			return 0;
		
		int nbSeptetsInHeader;
		if (msg.getConcatenationMethod() == 2)
			nbSeptetsInHeader = 7; // UDHL (1) + UDH (6) = 7 bytes
		else
			nbSeptetsInHeader = 6; // UDHL (1) + UDH (5) = 6 bytes

		// Example with method 1: 161 entries give 2 segments, since 1 * 153 < 161 <= 2 * 153.
		int nbSegments = getNbSegments(mbLen, nbSeptetsInHeader);
		// Data beyond the last slot of strArray is dropped.
		if (nbSegments > strArray.length)
			nbSegments = strArray.length;
		byte[] header = getConcatenationHeader(msg, nbSegments);
		int nbBytesCopied = 0;
		int segmentSeqNum = 0;
		
		// Bits the header leaves in a partial septet: 48 % 7 = 6 for the 6-byte header and 56 % 7
		// = 0 for the 7-byte one.
		int headerSeptetsInSeptets = (header.length * 8) % 7;
		int maxBodyOctets = MAX8BITLENGTH - header.length;
		int maxBodySeptets = (maxBodyOctets * 8) / 7;
		if ((headerSeptetsInSeptets != 1) && (headerSeptetsInSeptets != 2))
			maxBodySeptets--;
		// Body size of a full part: 134 * 8 / 7 = 153 septets for method 1 and 133 * 8 / 7 = 152
		// for method 2, matching what getNbSegments assumes.
		int availableSeptets = (maxBodyOctets * 8) / 7;
		msg.setUserDataHeaderIndicator(true);
		// The message's header indicator and header are set before any part is built.
		msg.setUserDataHeader(header);
		// Emits full parts while a whole availableSeptets block remains and a slot is free. Each
		// part is packed to exactly 140 octets, except with useDefaultEncoding, which appends the
		// raw bytes unpacked.
		while ((nbBytesCopied + availableSeptets <= mbArr.length) && (segmentSeqNum < strArray.length))
		{
			byte[] partData = new byte[availableSeptets];
			setSegmentSeqNum(header, msg, segmentSeqNum+1);
			for (int idx=0; idx<availableSeptets; idx++)
				partData[idx] = mbArr[idx + nbBytesCopied];
			byte[] finalBodyData;
			if (useDefaultEncoding)
				finalBodyData = concatUDH(header, partData);
			else
				finalBodyData = concatUDHAndCompressBody(header, partData, MAX8BITLENGTH);
			nbBytesCopied += availableSeptets;
			strArray[segmentSeqNum] = Coder.bytesToHexString(finalBodyData);
			segmentSeqNum++;
		}
		// An exact multiple of full segments produces no extra empty part, and a full strArray takes no
		// more.
		if (nbBytesCopied == mbArr.length || segmentSeqNum == strArray.length)
			return segmentSeqNum;
		
		// filling last
		byte[] partData = new byte[mbArr.length - nbBytesCopied];
		setSegmentSeqNum(header, msg, segmentSeqNum+1);
		for (int idx=0; idx<mbArr.length - nbBytesCopied; idx++)
			partData[idx] = mbArr[idx + nbBytesCopied];
		byte[] finalBodyData;
		// Trace for 161 entries with method 1: 153 go in the first part, and the 8 left need 56
		// bits, so lastBodyOctets starts at 7. Because the division rounds down, the difference
		// tested below is never positive, so one octet is added and the part is 6 + 8 = 14 octets.
		int lastBodyOctets = (partData.length * 7) / 8;
		int nbEndOfByteSeptets = 7 - (headerSeptetsInSeptets);
		
		if ((lastBodyOctets*8 - (partData.length * 7)) < nbEndOfByteSeptets) // rest of last octet could not hold the last septets.
		{
			lastBodyOctets++;
		}
		int totalLength = header.length + lastBodyOctets;
		if (useDefaultEncoding)
			finalBodyData = concatUDH(header, partData);
		else
			finalBodyData = concatUDHAndCompressBody(header, partData, totalLength);
		
		strArray[segmentSeqNum] = Coder.bytesToHexString(finalBodyData);
		segmentSeqNum++;
		return segmentSeqNum;
	}

	/**
	 * Copies the header bytes and then the body bytes with no packing; the header already starts
	 * with its UDHL.
	 */
	private static byte[] concatUDH(byte[] header, byte[] bodyData)
	{
		// first octet contains UDHL
		byte[] userData = new byte[header.length + bodyData.length];
		for (int idx=0; idx < header.length; idx++)
			userData[idx] = header[idx];
		for (int idx=0; idx < bodyData.length; idx++)
			userData[idx +header.length] = bodyData[idx];
		return userData;
	}

	// copies the header and packs the 7 bits body characters after it
	static private byte[] concatUDHAndCompressBody(byte[] header, byte[] partData, int totalLength)
	{
		// totalLength fixes the output size, and bytes the packing loop does not reach stay 0.
		byte[] data = new byte[totalLength];
		for(int i=0;i<header.length;i++)
		{
			data[i]=header[i];
		}
		
		// Bits of the current septet already written. A 6-byte header leaves 6, so the first
		// septet is shifted left by 1 to start on a septet boundary of the whole user data, with
		// bit 0 left as a zero fill bit.
		int currPos = (header.length * 8) % 7;
		int cnt = 0;
		// A 7-byte header (56 bits) needs no fill, so the first octet holds septet 0 and the low
		// bit of septet 1.
		if (currPos == 0)
		{
			data[header.length]=(byte) (partData[0] & 0x7F);
			data[header.length]|=(byte) ((partData[1] & 0x7F) << 7);
			cnt++;
		}
		else
		{
			data[header.length]=(byte)(partData[0] << (7-currPos));
		}
		if (currPos == 6) // done 6 positions
		{
			currPos = 0; 
			cnt++;
		}
		else
			currPos++;
		
		// Each later octet takes the unwritten bits of septet idx-1+cnt, shifted right by currPos,
		// plus the low bits of the next septet, shifted left by 7 - currPos. currPos cycles
		// through 0-6, so after each seven octets cnt advances and eight septets fill seven
		// octets.
		for (int idx=1; (idx < partData.length) && (idx-1+cnt < partData.length); idx++)
		{
			data[header.length + idx] = (byte) ((partData[idx-1+cnt] & 0x7F) >> currPos);
			// Stops when no next septet exists, since the last septet's remaining bits are already
			// in place.
			if (idx+cnt >= partData.length)
				break;
			data[header.length + idx] |= (byte) ((partData[idx+cnt] & 0x7F) << (7-currPos));
			if (currPos < 6)
				currPos = currPos + 1;
			else
			{
				currPos = 0;
				cnt++;
			}
		}
		return data;
	}

	private static void setSegmentSeqNum(byte[] header, SubmitMessage msg, int ref_no)
	{
		// Writes the sequence number, truncated to 8 bits, into the last header byte: index 6 of
		// the 7-byte header for method 2, or index 5 of the 6-byte header otherwise.
		if (msg.getConcatenationMethod() == 2)
		{
			header[6] = (byte) ref_no;
		}
		else
		{
			header[5] = (byte) ref_no;
		}
	}
	
	private static byte[] getConcatenationHeader(SubmitMessage msg, int nbSegs)
	{
		// Builds the full UDH, including its leading UDHL byte, a random reference and nbSegs cast
		// to one byte. The sequence byte is left 0 for setSegmentSeqNum to fill.
		byte[] header = null;
		if (msg.getConcatenationMethod() == 2)
		{
			// nextInt(0xFFFE) + 1 gives 1 to 65534, stored high byte first and then low byte.
			short ref_no = (short) (getRandom().nextInt(0xFFFF - 1) + 1);
			header = new byte[7];
			header[0] = (byte) 0x06; // UDHL : length of the rest of the header
			header[1] = (byte) 0x08; // IEI for 16 bits reference concatenation
			header[2] = (byte) 0x04; // IEL
			header[3] = (byte) (ref_no >> 8);
			header[4] = (byte) (ref_no & 0xFF);
			header[5] = (byte) nbSegs;
			header[6] = (byte) 0; // will be set by calling method
		}
		else
		{
			short ref_no = (short) (getRandom().nextInt(0xFF - 1) + 1);
			header = new byte[6];
			header[0] = (byte) 0x05; // UDHL : length of the rest of the header
			header[1] = (byte) 0x00; // IEI for 8 bits reference concatenation
			header[2] = (byte) 0x03; // IEL
			header[3] = (byte) (ref_no & 0xFF); // ref_no has range 1-254
			header[4] = (byte) nbSegs;
			header[5] = (byte) 0; // will be set by calling method
		}
		return header;
	}
	
	private static byte[] compress7bit(byte[] data)
	{
		byte[] returnData = new byte[data.length];
		int cursorPos = 1, nbByte = 0;
		returnData[0] = (byte) (data[0] << 1);
		for (int idx=1; idx + nbByte < data.length; idx++)
		{
			returnData[idx - 1] |= (byte) (((data[idx + nbByte ]& (byte) 0x7F) >> (7-cursorPos)));
			if (cursorPos < 7)
				cursorPos++;
			else
			{
				cursorPos = 1;
				nbByte ++;
			}
			returnData[idx] = (byte) (data[idx + nbByte] << cursorPos);
		}
		return returnData;
	}

	/**
	 * Creates the single Random on the first call; later calls reuse it.
	 */
	private static Random getRandom()
	{
		if (rand == null)
			rand = new Random();
		return rand;
	}
	
	/**
	 * 
	 * @param octets
	 * @param septetsInHeader: number of septets for UDHL + IEI + IEL + IEI values.
	 * @return
	 */
	private static int getNbSegments(int octets, int septetsInHeader)
	{
		// Starts from an estimate of 1120 bits (140 octets) per part, then adds parts until nbSegs
		// * (160 - septetsInHeader - 1) covers octets. Example: 306 with 6 header septets starts
		// at 1 and ends at 2, since 2 * 153 = 306.
		int nbSegs = (octets * 7) / 1120;
		while ((nbSegs * (MAX7BITLENGTH - septetsInHeader - 1)) < octets)
			nbSegs ++;
		return nbSegs;
	}
	
	
	/**
	 * Self-test driver: each check prints its outcome, and most failures return early. -loginfo as
	 * the first argument also prints the parts found.
	 */
	public static void main(String[] args) throws Exception
	{
		boolean loginfo = (args.length > 0) && ("-loginfo".equals(args[0]));
		SubmitMessage msg = new SMSSubmit();
		
		String testShort = "\ufffdBCDEFGHIJK";
        String fullstr_160 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890 \u00e0\u00e9\u00e8 abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890 \u00e0\u00e9\u00e8 abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUV";
		String[] outRes = new String[5];
		
		String str2 = fullstr_160 + "\u00e9";

		// Expected hex for the two-part checks. The comparisons below skip hex characters 6 and 7,
		// which hold the random reference byte.
		String[] expected8bits = new String[2];
		expected8bits[0] = "05000357020182C221B1683C2293CA25B3E97C42A3D229B56ABD62B35A504C36A3D56C375C0E06FA1708A0B0784C2E9BCFE8B47ACD6EBBDFF0B87C4EAFDBEFF8BC1E14140E8945E31199542E994DE7131A954EA955EB159BD58262B219AD66BBE17230D0BF400085C56372D97C46A7D56B76DBFD86C7E5737ADD7EC7E7F5A0A070482C1A8FC8A472C96C3A9F";
		expected8bits[1] = "050003570202A051E9945AB51600"; 
		
		String ucs_70chars = "7500750175027503750475057506750775087509751075117512751375147515751675177518751975207521752275237524752575267527752875297530753175327533753475357536753775387539754075417542754375447545754675477548754975507551755275537554755575567557755875597560756175627563756475657566756775687569";
		String[] expectedUCS2 = new String[2];
		expectedUCS2[0] = "050003BE02017500750175027503750475057506750775087509751075117512751375147515751675177518751975207521752275237524752575267527752875297530753175327533753475357536753775387539754075417542754375447545754675477548754975507551755275537554755575567557755875597560756175627563756475657566";
		expectedUCS2[1] = "050003BE02027567756875691170";

		msg.setType(1);
		msg.setUserData(testShort);
		if (splitTextMessageForConcatenation(msg, outRes) != 0)
		{
			System.out.println("Simple split test failed");
			return;
		}
		System.out.println("Simple split test OK");

		msg.setType(1);
		msg.setUserData(fullstr_160);
		// 160 characters must still fit one message.
		if (splitTextMessageForConcatenation(msg, outRes) != 0)
		{
			System.out.println("Simple split test 160 characteres failed");
			return;
		}
		System.out.println("Simple split test 160 characteres OK");

		msg.setType(1);
		// 161 characters give 153 in the first part and 8 in the second.
		msg.setUserData(fullstr_160 + "\u00e9");
		int numParts = splitTextMessageForConcatenation(msg, outRes);
		if (numParts != 2)
		{
			System.out.println("Split test 2 parts failed");
			for (int idx = 0; idx < numParts; idx++)
				System.out.println("FOUND PART: " + idx + ": " + outRes[idx]);
			return;
		}
		System.out.println("Split test 2 parts OK. ");
		if (loginfo)
			System.out.println("\n\tFound first part: " + outRes[0] + "\n\tFound 2nd part: " + outRes[1]);

		msg.setType(1);
		// Dropping 14 of 320 characters leaves 306, exactly two full 153-entry parts. This
		// exercises the return that produces no extra empty part.
		String str320 = (fullstr_160 + fullstr_160).substring(14);
		msg.setUserData(str320);
		int numPartsExact = splitTextMessageForConcatenation(msg, outRes);
		if (numPartsExact != 2)
		{
			System.out.println("Split test 2 parts exactly failed");
			for (int idx = 0; idx < numPartsExact; idx++)
				System.out.println("PART: " + idx + " is: " + outRes[idx]);
			return;
		}
		System.out.println("Split test 2 parts exactly OK. ");
		if (loginfo)
			System.out.println("\n\tFound first part: " + outRes[0] + "\n\tFound 2nd part: " + outRes[1]);

		msg.setType(1);
		// One more character forces a third part.
		msg.setUserData(str320 + "\u00e9");
		if (splitTextMessageForConcatenation(msg, outRes) != 3)
		{
			System.out.println("Split test 3 parts failed");
			return;
		}
		System.out.println("Split test 3 parts OK. ");
		if (loginfo)
			System.out.println("\n\tFound first part: " + outRes[0] + "\n\tFound 2nd part: " + outRes[1]
					+ "\n\tFound 3rd part: " + outRes[2]);

		msg.setType(1);
		msg.setDCS((short) 0);
		msg.setUserData(str2);
		// Method 1 gives the 6-byte header whose layout is checked against expected8bits.
		msg.setConcatenationMethod(1);
		if (splitTextMessageForConcatenation(msg, outRes) != 2)
            System.out.println("Split text 2 parts with 8-bit concatenation failed");
        else
        {
            if (!outRes[0].substring(0, 6).equals(expected8bits[0].substring(0, 6)) 
               ||  !outRes[0].substring(8).equals(expected8bits[0].substring(8)) 
               ||  !outRes[1].substring(0, 6).equals(expected8bits[1].substring(0,6)) 
               ||  !outRes[1].substring(8).equals(expected8bits[1].substring(8))) {
                System.out.println("Split 8-bit text 2 parts FAILED: \n\fFound first part: \n"+ outRes[0] + " expected: \n"+ expected8bits[0] + "\n\tFound 2nd part: \n" + outRes[1] + " expected: \n" + expected8bits[1]);
                return;
            }
            System.out.println("Split 8-bit text 2 parts OK. ");
            if (loginfo) {
                System.out.println("\n\tFound first part: " + outRes[0]
                               + "\n\tFound 2nd part: " + outRes[1]);
            }
        }

		msg.setType(0);
		msg.setDCS((short) 8);
		msg.setUserData(ucs_70chars);
		msg.setConcatenationMethod(1);
		// Exactly 70 UCS2 characters stay unsplit.
		if (splitUCS2TextMessageForConcatenation(msg, outRes) != 0)
		{
			System.out.println("Split UCS2 zero part failed");
			return;
		}
		System.out.println("Split UCS2 zero part OK");

		msg.setType(0);
		msg.setDCS((short) 8);
		// Four more hex digits make 71 characters: 67 in the first part and 4 in the second.
		msg.setUserData(ucs_70chars + "1170");
		msg.setConcatenationMethod(1);
		if (splitUCS2TextMessageForConcatenation(msg, outRes) != 2)
		{
			System.out.println("Split 8-bit UCS2 2 part failed");
			return;
		}
		if (outRes[0].substring(0, 6).equals(expectedUCS2[0].substring(0, 6))
				&& outRes[0].substring(8).equals(expectedUCS2[0].substring(8))
				&& outRes[1].substring(0, 6).equals(expectedUCS2[1].substring(0, 6))
				&& outRes[1].substring(8).equals(expectedUCS2[1].substring(8)))
		{
			System.out.println("Split 8-bit UCS2 2 part OK. ");
			if (loginfo)
				System.out.println("\n\tFound first part: " + outRes[0] + "\n\tFound 2nd part: " + outRes[1]);
			// Returns on success, so the failure message below prints only on a mismatch.
			return;
		}
		System.out.println("Split 8-bit UCS2 2 parts FAILED: \n\fFound first part: \n" + outRes[0] + " expected: \n"
				+ expectedUCS2[0] + "\n\tFound 2nd part: \n" + outRes[1] + " expected: \n" + expectedUCS2[1]);
	}

        
}
