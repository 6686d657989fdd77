/*
 * Writes timestamped trace lines, tagged with their level and the current thread name, to an
 * appending file or to standard output, and filters them by a number taken from a level name. An
 * instance fixes one level and one destination. The static print lets callers trace without an
 * instance. All instances share the writers map, so loggers with the same path write through one
 * PrintWriter.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The driver's trace: each line at or above the trace level goes to the trace file, else to a file
 * in the trace folder, else to standard output. The levels, from least to most, are off, error,
 * conn (connections opening and closing), info, debug and all.
 */
public class ClientLogger implements Logger {

    /**
     * A level's number is its position in this list, so the order decides what passes the filter:
     * at trace level info (3), lines tagged error, conn and info pass and debug lines do not.
     */
    private static final List<String> LEVELS = Arrays.asList("off", "error", "conn", "info", "debug", "all");
    private static final int ERROR = 1;
    private static final int CONN = 2;
    private static final int INFO = 3;
    private static final int DEBUG = 4;

    // trace files open for appending, by path
    private static final Map<String, PrintWriter> writers = new HashMap<String, PrintWriter>();

    private final int level;
    private final String traceFile;
    private final String traceFolder;

    public ClientLogger(String traceLevel, String traceFile, String traceFolder) {
        this.level = levelOf(traceLevel);
        this.traceFile = traceFile;
        this.traceFolder = traceFolder;
    }

    /**
     * Case is ignored, so "DEBUG" gives 4. A name missing from the list gets -1 from indexOf,
     * which is clamped to 0.
     */
    private static int levelOf(String traceLevel) {
        // an unknown or missing level traces nothing
        return traceLevel == null ? 0 : Math.max(0, LEVELS.indexOf(traceLevel.toLowerCase(Locale.ROOT)));
    }

    /**
     * Writes the line when its level is enabled by the trace level.
     */
    public static void print(String level, String msg, String traceLevel, String traceFile, String traceFolder) {
        int lineLevel = levelOf(level);
        // A line tagged off, or tagged with an unknown level, maps to 0 and is never written, even
        // at trace level all.
        if (lineLevel > 0 && lineLevel <= levelOf(traceLevel)) {
            write(level, msg, traceFile, traceFolder);
        }
    }

    private static void write(String level, String msg, String traceFile, String traceFolder) {
        String line = JdbcUtil.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS") + " " + level + " ["
                + Thread.currentThread().getName() + "] " + msg;
        // A trace file takes precedence over a folder. The folder's file is named after the
        // current day, so lines written after midnight go to that day's new file.
        String path = traceFile;
        if (path == null && traceFolder != null) {
            path = new File(traceFolder, "cs_jdbc_" + JdbcUtil.formatCurrentTime("yyyyMMdd") + ".log").getPath();
        }
        if (path == null) {
            System.out.println(line);
            return;
        }
        PrintWriter out;
        // The lookup and the opening run under one lock on the shared map, so concurrent first
        // writes to a path open it only once. The writer appends in UTF-8 with auto-flush, so each
        // println reaches the file at once.
        synchronized (writers) {
            out = writers.get(path);
            if (out == null) {
                try {
                    File file = new File(path);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
                } catch (IOException ex) {
                    // The writer is not cached on failure: this line goes to standard output, and
                    // the next line tries to open the file again.
                    System.err.println("Cannot write the trace file " + path + ": " + ex.getMessage());
                    System.out.println(line);
                    return;
                }
                writers.put(path, out);
            }
        }
        out.println(line);
    }

    private void print(String level, String msg, Throwable t) {
        if (t != null) {
            // The stack trace follows the message on a new line; when there is no message, the
            // line is only the trace.
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            msg = (msg == null ? "" : msg + JdbcUtil.LS) + trace;
        }
        write(level, msg, traceFile, traceFolder);
    }

    public boolean isDebugEnabled() {
        return level >= DEBUG;
    }

    public boolean isInfoEnabled() {
        return level >= INFO;
    }

    public boolean isConnEnabled() {
        return level >= CONN;
    }

    public void debug(String msg) {
        if (level >= DEBUG) {
            print("debug", msg, null);
        }
    }

    public void debug(Throwable t) {
        if (level >= DEBUG) {
            print("debug", null, t);
        }
    }

    public void debug(String msg, Throwable t) {
        if (level >= DEBUG) {
            print("debug", msg, t);
        }
    }

    /** Info lines are written from level conn on, so that the open and close lines appear there. */
    public void info(String msg) {
        if (level >= CONN) {
            print("info", msg, null);
        }
    }

    public void info(Throwable t) {
        if (level >= CONN) {
            print("info", null, t);
        }
    }

    public void info(String msg, Throwable t) {
        if (level >= CONN) {
            print("info", msg, t);
        }
    }

    public void error(String msg) {
        if (level >= ERROR) {
            print("error", msg, null);
        }
    }

    public void error(Throwable t) {
        if (level >= ERROR) {
            print("error", null, t);
        }
    }

    public void error(String msg, Throwable t) {
        if (level >= ERROR) {
            print("error", msg, t);
        }
    }

    public void clientError(Throwable t) {
        error(t);
    }

    public void clientError(String msg, Throwable t) {
        error(msg, t);
    }
}
