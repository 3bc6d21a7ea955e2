/*
 * Thin wrappers over java.util.logging that look up a Logger by tag and emit one formatted line;
 * warn maps to WARNING and debug to FINE.
 */
package soltenix.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Tagged, printf-style log lines written through java.util.logging. */
public final class Log {
    private Log() {
    }

    public static void warn(String tag, String format, Object... args) {
        log(Level.WARNING, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Level.FINE, tag, format, args);
    }

    private static void log(Level level, String tag, String format, Object... args) {
        Logger logger = Logger.getLogger(tag);
        // The level is checked first, so String.format runs only when the line would actually be
        // logged.
        if (logger.isLoggable(level)) {
            logger.log(level, String.format(format, args));
        }
    }
}
