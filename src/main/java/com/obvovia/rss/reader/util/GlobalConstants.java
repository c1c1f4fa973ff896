/*
 * Holds one shared array with the two banner positions 3 and 10.
 */
package com.obvovia.rss.reader.util;

public class GlobalConstants {
    public static final Integer[] BANNER_AD_POSITIONS =  {
            3, 10
    };
}
