package net.renlabex.mobile.app;

import android.util.Log;

/*
*  Log class to wrap android method calls
*  The goal is to have a centralized point to handle logs
*  And wraps log calls so that no more than one LOG_TAG
*  declaration be necessary.
 */

public class RenlabexLog {
    public static String tagPrefix = "Renlabex_";
    /**
     * Only the IfEnabled variants check this flag, and App.onCreate turns it on. The plain info,
     * debug, warning and error methods log regardless of it.
     */
    private static boolean enabled = false;
    /**
     * When true, entries go only to the daily file through FileLogger and not to logcat.
     */
    private static boolean logToFile = false;
    private static String infoLevel = "INFO";
    private static String debugLevel = "DEBUG";
    private static String errorLevel = "ERROR";
    private static String warningLevel = "WARNING";


    public static void info(String tag, String message) {
        // A null tag or message drops the entry without any output.
        if(tag != null && message!=null) {
            if(logToFile){
                // The prefix is added here, so the tag "Net" is logged as "Renlabex_Net".
                FileLogger.logEntry(infoLevel, tagPrefix + tag, message);
            } else {
                Log.i(tagPrefix + tag, message);
            }
        }
    }

    public static void infoIfEnabled(String tag, String message) {
        if(isEnabled())
            info(tag, message);
    }

    public static void debug(String tag, String message) {
        if(tag != null && message!=null) {
            if(logToFile){
                FileLogger.logEntry(debugLevel, tagPrefix + tag, message);
            } else {
                Log.d(tagPrefix + tag, message);
            }
        }
    }

    public static void warning(String tag, String message) {
        if(tag != null && message!=null) {
            if(logToFile){
                FileLogger.logEntry(warningLevel, tagPrefix + tag, message);
            } else {
                Log.w(tagPrefix + tag, message);
            }
        }
    }

    public static void debugIfEnabled(String tag, String message) {
        if(isEnabled())
            debug(tag, message);
    }

    public static void warningIfEnabled(String tag, String message) {
        if(isEnabled())
            warning(tag, message);
    }

    public static void error(String tag, String message) {
        if(tag != null && message!=null) {
            if(logToFile){
                FileLogger.logEntry(errorLevel, tagPrefix + tag, message);
            } else {
                Log.e(tagPrefix + tag, message);
            }
        }
    }

    public static void errorIfEnabled(String tag, String message) {
        if(isEnabled())
            error(tag, message);
    }
    /*
    * Logs the beginning of a procedure.
    * message is any parameters or additional info an url address in the case of network.
     */
    public static void logStart(String tag, String message) { infoIfEnabled(tag, message+" - starts execution"); }

    /*
       * Logs the end of a procedure.
       * message is any result or additional info an url address in the case of network.
        */
    public static void logEnd(String tag, String message) { infoIfEnabled(tag, message+" - ends execution"); }

    /*additional signature for debug logs*/
    public static void debugWithDetail(String tag, String message, String detail) { debugIfEnabled(tag, message + " - " + detail); }
    /*additional signature for warning logs*/
    public static void warningWithDetail(String tag, String message, String detail) { warningIfEnabled(tag, message + " - " + detail); }
    /*additional signature for error logs*/
    public static void errorWithDetail(String tag, String message, String detail) { errorIfEnabled(tag, message + " - " + detail); }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) { enabled = value; }
}
