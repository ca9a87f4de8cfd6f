package com.talsatix.query;

/**
 * enumeration for logical operator
 */

public enum LogicalOperator {

    /**
     * Or.
     */
    OR("OR"),
    /**
     * And.
     */
    AND("AND");

    private final String stringValue;

    /**
     * Ctor.
     *
     * @param value stringValue
     */
    LogicalOperator(final String value) {
        stringValue = value;
    }

    /**
     * Returns the SQL keyword that CompoundCondition appends directly.
     */
    @Override
    public final String toString() {
        return stringValue;
    }
}
