/*
 * Checks RssHandlerPullGoogleFeed on feeds served by a local TestFeedServer. parse() serves the
 * XML at /f, gives a feed with id 7 that URL, parses it and returns the items in document order.
 * The tests cover Atom and RSS 1.0 (RDF) fields, the accepted date forms and the order in which an
 * item's image is chosen. The server is made in setUp and closed in tearDown, so each test gets
 * its own.
 */
package com.obvovia.rss.reader.rss.parser;

import static org.junit.Assert.*;

import com.obvovia.rss.reader.TestFeedServer;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {
    private TestFeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestFeedServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<RssItem> parse(String xml) throws Exception {
        RssFeed feed = new RssFeed();
        // Each parsed item must carry this id as its feed id.
        feed.setId(7);
        feed.setUrl(server.put("/f", xml));
        RssHandlerPullGoogleFeed parser = new RssHandlerPullGoogleFeed(feed);
        parser.parseFeed();
        return parser.getRssItemList();
    }

    @Test
    public void readsAtomAndRdfItems() throws Exception {
        List<RssItem> atom = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title><id>urn:f</id>"
                + "<entry><title>E1</title><id>urn:e1</id><link rel=\"self\" href=\"http://a/s\"/>"
                + "<link rel=\"alternate\" href=\"http://a/e1\"/><published>2024-01-02T10:00:00Z</published>"
                + "<summary>S</summary><content>C</content></entry>"
                + "<entry><title>E2</title><id>urn:e2</id><link rel=\"related\" href=\"http://a/e2\"/></entry></feed>");
        RssItem e1 = atom.get(0);
        // The alternate link wins over rel="self", summary becomes the description, content stays
        // content, and the feed id is copied.
        assertEquals(Arrays.asList("E1", "urn:e1", "http://a/e1", "S", "C", 7L),
                Arrays.asList(e1.getTitle(), e1.getGuid(), e1.getLink(), e1.getDescription(), e1.getContent(), e1.getFeedId()));
        assertEquals(Date.from(Instant.parse("2024-01-02T10:00:00Z")), e1.getPubDate());
        // With only a rel="related" link, that link is still used.
        assertEquals("http://a/e2", atom.get(1).getLink());

        RssItem r = parse("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>R</title></channel><item><title>R1</title>"
                + "<link>http://r/1</link><dc:date>2024-01-02T10:00:00+0000</dc:date></item></rdf:RDF>").get(0);
        // An RDF item with no guid uses its link as the guid; its dc:date with +0000 gives the
        // same instant as the Atom entry.
        assertEquals(Arrays.asList("R1", "http://r/1", "http://r/1"), Arrays.asList(r.getTitle(), r.getLink(), r.getGuid()));
        assertEquals(Date.from(Instant.parse("2024-01-02T10:00:00Z")), r.getPubDate());
    }

    @Test
    public void readsEachListedDateForm() throws Exception {
        // The first seven forms carry a zone or offset and all name 19:06 UTC (15:06 at -0400,
        // 21:06 at +0200); the last has none.
        String[] forms = {"03 May 2014 15:06:00 -0400", "Sat, 03 May 2014 19:06:00 GMT", "2014-05-03T19:06:00GMT",
                "2014-05-03T21:06:00+0200", "2014-05-03T19:06:00Z", "2014-05-03T19:06:00.000+0000",
                "May, 03 2014 19:06:00 GMT", "May 3 2014, 19:06"};
        StringBuilder xml = new StringBuilder("<rss><channel>");
        // Padding spaces around each date check that the value is trimmed before it is parsed.
        for (String f : forms) xml.append("<item><guid>").append(f).append("</guid><pubDate> ").append(f).append(" </pubDate></item>");
        List<RssItem> items = parse(xml + "</channel></rss>");
        List<Date> dates = new ArrayList<>();
        for (RssItem i : items) dates.add(i.getPubDate());
        Date utc = Date.from(Instant.parse("2014-05-03T19:06:00Z"));
        // A zoneless date is read in the default time zone; GregorianCalendar months count from 0,
        // so 4 is May.
        Date local = new GregorianCalendar(2014, 4, 3, 19, 6).getTime();
        assertEquals(Arrays.asList(utc, utc, utc, utc, utc, utc, utc, local), dates);
    }

    @Test
    public void imageChoiceOrder() throws Exception {
        // Expected choice per item: the widest image media:content (300 beats 100, and the
        // 900-wide mp4 is skipped) before thumbnails and img; among thumbnails the one with a
        // width; the first img before an enclosure; an image enclosure (the audio one skipped)
        // before teaserImage; teaserImage before headerImage; headerImage alone; content:encoded
        // before description, skipping a 1-pixel gif and a feedburner image; a YouTube thumbnail
        // built from the embed id; and null when there is nothing.
        List<RssItem> items = parse("<rss xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:content=\"c\"><channel>"
                + "<item><guid>1</guid><media:content url=\"http://i/c1.jpg\" width=\"100\"/><media:content url=\"http://i/c3.jpg\" width=\"300\"/>"
                + "<media:content url=\"http://i/v.mp4\" width=\"900\"/><media:thumbnail url=\"http://i/t.jpg\" width=\"500\"/><img src=\"http://i/i.png\"/></item>"
                + "<item><guid>2</guid><media:thumbnail url=\"http://i/t1.jpg\"/><media:thumbnail url=\"http://i/t2.jpg\" width=\"50\"/><img src=\"http://i/i.png\"/></item>"
                + "<item><guid>3</guid><img src=\"http://i/i1.png\"/><img src=\"http://i/i2.png\"/><enclosure type=\"image/jpeg\" url=\"http://i/e.jpg\"/></item>"
                + "<item><guid>4</guid><enclosure type=\"audio/mpeg\" url=\"http://i/a.mp3\"/><enclosure type=\"image/jpeg\" url=\"http://i/e.jpg\"/><teaserImage>http://i/t.jpg</teaserImage></item>"
                + "<item><guid>5</guid><headerImage>http://i/h.jpg</headerImage><teaserImage>http://i/t.jpg</teaserImage></item>"
                + "<item><guid>6</guid><headerImage>http://i/h.jpg</headerImage></item>"
                + "<item><guid>7</guid><description><![CDATA[<img src=\"http://i/x.jpg\">]]></description><content:encoded><![CDATA[<img src=\"http://x/p.gif\" width=\"1\">"
                + "<img src=\"http://feeds.feedburner.com/b.jpg\"><img src=\"http://i/d.jpg\">]]></content:encoded></item>"
                + "<item><guid>8</guid><description><![CDATA[<iframe src=\"http://www.youtube.com/embed/abc?rel=0\"></iframe>]]></description></item>"
                + "<item><guid>9</guid></item></channel></rss>");
        List<String> images = new ArrayList<>();
        for (RssItem i : items) images.add(i.getImage());
        assertEquals(Arrays.asList("http://i/c3.jpg", "http://i/t2.jpg", "http://i/i1.png", "http://i/e.jpg", "http://i/t.jpg",
                "http://i/h.jpg", "http://i/d.jpg", "http://img.youtube.com/vi/abc/hqdefault.jpg", null), images);
    }
}
