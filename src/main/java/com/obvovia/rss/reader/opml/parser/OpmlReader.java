package com.obvovia.rss.reader.opml.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the feed outlines of an OPML document. Every outline with an xmlUrl counts as a feed,
 * also when it is nested in a category outline.
 */
public class OpmlReader {

    public List<OpmlElement> readDocument(Reader reader) throws XmlPullParserException, IOException {
        // A document without feed outlines gives an empty list, never null.
        List<OpmlElement> elements = new ArrayList<>();

        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(reader);

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Tag names compare ignoring case. Outlines without xmlUrl, such as category folders,
            // add nothing, but the elements inside them are still visited.
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("outline")) {
                String xmlUrl = getAttribute(xpp, "xmlUrl");
                if (xmlUrl != null) {
                    OpmlElement element = new OpmlElement();
                    // The text attribute holds the name; title is its usual stand-in.
                    String text = getAttribute(xpp, "text");
                    element.setText(text != null ? text : getAttribute(xpp, "title"));
                    element.setXmlUrl(xmlUrl);
                    elements.add(element);
                }
            }
            // next() also reports text and end tags; the check above skips them.
            eventType = xpp.next();
        }

        return elements;
    }

    /**
     * Attribute names are matched without regard to case, e.g. "xmlurl" is found as "xmlUrl".
     */
    private String getAttribute(XmlPullParser xpp, String name) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (xpp.getAttributeName(i).equalsIgnoreCase(name)) {
                return xpp.getAttributeValue(i);
            }
        }
        return null;
    }
}
