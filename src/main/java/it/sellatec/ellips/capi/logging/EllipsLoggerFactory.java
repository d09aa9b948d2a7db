/*
 * Hands out SLF4J loggers by name, delegating straight to LoggerFactory.
 */
package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory of the library.
 */
public class EllipsLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
