/*
 * Downloads the feed named by the given RssFeed and pull-parses RSS, RDF or Atom XML into RssItem
 * objects, keeping only items that are new compared with the feed's latest stored publication
 * date. parseFeed opens the URL through httpConnectAndGet, which follows a few redirects, then
 * hands the stream to parse. parse walks the XML events, filling currentRssItem and a set of
 * per-item image-candidate fields. At each item or entry end tag it picks the link, guid, date and
 * image, then appends or drops the item. Callers construct the handler, call parseFeed, then read
 * getRssItemList.
 */
package com.obvovia.rss.reader.rss.parser;

import android.util.Xml;

import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.youtube.YoutubeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssHandlerPullGoogleFeed {

    private static final String RSS_FORMAT_OTHER = "";
    /**
     * Set as the format only when the root element is rdf:RDF; it decides which end tag stops
     * parsing and whether a plain date element counts as a publication date.
     */
    private static final String RSS_FORMAT_RDF = "RDF";

    /**
     * SimpleDateFormat keeps state and is not thread-safe, so each instance, which parses on one
     * sync thread, has its own formats below.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);

    /**
     * Source of the URL to fetch, and of the id, name and latest publication date used when
     * accepting items.
     */
    private RssFeed mFeed;
    /**
     * Receives values while inside an item; it is replaced by a fresh instance after every item
     * end tag, whether or not the item was kept.
     */
    private RssItem currentRssItem = new RssItem();

    /**
     * Accepted items in document order; it is never cleared, so a second parseFeed on the same
     * instance appends to the earlier results.
     */
    private List<RssItem> rssItemList = new ArrayList<>();

    /**
     * True from an item or entry start tag to its end tag; several branches in parse only act
     * inside an item.
     */
    private boolean mIsItem = false;

    /**
     * Hrefs from Atom-style link tags: rel="alternate" goes to the first field and any other rel
     * to the second; at item end they override the link text.
     */
    private String mLinkAlternateHrefAttribute;
    private String mLinkDefaultHrefAttribute;

    private String imgUrl;
    private String imgEnclosure;
    private String imgContentUrl;
    private String imgHeaderUrl;
    private String imgTeaserUrl;
    private String imgThumbnailUrl;

    /**
     * Widest width seen so far for media:thumbnail and media:content images; init resets both to
     * -1.
     */
    private int imgThumbnailMaxWidth;
    private int imgContentMaxWidth;

    //Date format as in RFC822 with 4 digits for the year
    private final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    //Date format in the form Month, day year, 24h time. e. g. January, 03 2014 15:30:00 <here the timezone name>
    private final SimpleDateFormat longMonthDateFormat = new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss z", Locale.ENGLISH);

    //Date format as in ISO8601 with 4 digits for the year e. g. 2014-01-03'T'15:30:00
    private final SimpleDateFormat[] iso8601DateFormats = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
    };

    {
        // the literal 'Z' suffix means UTC, not the device's zone
        iso8601DateFormats[2].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    //data format for dates like Nov 14 2012, 6:45
    private final SimpleDateFormat shortMonthDateFormat = new SimpleDateFormat("MMM d yyyy, H:mm", Locale.ENGLISH);


    /**
     * Only stores the feed; no network work happens until parseFeed.
     */
    public RssHandlerPullGoogleFeed(RssFeed feed) {
        mFeed = feed;
    }

    /**
     * Returns the live list, which is filled only once parseFeed has run.
     */
    public List<RssItem> getRssItemList() {
        return this.rssItemList;
    }

    /**
     * If the connection or redirect handling throws, no stream exists yet and the exception leaves
     * before the try block.
     */
    public void parseFeed() throws IOException, XmlPullParserException {
        URL feedUrl = new URL(mFeed.getUrl());
        InputStream is = httpConnectAndGet(feedUrl);
        try {
            parse(is);
        } finally {
            // releases the connection whether parsing succeeds or throws
            is.close();
        }
    }

    /**
     * A missing width gives 0, and so does an unparseable one: "640" gives 640, while "100%"
     * throws NumberFormatException, which is swallowed and leaves 0.
     */
    private int getWidthAttr(XmlPullParser xpp) {
        final String widthStr = xpp.getAttributeValue(null, "width");
        if (widthStr == null) return 0;
        else {
            int width = 0;

            try {
                width = Integer.valueOf(widthStr);
            } catch (NumberFormatException e) {
                //intentionally left blank
            }

            return width;
        }
    }

    /**
     * A plain substring test anywhere in the URL, so "a.jpg?x=1" matches, and so does any URL with
     * ".png" in its path; null gives false.
     */
    private boolean urlContainsImage(String url) {
        return url != null &&
                (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png") || url.contains(".gif"));
    }

    /**
     * Follows 301, 302 and 303 responses by reading Location and opening a new connection.
     * redirectCount is compared before being incremented, so the loop runs at most four times:
     * after four Location hops the newest connection is returned without its status being checked.
     * Any other status stops the loop at once, and HttpURLConnection's getInputStream then throws
     * for error statuses.
     */
    private InputStream httpConnectAndGet(final URL feedUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) feedUrl.openConnection();

        // Number of "manual" redirects to prevent infinite loop
        int redirectCount = 0;
        while (redirectCount++ < 4) {

            // Timeouts are set on every pass because each redirect opens a new connection that
            // starts with default timeouts.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);

            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                break;
            }
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // A relative Location value would make the URL constructor throw
                // MalformedURLException, an IOException that propagates to parseFeed.
                final URL movedUrl = new URL(connection.getHeaderField("Location"));
                connection.disconnect();
                connection = (HttpURLConnection) movedUrl.openConnection();
                continue;
            }

            break;
        }

        return connection.getInputStream();
    }

    private String getContent(URL url) throws IOException {
        StringBuilder sb = new StringBuilder();

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = null;
                BufferedReader reader = null;
                try {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
                return sb.toString();
            } else {
                return "error403";
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs one pass over the XML events until END_DOCUMENT or the closing root tag sets done.
     * Start tags fill the current item. The item or entry end tag finalizes it, adds or drops it,
     * and resets the per-item state.
     */
    private void parse(InputStream inputStream) throws IOException, XmlPullParserException {
        // Taken once, so every accepted item without a parsed date gets this same timestamp.
        final Date now = new Date();
        XmlPullParser xpp = Xml.newPullParser();
        // A null encoding lets the pull parser detect the charset from the XML declaration or byte
        // order mark.
        xpp.setInput(inputStream, null);

        int eventType = xpp.getEventType();
        boolean done = false;
        String rssFormat = RSS_FORMAT_OTHER;

        // Resets the image candidates before the first item; the max widths must start at -1 so a
        // width-less image (width 0) can still win.
        init();

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String prefix = xpp.getPrefix();
                    final String name = xpp.getName();

                    // Matches the namespaced root element rdf:RDF; an unprefixed rdf element does
                    // not switch the format.
                    if (name.equalsIgnoreCase("rdf") && prefix != null && prefix.equalsIgnoreCase(RSS_FORMAT_RDF)) {
                        rssFormat = RSS_FORMAT_RDF;
                    }

                    // The if/else chain means one start tag is handled by the first matching
                    // branch only.
                    if (name.equalsIgnoreCase("item") || name.equalsIgnoreCase("entry")) {
                        mIsItem = true;
                    }else if (name.equalsIgnoreCase("link") && mIsItem) {
                        // A link with no rel attribute leaves both href fields untouched, so only
                        // its text is used.
                        if (xpp.getAttributeCount()>0 && xpp.getAttributeValue(null,"rel")!=null) {
                            if (xpp.getAttributeValue(null, "rel").equalsIgnoreCase("alternate")) {
                                mLinkAlternateHrefAttribute = xpp.getAttributeValue(null, "href");
                            }else{
                                mLinkDefaultHrefAttribute = xpp.getAttributeValue(null, "href");
                            }
                        }
                        // nextText reads the element's text and moves to its end tag. For
                        // self-closing Atom links this is the empty string, and the href chosen at
                        // item end then replaces it.
                        currentRssItem.setLink(xpp.nextText());
                    }else if (prefix != null && prefix.equalsIgnoreCase("media") && name.equalsIgnoreCase("thumbnail")) {
                        final String thumbnailUrl = xpp.getAttributeValue(null, "url");
                        if (urlContainsImage(thumbnailUrl)) {
                            final int width = getWidthAttr(xpp);
                            if (width > imgThumbnailMaxWidth) {
                                imgThumbnailUrl = thumbnailUrl;
                                imgThumbnailMaxWidth = width;
                            }
                        }
                    }else if (name.equalsIgnoreCase("headerImage")) {
                            // Header and teaser images are not gated by mIsItem, so values read
                            // outside an item stay until the next init call.
                            imgHeaderUrl = xpp.nextText();
                    }else if (name.equalsIgnoreCase("teaserImage")) {
                            imgTeaserUrl = xpp.nextText();
                    }else if (prefix != null && prefix.equalsIgnoreCase("media") && name.equalsIgnoreCase("content")) {
                        final String contentUrl = xpp.getAttributeValue(null, "url");
                        if (urlContainsImage(contentUrl)) {
                            final int width = getWidthAttr(xpp);
                            if (width > imgContentMaxWidth) {
                                imgContentUrl = contentUrl;
                                imgContentMaxWidth = width;
                            }
                        }
                    }else if (name.equalsIgnoreCase("img") && mIsItem) {
                            // Only the first img tag inside an item counts.
                            if (imgUrl == null) imgUrl = xpp.getAttributeValue(null, "src");
                    }else if (name.equalsIgnoreCase("enclosure") && mIsItem) {
                        // Only the first enclosure of type image/jpeg, compared
                        // case-insensitively, is kept; other MIME types are ignored.
                        if (imgEnclosure == null && "image/jpeg".equalsIgnoreCase(xpp.getAttributeValue(null, "type")))
                            imgEnclosure = xpp.getAttributeValue(null, "url");
                        } else if (mIsItem && prefix == null && name.equalsIgnoreCase("title")) {
                        // The prefix check keeps namespaced titles, such as media:title, from
                        // overwriting the item's title.
                        currentRssItem.setTitle(xpp.nextText());
                    }else if ((name.equalsIgnoreCase("description") || name.equalsIgnoreCase("summary")) && mIsItem && prefix==null) {
                        final String description = xpp.nextText();
                        currentRssItem.setDescription(description);
                    }else if ((prefix != null && prefix.equalsIgnoreCase("content") && name.equalsIgnoreCase("encoded")) || (prefix == null && name.equalsIgnoreCase("content")) ) {
                        final String content = xpp.nextText();
                        currentRssItem.setContent(content);
                    }else if ((name.equalsIgnoreCase("pubDate") || name.equalsIgnoreCase("published") || name.equalsIgnoreCase("publishedDate")
                            || (rssFormat.equals(RSS_FORMAT_RDF) && name.equalsIgnoreCase("date"))) && mIsItem) {
                        // The formats below are tried in order and the first that parses wins; the
                        // example comments show the shape each one expects. If every format fails,
                        // the stack trace is printed and the item keeps whatever date it had,
                        // often none.
                        String dateStr = xpp.nextText().trim();
                        try { //03 May 2014 15:06:00 -0400
                            currentRssItem.setPubDate(df.parse(dateStr));
                        } catch (ParseException pe) {
                            try {
                                //wed, 03 May 2014 15:06:00 EDT
                                currentRssItem.setPubDate(rfc822DateFormat.parse(dateStr));
                            } catch (ParseException e) {
                                try {
                                    //2005-07-02T12:00:00GMT w/ 'T' char separator
                                    currentRssItem.setPubDate(iso8601DateFormats[0].parse(dateStr.trim()));
                                } catch (ParseException e1) {
                                    try {
                                        //2005-07-02T12:00:00+0000
                                        currentRssItem.setPubDate(iso8601DateFormats[1].parse(dateStr.trim()));
                                    } catch (ParseException e2) {
                                        try {
                                            //2005-07-02T12:00:00Z
                                            currentRssItem.setPubDate(iso8601DateFormats[2].parse(dateStr.trim()));
                                        } catch (ParseException e3) {
                                            try {
                                                //2005-07-02T12:00:00.000+0000
                                                currentRssItem.setPubDate(iso8601DateFormats[3].parse(dateStr.trim()));
                                            } catch (ParseException e4) {
                                                try {
                                                    currentRssItem.setPubDate(longMonthDateFormat.parse(dateStr));
                                                } catch (ParseException e5) {
                                                    try {
                                                        currentRssItem.setPubDate(shortMonthDateFormat.parse(dateStr));
                                                    } catch (ParseException e6) {
                                                        // A failure here does not stop parsing; the item
                                                        // goes on without this date.
                                                        e6.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (name.equalsIgnoreCase("guid") || name.equalsIgnoreCase("id")) {
                        // Also matches the Atom id element; a later match overwrites an earlier
                        // one.
                        currentRssItem.setGuid(xpp.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    final String endTagName = xpp.getName();
                    // Finalizes the item; this is the only place items are added to rssItemList.
                    if (endTagName.equalsIgnoreCase("item") || endTagName.equalsIgnoreCase("entry")) {

                        String link = mLinkAlternateHrefAttribute;
                        // Priority is alternate href, then any other rel href, then the link text
                        // already stored; e.g. rel="alternate" href="a" plus rel="enclosure"
                        // href="b" gives "a".
                        if (link!=null || (link=mLinkDefaultHrefAttribute)!=null) {
                            currentRssItem.setLink(link);
                        }

                        // Cleared so hrefs from this item cannot carry into the next one.
                        mLinkAlternateHrefAttribute = mLinkDefaultHrefAttribute = null;

                        // The link stands in for a missing guid; an item with neither is dropped
                        // by the next test.
                        if (currentRssItem.getGuid()==null) currentRssItem.setGuid(currentRssItem.getLink());
                        // When the feed has no latest date, every item with a guid is accepted.
                        // Otherwise the item needs a pubDate strictly after it: with latest 10:00,
                        // an item at 10:00 or with no date is dropped and one at 10:01 is kept.
                        if (currentRssItem.getGuid() != null && (mFeed.getLatestPubDate() == null || (mFeed.getLatestPubDate() != null && currentRssItem.getPubDate() != null && currentRssItem.getPubDate().after(mFeed.getLatestPubDate())))) {
                            currentRssItem.setFeedId(mFeed.getId());
                            currentRssItem.setFeedName(mFeed.getName());
                            currentRssItem.setRead(false);
                            // Undated items are only accepted on a feed with no latest date; they
                            // get the parse start time.
                            if (currentRssItem.getPubDate()==null) currentRssItem.setPubDate(now);

                            // The HTML used for scraping is the content, or the description when
                            // content is null or empty.
                            String imageUrl = null;
                            String content = currentRssItem.getContent();
                            if (content == null || content.isEmpty()) {
                                content = currentRssItem.getDescription();
                            }

                            // The first non-null candidate wins, in this order: media:content,
                            // media:thumbnail, first img, JPEG enclosure, teaser, header.
                            if ((imageUrl=imgContentUrl)!=null || (imageUrl=imgThumbnailUrl)!=null || (imageUrl=imgUrl)!=null || (imageUrl=imgEnclosure)!=null
                             || (imageUrl=imgTeaserUrl)!=null || (imageUrl=imgHeaderUrl)!=null){

                                currentRssItem.setImage(imageUrl);

                            } else if (content != null && !content.isEmpty()) {
                                // Reached only when no tag gave an image; the item's HTML is
                                // parsed with Jsoup and the first suitable img src is used.
                                Document doc = Jsoup.parse(content);
                                Elements scrapedImages = doc.select("img");
                                for (Element block : scrapedImages) {
                                    String src = block.attr("src");
                                    String width = block.attr("width");
                                    if (width != null) {
                                        // Images whose width attribute is "1" are skipped, and so
                                        // are sources on those two hosts; the first remaining img
                                        // is taken.
                                        if (!width.equalsIgnoreCase("1")
                                                && !src.toLowerCase().contains("feedsportal.com")
                                                && !src.toLowerCase().contains("feeds.feedburner.com")) {
                                            currentRssItem.setImage(src);
                                            break;
                                        }
                                    }
                                }

                                // A YouTube embed is tried only when the img scan set nothing.
                                if (currentRssItem.getImage()==null || currentRssItem.getImage().isEmpty()) {
                                    // Finds any element whose src contains "youtube", such as an
                                    // iframe, and uses the first one for which YoutubeUtils yields
                                    // an id.
                                    Elements youtubeEmbeds = doc.getElementsByAttributeValueContaining("src", "youtube");
                                    for (Element block : youtubeEmbeds) {
                                        String youtubeUrl = block.attr("src");
                                        String videoId = YoutubeUtils.getVideoId(youtubeUrl);
                                        if (videoId != null) {
                                            // Cuts a trailing "?rel=" part from the id, so
                                            // "abc123?rel=0" becomes "abc123" before the thumbnail
                                            // URL is built.
                                            int end = videoId.indexOf("?rel=");
                                            if (end >= 0) {
                                                videoId = videoId.substring(0, end);
                                            }
                                            // use the thumbnail of the embedded YouTube video
                                            currentRssItem.setImage("http://img.youtube.com/vi/"+videoId+"/hqdefault.jpg");
                                            break;
                                        }
                                    }
                                }
                            }
                            // The accepted item goes into the list; the fresh instance that
                            // replaces it keeps the next item from writing into this object.
                            rssItemList.add(currentRssItem);
                            currentRssItem = new RssItem();
                        } else {
                            currentRssItem = new RssItem();
                        }
                        // Clearing the flag and calling init stops image candidates and item-only
                        // branches from reaching into the next item.
                        mIsItem = false;
                        init();
                    } else if ((rssFormat.equals(RSS_FORMAT_RDF) && endTagName.equalsIgnoreCase("rdf")) ||
                            (rssFormat.equals(RSS_FORMAT_OTHER) && endTagName.equalsIgnoreCase("channel")) ||
                            (rssFormat.equals(RSS_FORMAT_OTHER) && endTagName.equalsIgnoreCase("feed"))) {
                        // Parsing ends at the root's closing tag: rdf for RDF feeds, channel or
                        // feed otherwise; later content is not read.
                        done = true;
                    }
            }
            // Also runs after a nextText call, which has already moved to the element's end tag,
            // so next moves past it.
            eventType = xpp.next();
        }
    }

    /**
     * Clears the six image candidates that the item-end code reads; it must run before each item
     * for its size comparisons to hold.
     */
    private void init() {
        imgThumbnailUrl = imgHeaderUrl = imgTeaserUrl = imgContentUrl = imgUrl = imgEnclosure = null;
        // -1 rather than 0, so an image whose width is missing or unparseable (0) still counts as
        // wider than no image.
        imgThumbnailMaxWidth = imgContentMaxWidth = -1;
    }
}
