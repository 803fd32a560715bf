package com.dalratix.idplus;

/**
 * Text building helper
 */
public final class TextBuilder {

    /**
     * Creates a new string builder and appends the start string
     * @param start the string to append
     * @return a new string builder holding the start string
     */
    public static StringBuilder newBuilder(final String start) {
        // A null start appends the text null, as StringBuilder does.
        return new StringBuilder().append(start);
    }
}
