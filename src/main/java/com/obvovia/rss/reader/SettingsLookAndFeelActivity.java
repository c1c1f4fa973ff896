package com.obvovia.rss.reader;

/**
 * Settings screen opened on the look-and-feel section; SettingsActivity picks the fragment from
 * the intent extra.
 */
public class SettingsLookAndFeelActivity extends SettingsActivity {}
