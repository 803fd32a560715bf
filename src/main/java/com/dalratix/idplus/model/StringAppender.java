package com.dalratix.idplus.model;

/**
 * Helper class for appending strings together
 */
public final class StringAppender {

    /**
     * Appends the field value, the delimiter and the final string to the string builder
     * @param sb the string builder to append to
     * @param field the value to append first
     * @param delimiter the delimiter
     * @param finalString the final string
     * @return the string builder for further appending
     */
    public static StringBuilder appendDelimited(final StringBuilder sb,
                                                final String field,
                                                final char delimiter,
                                                final String finalString) {
        // Changes sb in place and returns it for chaining. For example, field "r1", delimiter '
        // and ", uuid='" append r1', uuid='. A null field appends null.
        sb.append(field)
                .append(delimiter)
                .append(finalString);
        return sb;
    }
}
