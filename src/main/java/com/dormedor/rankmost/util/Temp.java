/*
 * Holds process-wide mutable static values and listener references that any code can read or
 * overwrite.
 */
package com.dormedor.rankmost.util;

import com.dormedor.rankmost.RANKmostScoreListener;
import com.dormedor.rankmost.RANKmostTrophyListener;

public class Temp {
    public static String LEVEL = "";
    public static String SCORE = "";
    public static String DATA = "";
    public static String TROPHY = "";
    /**
     * Starts at 100, while the string fields start empty and both listeners below start null.
     */
    public static int COMPLETION = 100;

    public static RANKmostScoreListener SCORE_LISTENER = null;
    public static RANKmostTrophyListener TROPHY_LISTENER = null;
}
