/*
 * Sends SDK messages through one java.util.logging logger, mapping each Severity to a Level and
 * prefixing a bracketed tag when one is given. Debug, info and verbose calls log only after
 * init(true), while warnings and errors are always logged. startMethod and endMethod form a timer
 * pair that writes elapsed milliseconds through android.util.Log.
 */
package com.evvilio.rtc.internal;

import android.text.TextUtils;
import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {

    public enum Severity {
        LS_SENSITIVE,
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR,
        LS_NONE,
    }

    /**
     * Built once at class load with level ALL, so the logger level itself filters nothing.
     */
    private static final Logger logger = createLogger();
    private static boolean enabled =false;
    private static boolean devEnabled = false;

    /**
     * Until this is called with true, d, i, v and endMethod stay silent.
     */
    public static void init(boolean enabled) {
        Logging.enabled = enabled;
    }

    private static Logger createLogger() {
        Logger logger = Logger.getLogger("KcMedia-sdk");
        logger.setLevel(Level.ALL);

        return logger;
    }

    public static void log(Severity severity, String tag, String message) {
        Level level;
        switch (severity) {
            case LS_ERROR:
                level = Level.SEVERE;
                break;
            case LS_WARNING:
                level = Level.WARNING;
                break;
            case LS_INFO:
                level = Level.INFO;
                break;
            // LS_VERBOSE, LS_SENSITIVE and LS_NONE all land here at Level.FINE.
            default:
                level = Level.FINE;
                break;
        }
        logger.log(level, formatMessage(tag, message));
    }

    public static void d(String msg) {
        d("", msg);
    }
    public static void i(String msg) {
        i("", msg);
    }
    
    public static void w(String msg) {
        w("", msg);
    }

    public static void e(String msg) {
        e("", msg);
    }
    public static void w(String tag, String msg) {
        log(Severity.LS_WARNING, tag, msg);
    }

    public static void d(String tag, String msg) {
        if(enabled){
            log(Severity.LS_INFO, tag, msg);
        }
    }

    public static void dev(String tag, String msg) {
        if (devEnabled){
            log(Severity.LS_INFO, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if(enabled){
            log(Severity.LS_VERBOSE, tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        log(Severity.LS_ERROR, tag, msg);
    }

    public static void i(String tag, String msg) {
        if(enabled){
            log(Severity.LS_INFO, tag, msg);
        }
    }

    private static String formatMessage(String tag, String msg) {
        // A null or empty tag yields the bare message; tag "net" with "up" gives "[net]\tup".
        return TextUtils.isEmpty(tag) ? msg : "[" + tag + "]" +"\t"+ msg;
    }

    /**
     * One static start time shared by every caller; each startMethod call replaces it.
     */
    private static long startTime;
    public static void startMethod() {
        startTime = System.currentTimeMillis();
    }

    // Logs the message followed by the milliseconds elapsed since startMethod().
    public static void endMethod(String tag,String s) {
        // With s "decode: " and 42 ms elapsed, this logs "decode: 42".
        if (enabled)
        Log.d("KcMedia-sdk", formatMessage(tag, s + (System.currentTimeMillis() - startTime)));
    }

}
