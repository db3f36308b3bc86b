/*
 * Keeps one static file handle, set by init, behind the class lock. Each level method echoes to
 * the system log first and then appends a line of time, level letter and message. readLog returns
 * the whole file as text. Until init has run, messages reach only the system log and readLog
 * returns an empty string.
 */
package com.dalraria.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: timestamped lines in files/app.log (shown by the log screen), echoed to
 * android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "Dalraria";
    private static final String FILE_NAME = "app.log";
    /**
     * 2 MiB, i.e. 2,097,152 bytes; it is checked only in init, where a larger file is deleted
     * whole rather than trimmed.
     */
    private static final long MAX_SIZE = 2 * 1024 * 1024;
    private static File logFile;

    public static synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), FILE_NAME);
        if (logFile.length() > MAX_SIZE) {
            logFile.delete();
        }
    }

    /**
     * Empties the log file.
     */
    public static synchronized void clearLog() {
        logFile.delete();
    }

    /**
     * Reads the file in 8 KiB chunks into memory and decodes it as UTF-8; a missing file or a read
     * error gives an empty string.
     */
    public static synchronized String readLog() {
        if (logFile == null || !logFile.exists()) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(logFile);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read log: " + e.getMessage());
            return "";
        }
    }

    /**
     * String.valueOf sends a null message to the system log as the text null; the file line shows
     * null too, through string concatenation.
     */
    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
        write("I", msg);
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
        write("D", msg);
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
        write("W", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
        write("E", msg);
    }

    /**
     * Network events.
     */
    public static void n(String msg) {
        // Goes to the system log at info level; only the file line marks it with N.
        Log.i(TAG, String.valueOf(msg));
        write("N", msg);
    }

    private static synchronized void write(String level, String msg) {
        if (logFile == null) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            // Opened in append mode and closed after each line, so every message is flushed to
            // disk before the next call.
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(time + " " + level + " " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "write log: " + e.getMessage());
        }
    }
}
