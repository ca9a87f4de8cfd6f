package com.talsatix.query;

/**
 * A condition which returns Select Query's WHERE statement eventually.
 */
public interface Condition {

    /**
     * This Condition subclasses implementor can turn themselves into strings
     *
     * @return the query chunk of this Condition implementor
     */
    String toExpression();
}
