package com.belvenix.log;

import com.belvenix.base.Config;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * ANSIColorizedPatternLayout is an extension of PatternLayout that
 * adds color coding based on log level.  Log lines with WARN or ERROR
 * level get highlighted in yellow or red, respectively.  In order to use (override) colors,
 * add a map, eg:
 *
 * ANSIColorizedPatternLayout:
 *     colors:
 *        WARN: '[33m'        # yellow
 *        ERROR: '[31m'       # red
 *        INFO: '[0;32m'      # green
 *
 * This will change color scheme for all ANSI color layouts.
 *
 * @see org.apache.log4j.PatternLayout
 *
 */
public class ANSIColorizedPatternLayout extends PatternLayout {

    /**
     * These codes carry no ESC character; format() puts char 27 in front of each one, so "[31m"
     * becomes ESC[31m.
     */
    private static String red = "[31m";
    private static String yellow = "[33m";
    private static String restoreColor = "[0m";
    private static Map colors = new HashMap();

    static {
        colors.put("WARN", yellow);
        colors.put("ERROR", red);
    }

    /**
     * Reads the color map and the restore color from the global config.
     */
    public static void initialize() {
        Config config = Config.getGlobal();
        Map configColors = config.getSubtree("ANSIColorizedPatternLayout.colors");
        if (configColors != null) {
            // The configured map replaces the built-in one entirely, so WARN and ERROR lose their
            // colors unless they are listed.
            colors = configColors;
        }
        restoreColor = config.getString("ANSIColorizedPatternLayout.restoreColor", restoreColor);
    }

    /** 
     * Format a LoggingEvent as string, using PatternLayout, then add ANSI color codes based on
     * message severity (warning gets yellow, error is red, others are unchanged).
     * @param event the LoggingEvent to be formatted.
     * @return colorized formatted event
     */
    public String format(LoggingEvent event) {
        String formattedMessage = super.format(event);
        // Looked up by the level name, for example "WARN". Levels with no entry are returned
        // unchanged.
        String color = (String) colors.get(event.getLevel().toString());
        if (color != null) {
            formattedMessage = new StringBuffer()
                          .append((char)27)
                          .append(color)
                          .append(formattedMessage)
                          .append((char)27)
                          .append(restoreColor)
                          .toString();
        }
        return formattedMessage;
    }


}
