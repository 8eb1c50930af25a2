package com;

/**
 * Stand-in for the build's string decoder. It decodes nothing: the text is handed back as given.
 */
public final class StringDecoder {
    public static String decode(String text) {
        return text;
    }
}
