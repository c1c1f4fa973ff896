/*
 * Rewrites embed sources in article HTML to https and extracts YouTube video IDs from watch and
 * embed URLs. getVideoId returns null for URLs matching neither form and needs a non-null URL,
 * since it calls contains on it directly.
 */
package com.obvovia.rss.reader.youtube;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class YoutubeUtils {

    /**
     * Turns protocol-relative embed sources into https ones so they load without a page origin;
     * null gives an empty string.
     */
    public static String fixEmbeddedVideoSource(final String htmlText) {

        if(htmlText == null)
            return "";

        String fixedHTML = htmlText;

        try {
            // Only double-quoted src attributes starting with // on these three hosts are
            // rewritten; other quoting and other hosts pass through unchanged.
            fixedHTML = fixedHTML.replace("src=\"//www.youtube.com/", "src=\"https://www.youtube.com/");
            fixedHTML = fixedHTML.replace("src=\"//instagram.com/", "src=\"https://instagram.com/");
            fixedHTML = fixedHTML.replace("src=\"//player.vimeo.com/", "src=\"https://player.vimeo.com/");

        } catch (Throwable ignored) {
        }

        return fixedHTML;
    }

    public static String getVideoId(String videoUrl) {

        String videoId = null;
        String siteUrl = "youtube.com/watch?v=";

        if (videoUrl.contains(siteUrl)) {

            try {
                // Decoding first turns encoded separators into plain ones; if the decoder throws,
                // the URL is used as it is.
                videoUrl = URLDecoder.decode(videoUrl, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
            }

            int startPos = videoUrl.indexOf("watch?v=");

            if (startPos < 0)
                return null;

            startPos = startPos + 8;

            if (videoUrl.indexOf("&",startPos) > 0)
                videoId = videoUrl.substring(startPos, videoUrl.indexOf("&",startPos));
            else
                videoId = videoUrl.substring(startPos);

        } else if (videoUrl.contains("youtube.com/embed/")) {

            try {
                videoUrl = URLDecoder.decode(videoUrl, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
            }

            int startPos = videoUrl.indexOf("youtube.com/embed/");

            if (startPos < 0)
                return null;

            // 18 is the length of youtube.com/embed/; a ? ends the ID first, else an &, else the
            // end of the string, so .../embed/xyz?rel=0 gives xyz.
            startPos = startPos + 18;

            if (videoUrl.indexOf("?",startPos) > 0)
                videoId = videoUrl.substring(startPos, videoUrl.indexOf("?",startPos));
            else {
                if (videoUrl.indexOf("&",startPos) > 0)
                    videoId = videoUrl.substring(startPos, videoUrl.indexOf("&",startPos));
                else
                    videoId = videoUrl.substring(startPos);
            }
        }

        return videoId;

    }

}
