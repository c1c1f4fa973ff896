/*
 * Serializes a list of feeds to an OPML 2.0 document using Android's XmlSerializer. The document
 * has a head with a fixed title and a body with one outline per feed, in list order.
 */
package com.obvovia.rss.reader.opml.parser;

import android.util.Xml;

import com.obvovia.rss.reader.rss.domain.RssFeed;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes feeds as an OPML 2.0 document, one rss outline per feed.
 */
public class OpmlWriter {

    public void writeDocument(List<RssFeed> feeds, Writer writer) throws IOException {
        XmlSerializer xs = Xml.newSerializer();
        xs.setOutput(writer);

        // UTF-8 is declared; passing null leaves out the standalone flag.
        xs.startDocument("UTF-8", null);
        xs.startTag(null, "opml");
        xs.attribute(null, "version", "2.0");

        xs.startTag(null, "head");
        xs.startTag(null, "title");
        xs.text("Feeds");
        xs.endTag(null, "title");
        xs.endTag(null, "head");

        xs.startTag(null, "body");
        for (RssFeed feed : feeds) {
            xs.startTag(null, "outline");
            // The name is written as both text and title, so OpmlReader's text lookup and its
            // title fallback both find it.
            xs.attribute(null, "text", feed.getName());
            xs.attribute(null, "title", feed.getName());
            xs.attribute(null, "type", "rss");
            // xmlUrl is the attribute OpmlReader requires before it counts an outline as a feed.
            xs.attribute(null, "xmlUrl", feed.getUrl());
            xs.endTag(null, "outline");
        }
        xs.endTag(null, "body");

        xs.endTag(null, "opml");
        // endDocument closes any open tags and flushes the output; the Writer itself stays open
        // for the caller.
        xs.endDocument();
    }
}
