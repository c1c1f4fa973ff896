package com.obvovia.rss.reader.adapter;

/**
 * One result of a feed search. Two entries with the same URL are equal, so duplicate results can
 * be dropped.
 */
public class SearchFeedsEntry {

    private String title;
    private String url;
    private String contentSnippet;

    public SearchFeedsEntry(String title, String url, String contentSnippet) {
        this.title = title;
        this.url = url;
        this.contentSnippet = contentSnippet;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getContentSnippet() {
        return contentSnippet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchFeedsEntry)) {
            return false;
        }
        SearchFeedsEntry other = (SearchFeedsEntry) o;
        // Title and snippet are ignored. Two null urls count as equal.
        return url == null ? other.url == null : url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null url hashes to 0, the same as any other null-url entry.
        return url == null ? 0 : url.hashCode();
    }
}
