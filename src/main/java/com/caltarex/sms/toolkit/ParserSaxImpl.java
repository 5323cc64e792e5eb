package com.caltarex.sms.toolkit;

import org.xml.sax.AttributeList;

public class ParserSaxImpl
extends ParserSax {

	private String tag;
	private String appendText;

public ParserSaxImpl(){
	super();
}

/**
 * tok names the element whose whole content is gathered into one entry, with each text piece
 * wrapped in its innermost tag (the gathered one for text between its child elements).
 */
public void run(String tok){
	if(inputSource != null){
		try{
			tag=tok;
			parser.parse(inputSource,this);
}catch(Exception e){
	e.printStackTrace();
}
}
}

public void arrivingText(String text){
	currentText=text;
	appendText=appendText+"<"+currentTag+">"+text+"</"+currentTag+">";
}

public void startElement(String name,AttributeList atts ) {
	currentTag=name;
	// Matching ignores case, and the buffer restarts at each matching element.
	if(name.equalsIgnoreCase(tag) ){
		appendText="";
	}
}

public void endElement(String name ) {
	if(name.equalsIgnoreCase(tag)){
		if ((currentTag!=null)&& (currentText!=null)){
			String key=tag.toLowerCase();
			// Wrapped with the tag as passed in, but stored under its lower-case form.
			appendText="<"+tag+">"+appendText+"</"+tag+">";
			parseTable.add(key,appendText);
			deflog.logDebug("ParsexSax::endElement ["+key+";"+appendText+"] stored");
			currentTag=null;
			currentText=null;
		}
		else
			deflog.logDebug("ParsexSax::endElement currentTag or text is null !!");
	}
	else
		currentTag=tag; // text after a child's end belongs to the gathered element
}
}
