package com.talsatix.query;

/**
 * enumeration for the comparison operators
 */

public enum ComparisonOperator {

    /**
     * Equals.
     */
    EQUALS("="),
    /**
     * Like.
     */
    LIKE("like");

    /**
     * holds the value of the String.
     */
    private final String stringValue;

    /**
     * Ctor.
     *
     * @param value the value
     */
    ComparisonOperator(final String value) {
        stringValue = value;
    }

    /**
     * Returns the SQL text that SimpleCondition appends directly. LIKE is lowercase.
     */
    @Override
    public final String toString() {
        return stringValue;
    }
}
