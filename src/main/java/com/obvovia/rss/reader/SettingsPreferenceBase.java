/*
 * Declares an abstract class with no fields or methods.
 */
package com.obvovia.rss.reader;

public abstract class SettingsPreferenceBase {}
