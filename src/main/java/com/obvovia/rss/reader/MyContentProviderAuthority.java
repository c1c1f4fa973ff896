/*
 * Holds the content provider authority string as a public constant.
 */
package com.obvovia.rss.reader;

public class MyContentProviderAuthority {
    public static final String AUTHORITY = "com.news.boxing.contentprovider";
}
