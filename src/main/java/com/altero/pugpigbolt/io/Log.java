package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app log. Messages are printf-style; they go to logcat in debug mode, and those within the
 * user log level are also appended to a file that the log viewer shows and that can be mailed.
 */
public class Log
{
    /**
     * From least to most verbose.
     */
    public enum LogLevel
    {
        WARN, INFO, DEBUG, VERBOSE;

        /**
         * True when this level logs at least as much as level.
         */
        public boolean atLeast(LogLevel level)
        {
            return ordinal() >= level.ordinal();
        }
    }

    private static final long MAX_FILE_SIZE = 1024 * 1024;

    private final String tag;
    private final boolean debugMode;
    private final LogLevel userLogLevel;
    private final File file;
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;

    public Log(Context context, String tag, boolean debugMode)
    {
        this.tag = tag;
        this.debugMode = debugMode;
        this.userLogLevel = debugMode ? LogLevel.DEBUG : LogLevel.INFO;
        this.file = new File(context.getFilesDir(), "log.txt");
        // A new log starts once the file passes MAX_FILE_SIZE.
        if (file.length() > MAX_FILE_SIZE) {
            file.delete();
        }
    }

    public LogLevel getUserLogLevel()
    {
        return userLogLevel;
    }

    public void v(String format, Object... args)
    {
        log(LogLevel.VERBOSE, format, args);
    }

    public void d(String format, Object... args)
    {
        log(LogLevel.DEBUG, format, args);
    }

    public void i(String format, Object... args)
    {
        log(LogLevel.INFO, format, args);
    }

    public void w(String format, Object... args)
    {
        log(LogLevel.WARN, format, args);
    }

    /**
     * A content Uri from the app's share provider, or a file Uri when the provider cannot hand
     * the file out.
     */
    public synchronized Uri getExportUri()
    {
        try {
            openWriter().flush();
        } catch (IOException e) {
            android.util.Log.w(tag, "Log file unavailable: " + e);
        }
        Share share = App.getShare();
        Uri uri = share != null ? share.externalUriForURL(FileUtils.fileURLWithPath(file.getAbsolutePath())) : null;
        return uri != null ? uri : Uri.fromFile(file);
    }

    private void log(LogLevel level, String format, Object... args)
    {
        String message = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        if (debugMode) {
            switch (level) {
                case WARN: android.util.Log.w(tag, message); break;
                case INFO: android.util.Log.i(tag, message); break;
                case DEBUG: android.util.Log.d(tag, message); break;
                default: android.util.Log.v(tag, message); break;
            }
        }
        if (userLogLevel.atLeast(level)) {
            write(level.name().charAt(0) + " " + message);
        }
    }

    private synchronized void write(String line)
    {
        try {
            Writer out = openWriter();
            out.write(timestampFormat.format(new Date()) + " " + line + "\n");
            out.flush();
        } catch (IOException e) {
            android.util.Log.w(tag, "Log file unavailable: " + e);
            writer = null;
        }
    }

    private Writer openWriter() throws IOException
    {
        if (writer == null) {
            writer = new FileWriter(file, true);
        }
        return writer;
    }
}
