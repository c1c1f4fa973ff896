/*
 * Plain mutable holder for one article. Every field has a getter and a setter, and no method
 * checks or derives a value, so fields left unset read as null, 0 or false.
 */
package com.obvovia.rss.reader.rss.domain;

import java.util.Date;

/**
 * One article of a feed, as parsed from the feed or read from the rssitem table.
 */
public class RssItem {

    /**
     * Row id in the rssitem table; it is 0 until set, for example for an item that was parsed but
     * not yet stored.
     */
    private long dbId;
    /**
     * Identifier given by the feed itself, kept apart from the database row id.
     */
    private String guid;
    /**
     * Row id of the owning feed; rows in rssitem are queried by feed_id.
     */
    private long feedId;
    /**
     * Feed name carried along with the item, in addition to feedId.
     */
    private String feedName;
    /**
     * May be null when it was never set.
     */
    private Date pubDate;
    private String title;
    private String link;
    private String image;
    private String description;
    private String content;
    /**
     * Read flag; readUpdatedDate separately records when it was last set, and may be null.
     */
    private boolean read;
    private Date readUpdatedDate;
    /**
     * Starred flag, independent of the read flag.
     */
    private boolean starred;

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public String getFeedName() {
        return feedName;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getReadUpdatedDate() {
        return readUpdatedDate;
    }

    public void setReadUpdatedDate(Date readUpdatedDate) {
        this.readUpdatedDate = readUpdatedDate;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
