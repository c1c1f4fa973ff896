package com.obvovia.rss.reader.rss.domain;

import java.util.Date;

/**
 * A row of the rssfeed table: id, name, url and the newest publish date seen for the feed.
 */
public class RssFeed {

    /**
     * Row id; 0 until set.
     */
    private long id;
    private String name;
    private String url;
    /**
     * Null until a publish date is known for the feed.
     */
    private Date latestPubDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getLatestPubDate() {
        return latestPubDate;
    }

    public void setLatestPubDate(Date latestPubDate) {
        this.latestPubDate = latestPubDate;
    }
}
