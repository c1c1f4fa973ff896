package com.obvovia.rss.reader.opml.parser;

/**
 * A feed outline of an OPML document: its text (the feed name) and its xmlUrl (the feed URL).
 */
public class OpmlElement {

    /**
     * text is null when an outline has neither a text nor a title attribute.
     */
    private String text;
    private String xmlUrl;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }
}
