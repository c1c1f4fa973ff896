/*
 * Holds one public string constant, named for sync service notifications.
 */
package com.obvovia.rss.reader;

public class MyRssSyncServiceNotification {
	public static final String NOTIFICATION = "com.news.boxing.service.receiver";
}
