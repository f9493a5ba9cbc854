/*
 * Setting a system property keyed by the same text changes what pop returns for that text; the
 * shared instance holds no other state.
 */
package com.qualarel.utils;

/**
 * A stand-in that decodes nothing: the hidden strings stay hidden. pop(hidden) returns the system
 * property named by the hidden text, the setting that points a hidden server address at this
 * machine, else the hidden text as given.
 */
public class PTStringEncoder {

    private static final PTStringEncoder instance = new PTStringEncoder();

    public static PTStringEncoder getInstance() {
        return instance;
    }

    public String pop(String hidden) {
        return System.getProperty(hidden, hidden);
    }
}
