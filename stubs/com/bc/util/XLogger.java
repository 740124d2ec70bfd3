package com.bc.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's logging class com.bc.util.XLogger, which can't be had.
 * Logs through java.util.logging under the name of the given class, with the
 * parameters put into the pattern in java.text.MessageFormat style.
 */
public class XLogger {

    private static final XLogger instance = new XLogger();

    public static XLogger getInstance() {
        return instance;
    }

    public void log(Level level, String pattern, Class cls, Object... params) {
        Logger.getLogger(cls.getName()).logp(level, cls.getName(), null, pattern, params);
    }
}
