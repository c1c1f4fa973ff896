package com.obvovia.rss.reader.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Helpers to remove HTML markup from feed texts.
 */
public class HtmlUtils {

    /**
     * Elements a reader cannot show; they are removed together with their content.
     */
    private static final String UNHANDLED_TAGS = "script, style, noscript, link, meta, base";

    /**
     * Returns the text without its HTML tags. Entities stay encoded, so the result can still be
     * passed to Html.fromHtml.
     */
    public static String stripTags(String html) {
        if (html == null) {
            return null;
        }
        // The empty base uri is passed as given. Safelist.none() removes every tag and keeps only
        // the text, and with prettyPrint off the whitespace stays as it was.
        return Jsoup.clean(html, "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));
    }

    /**
     * Drops the elements a reader can't show (scripts, styles, ...) and keeps the rest of the
     * HTML as it is.
     */
    public static String stripUnhandledTags(String html) {
        if (html == null) {
            return null;
        }
        // Parsed as a body fragment, so only the body's inner HTML comes back, without html or
        // head wrappers.
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        doc.select(UNHANDLED_TAGS).remove();
        return doc.body().html();
    }
}
