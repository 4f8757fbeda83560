package com.draronex.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable into text for the log.
 */
public class CrashUtils {

    /**
     * The full stack trace, causes included, as printStackTrace would print it.
     */
    public static String stackInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
