package com.talsatix.query;

import android.support.annotation.NonNull;

/**
 * This Condition allows to concatenate multiple conditions of type:
 * {@link Condition} to a string that can be used as a WHERE statement sql query.
 */
public final class CompoundCondition implements Condition {

    /**
     * The condition array.
     */
    private Condition[] conditions;

    /**
     * The operator to use between the conditions array in the expression.
     */
    private LogicalOperator operator;

    /**
     * Ctor.
     *
     * @param newOperator   {@code LogicalOperator}
     * @param newConditions {@code Condition[]}
     */
    public CompoundCondition(final LogicalOperator newOperator, final Condition... newConditions) {
        this.operator = newOperator;
        this.conditions = newConditions;
    }

    @NonNull
    @Override
    public final String toExpression() {
        StringBuilder compoundCondition = new StringBuilder();

        // Each condition is wrapped in parentheses, with the operator only between them. For
        // example, AND over a and b gives " (a) AND (b) ". An empty array yields "".
        int count = 0;
        for (Condition condition : conditions) {
            compoundCondition.append(" (");
            compoundCondition.append(condition.toExpression());
            compoundCondition.append(") ");

            if (((conditions.length) - 1) != count) {
                compoundCondition.append(operator);
            }
            count++;
        }

        return compoundCondition.toString();
    }
}
