package com.talsatix.query;

import android.support.annotation.NonNull;

/**
 * Simple Condition: represents {@code column} (operator) {@code value}
 * This will result as a single condition of {@link Condition}
 */

public final class SimpleCondition implements Condition {

    /**
     * The operator (= or like)
     */
    private ComparisonOperator operator;
    /**
     * The column name
     */
    private String columnName;
    /**
     * The value to check the column name against
     */
    private String value;

    /**
     * Ctor.
     *
     * @param newOperator {@code ComparisonOperator}
     * @param newName     column name
     * @param newValue    value
     */
    public SimpleCondition(final ComparisonOperator newOperator,
                           final String newName,
                           final String newValue) {
        this.columnName = newName;
        this.value = newValue;
        this.operator = newOperator;


    }


    @NonNull
    @Override
    public final String toExpression() {
        // Builds "column operator value". For example, EQUALS, "name", "O'Brien" gives name =
        // 'O''Brien'. With EQUALS a null value gives "column IS NULL", and a "?" bind placeholder
        // is appended unquoted, its value coming with the query's arguments. With LIKE null becomes 'null'.
        if (value == null && operator != ComparisonOperator.LIKE) {
            return columnName + " IS NULL";
        }
        StringBuilder conditionString = new StringBuilder();

        conditionString.append(columnName);
        conditionString.append(" ");
        conditionString.append(operator);
        conditionString.append(" ");
        if (operator == ComparisonOperator.LIKE) {
            // Escape single quotes so the value stays inside the literal
            String escapedValue = value == null ? null : value.replace("'", "''");
            conditionString.append("'").append(escapedValue).append("'");
        } else if (value == null || "?".equals(value)) {
            conditionString.append(value);
        } else {
            // Escape single quotes so the value stays inside the literal
            conditionString.append("'").append(value.replace("'", "''")).append("'");
        }


        return conditionString.toString();
    }
}
