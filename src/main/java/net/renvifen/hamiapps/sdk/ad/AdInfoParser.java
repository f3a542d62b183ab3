/*
 * Parses an ad description in XML and keeps the trimmed text of the AdUrl, FwdUrl, CtId, ChId and
 * Interval elements, matched by name at any depth. parse clears the previous values and runs a SAX
 * parser over the string's bytes; an inner handler collects each element's text and stores it into
 * the outer fields at the element's end tag. Callers then read the getters and check isValid,
 * because parse returning true only means no parser exception was raised.
 */
package net.renvifen.hamiapps.sdk.ad;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import net.renvifen.hamiapps.sdk.util.AppLog;

public class AdInfoParser {
    
    private static final String logTag     = "AdInfo";
    
    private static final String adUrlKey      = "AdUrl";
    private static final String fwdUrlKey     = "FwdUrl";
    private static final String ctIdKey       = "CtId";
    private static final String chIdKey       = "ChId";
    private static final String intervalKey   = "Interval";
    
    private String adUrl      = null;
    private String fwdUrl     = null;
    private String ctId       = null;
    private String chId       = null;
    /**
     * -1 marks an interval that was absent or not a valid integer; isValid requires a value above
     * zero.
     */
    private int    interval   = -1;
    
    private void reset() {
        adUrl      = null;
        fwdUrl     = null;
        ctId       = null;
        chId       = null;
        interval   = -1;
    }
    
    public AdInfoParser() {
        reset();
    }
    
    /**
     * Returns true when parsing finished without a configuration, SAX or I/O exception; bad
     * element content, such as non-numeric Interval text, still yields true, so isValid is the
     * check for usable data.
     */
    public boolean parse(String xml) {
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "parse()");
        
        // Clearing first keeps values from an earlier call from surviving into a document that
        // lacks those elements.
        reset();
        
        boolean result = false;
        
        AdInfoHandler subscriberInfoHandler = new AdInfoHandler();
        
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        
        try {
            // Turns off loading of external general and parameter entities; a factory that rejects
            // either feature throws, which is ignored so parsing still goes ahead with its
            // defaults.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // the platform parser may not support these features
        }
        
        try {
            
            ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
            
            SAXParser parser = parserFactory.newSAXParser();
            
            parser.parse(is, subscriberInfoHandler);
            
            result = true;
            
        } catch (ParserConfigurationException e) {
            
            e.printStackTrace();
            
        } catch (SAXException e) {
            
            e.printStackTrace();
            
        } catch (IOException e) {
            
            e.printStackTrace();
            
        }
        
        return result;
    }
    
    public String getAdUrl() {
        return adUrl;
    }
    
    public String getFwdUrl() {
        return fwdUrl;
    }
    
    public String getCtId() {
        return ctId;
    }
    
    public String getChId() {
        return chId;
    }
    
    public int getInterval() {
        return interval;
    }
    
    public boolean isValid() {
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "isValid()");
        
        boolean result = false;
        
        // fwdUrl is not required: AdUrl and both IDs set with Interval 30 pass without any FwdUrl,
        // while Interval 0 or an empty CtId fails.
        if (adUrl != null && adUrl.length() > 0 && interval > 0
                && ctId != null && ctId.length() > 0
                && chId != null && chId.length() > 0) {
            result = true;
        }
        
        return result;
    }
    
    private class AdInfoHandler extends DefaultHandler {
        
        /**
         * Holds the text of the element being read; SAX may deliver one text node in several
         * characters calls, so pieces are appended until the end tag.
         */
        private StringBuilder textBuffer;
        
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            
            textBuffer = new StringBuilder();
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            
            qName = qName == null || qName.trim().length() == 0 ? localName : qName;
            
            // Clearing at each start tag drops text between tags, so an end tag sees only text
            // since the last start or end tag; text a parent has before its first child is lost.
            textBuffer.setLength(0);
        }
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            
            textBuffer.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            
            qName = qName == null || qName.trim().length() == 0 ? localName : qName;
            
            if (qName.equals(AdInfoParser.adUrlKey)) {
                
                adUrl = textBuffer.toString().trim();
                
            } else if (qName.equals(AdInfoParser.fwdUrlKey)) {
                
                fwdUrl = textBuffer.toString().trim();
                
            } else if (qName.equals(AdInfoParser.ctIdKey)) {
                
                ctId = textBuffer.toString().trim();
                
            } else if (qName.equals(AdInfoParser.chIdKey)) {
                
                chId = textBuffer.toString().trim();
                
            } else if (qName.equals(AdInfoParser.intervalKey)) {
                
                try {
                    // A malformed number is logged and leaves interval at its prior value, -1
                    // unless an earlier Interval element in the same document set it.
                    interval = Integer.parseInt(textBuffer.toString().trim());
                } catch (Exception e) {
                    if (AdLogFlags.errorLogging) AppLog.error(logTag, e.toString());
                }
                
            }
            
            // Clearing after each end tag keeps a parent's end tag from seeing text that belonged
            // to its child.
            textBuffer.setLength(0);
        }
        
    }
}
