/*
 * Appends timestamped lines to a text file in the app's files directory, but only while the logOn
 * preference is set. A context has to be stored through init before anything happens; until then
 * write does nothing and read returns "". start empties the file and turns the switch on, stop
 * writes a last line and turns it off. Each write checks the size and trims the file to its tail,
 * which is also what read returns. installCrash chains a default handler so crash stacks reach the
 * log before the earlier handler runs.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The action log, written to a file in the app's files directory while the switch in the
 * settings is on. Off by default; once the file grows past 400 KB it is cut to its last 200 KB.
 */
final class QLog {

    private static final String FILE = "quickcall-log.txt";

    /** The file is cut at this size. */
    private static final long MAX_BYTES = 400 * 1024;

    /**
     * 204800 bytes; it is both the amount cut keeps and the amount read returns.
     */
    private static final int SEND_LIMIT = 200 * 1024;

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("dd.MM HH:mm:ss", new Locale("ru", "RU"));

    /**
     * Holds the application context rather than the caller's, so no activity is kept alive by this
     * static; null until init gets a non-null context.
     */
    private static Context app;

    private QLog() {}

    /** Remembers the application context the log works with. */
    static synchronized void init(Context context) {
        // A null argument keeps whatever context was stored before.
        if (context != null) app = context.getApplicationContext();
    }

    private static File file() {
        // Callers check that app is non-null before reaching this.
        return new File(app.getFilesDir(), FILE);
    }

    /** Turns the log on, empties the file and writes a header line about the device. */
    static synchronized void start(Context context) {
        init(context);
        if (app == null) return;
        // The switch has to be on before the header is written, because write returns at once
        // while it is off.
        Prefs.setLogOn(app, true);
        // Opening without append truncates the file; if that fails the header is still attempted.
        try (FileOutputStream out = new FileOutputStream(file(), false)) {
            out.write(new byte[0]);
        } catch (IOException ignored) {
        }
        write("лог", "запись включена; версия " + version(app)
                + "; Android " + Build.VERSION.SDK_INT
                + "; " + Build.MANUFACTURER + " " + Build.MODEL
                + "; приложение " + app.getPackageName());
    }

    /** Writes a closing line and turns the log off. */
    static synchronized void stop(Context context) {
        init(context);
        if (app == null) return;
        // The closing line is written before the switch goes off, otherwise write would drop it.
        write("лог", "запись выключена");
        Prefs.setLogOn(app, false);
    }

    static synchronized void write(String kind, String text) {
        if (app == null || !Prefs.logOn(app)) return;
        String line = TIME.format(new Date()) + "  " + kind + ": "
                + (text == null ? "" : text) + "\n";
        File file = file();
        // The file is opened in append mode and closed again for every line.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (IOException ignored) {
            // On a failed write the size check is skipped.
            return;
        }
        // For example, once the file passes 409600 bytes, cut leaves roughly its last 204800.
        if (file.length() > MAX_BYTES) cut(file);
    }

    /** Keeps only the last SEND_LIMIT bytes of the file. */
    private static void cut(File file) {
        try {
            byte[] body = readAll(file);
            if (body.length <= SEND_LIMIT) return;
            // The index where the kept tail would start, before moving it to a line break.
            int keep = body.length - SEND_LIMIT;
            /* from the break of a line, so the beginning is not cut in half */
            while (keep < body.length && body[keep] != '\n') keep++;
            // The kept part starts at the newline itself, so the file begins with an empty line;
            // with no newline in the tail, keep reaches the end and the file is emptied.
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(body, keep, body.length - keep);
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] readAll(File file) throws IOException {
        if (!file.exists()) return new byte[0];
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The end of the log as text. */
    static synchronized String read(Context context) {
        init(context);
        if (app == null) return "";
        try {
            byte[] body = readAll(file());
            // A file no larger than SEND_LIMIT is returned whole, starting at index 0.
            int from = Math.max(0, body.length - SEND_LIMIT);
            /* from the break of a line, so the first one is not cut in half */
            if (from > 0) while (from < body.length && body[from] != '\n') from++;
            // Starting at a newline byte also keeps the first UTF-8 character whole, since 0x0A
            // never occurs inside a multibyte sequence.
            return new String(body, from, body.length - from, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /* ---------------- crashes ---------------- */

    /**
     * Writes uncaught exceptions to the log, then hands them on to the handler that was
     * installed before.
     */
    static void installCrash(Context context) {
        init(context);
        // The earlier handler is captured before the replacement, so the new one can pass errors
        // on.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // This runs on the crashing thread and takes the log's lock to write the stack to the
            // file.
            write("падение", stack(error));
            // Passing the error on lets the handler installed before still run after the log line
            // is written.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private static String stack(Throwable error) {
        StringWriter text = new StringWriter();
        // printStackTrace includes the chain of causes.
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The versionName of our own package, or "?". */
    static String version(Context context) {
        try {
            // Catching Throwable turns any failure of the lookup into "?".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return "?";
        }
    }
}
