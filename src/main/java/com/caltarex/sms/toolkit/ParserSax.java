package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

/**
 * This class is used to parse XML document and store results in a Multimap
 * The requests will be stored in the Multimap after parsing
 *</p>
 */
public class ParserSax
extends HandlerBase implements XMLConstants{
	/**
	 * To trace parsing phase
	 */
	static public Tracer deflog = TracerManager.getTracer();

	/**
	 * Used to store tags and associated texts
	 */
	protected Multimap parseTable;

	/**
	 * Used to parse the document
	 */
	protected SAXParser parser;

	/**
	 * To store the last read tag
	 */
	protected String currentTag;

	/**
	 * To store the last read text
	 */
	protected String currentText;

	/**
	 * run() does nothing while this is null; clear() resets it.
	 */
	protected InputSource inputSource;

	public ParserSax(){
		parseTable = new Multimap();
		try{
			SAXParserFactory spf =
				SAXParserFactory.newInstance();
			// Entity features are turned off where supported. If they are not, only a debug line
			// is logged and the parser is still built.
			spf.setValidating(false);
			// external entities are not resolved
			try{
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(Exception fe){
				deflog.logDebug("ParsexSax::external entity features not supported");
			}
			// Any failure is only printed, and parser stays null.
			parser = spf.newSAXParser();
	}catch(Exception e){
		e.printStackTrace();
	}
}

public void setXMLDocument(String s){
	StringReader sr=new StringReader(s);
	inputSource=new InputSource(sr);
}

public void run(){
	if(inputSource != null){
		try{
			parser.parse(inputSource,this);
}catch(Exception e){
	e.printStackTrace();
}
}
}

public void clear(){
	parseTable.clear();
	inputSource=null;
}

/**
 * Tags are stored lower-cased, so lookups must use lower case. Returns null for a null or unknown
 * tag.
 */
public String[] get(String tag){
	if(tag == null){
		return null;
}
Object[] o=parseTable.get(tag);
if(o == null){
	return null;
}
String[] s=new String[o.length];
for(int i=0;i<o.length;i++){
	s[i]=(String) o[i];
}
return s;
}

/**
 * Quotes, backslashes, tabs, CR and LF are dropped. Each call replaces currentText, so if one
 * element's text arrives in several calls only the last chunk is kept.
 */
public void characters(char[] ch,int start,int length) {
	//remove \t \n \r \" \\
	String s="";
	for (int i=start;i<start+length;i++){
		switch(ch[i]){
			case   '\"':
			deflog.logDebug("ParsexSax::characters \\\"");
			break;
			case   '\\':
			deflog.logDebug("ParsexSax::characters \\\\");
			break;
			case   '\t':
			deflog.logDebug("ParsexSax::characters \\t");
			break;
			case   '\n':
			deflog.logDebug("ParsexSax::characters \\n");
			break;
			case   '\r':
			deflog.logDebug("ParsexSax::characters \\r");
			break;
			default:
			s+=ch[i];
		}
	}
	arrivingText(s);
}

public void arrivingText(String text){
	currentText=text;
}

public void startDocument() {}

public void endDocument() {}

public void startElement(String name,AttributeList atts ) {
	currentTag=name;
}
	 /**
	 * Stores the text associated to the last ended element in
	 * the Multimap and reset the currentTag and currentText
	 *</p>
	 */
public void endElement(String name ) {
	// Text is stored only when the end tag matches the last start tag, so elements with child
	// elements are not stored themselves.
	if(name.equals(currentTag)){
		if ((currentTag!=null)&& (currentText!=null  )){
			currentTag=currentTag.toLowerCase();
			parseTable.add(currentTag,currentText);
			deflog.logDebug("ParsexSax::endElement ["+currentTag+";"+currentText+"] stored");
			currentTag=null;
			currentText=null;
		}
		else
			deflog.logDebug("ParsexSax::endElement currentTag or text is null !!");
	}
			
}
}
