/*
 * Builds SQL text by string concatenation. The nested ConditionBuilder owns its own buffer and
 * offers chainable steps that append connectors, parenthesised clauses and quoted IN lists. Most
 * of these steps do nothing while the buffer is still empty, so a condition has to start with
 * append or appendClause before the connectors take effect.
 */
package com.talsatix.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Set;

/* Implement of str builder to help build query strings */
public final class SqlBuffer {
    private String text = "";

    public final void append(@NonNull String str) {
        // Each call makes a new String from the old text plus str, so the cost of an append grows
        // with the length already built.
        text += str;
    }

    public final String getText() {
        return text;
    }

    public final boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    public static final class ConditionBuilder {
        private SqlBuffer buffer = new SqlBuffer();

        @NonNull
        public final ConditionBuilder append(@NonNull String str) {
            buffer.append(str);
            return this;
        }

        @NonNull
        public final ConditionBuilder appendIfNotEmpty(@NonNull String str) {
            // Only appends when something is already written, so a separator passed here can never
            // become the leading text.
            if (buffer.isEmpty()) {
                return this;
            }
            buffer.append(str);
            return this;
        }

        @NonNull
        public final ConditionBuilder notEqual() {
            if (buffer.isEmpty()) {
                return this;
            }
            buffer.append(" != ");
            return this;
        }

        @NonNull
        public final ConditionBuilder and() {
            // Connectors are skipped on an empty builder, so new
            // ConditionBuilder().and().append("a") yields just "a".
            if (buffer.isEmpty()) {
                return this;
            }
            buffer.append(" AND ");
            return this;
        }

        @NonNull
        public final ConditionBuilder or() {
            if (buffer.isEmpty()) {
                return this;
            }
            buffer.append(" OR ");
            return this;
        }

        @NonNull
        public final ConditionBuilder isNull() {
            if (buffer.isEmpty()) {
                return this;
            }
            buffer.append(" IS NULL ");
            return this;
        }

        @NonNull
        public final ConditionBuilder appendClause(@NonNull SqlBuffer clause) {
            // Unlike the connectors this is not guarded, so it can start a condition; an empty
            // clause still adds "()".
            buffer.append("(" + clause.getText() + ")");
            return this;
        }

        @NonNull
        public final ConditionBuilder appendIn(@Nullable Set<String> set) {
            // An empty buffer, a null set or an empty set all leave the text unchanged, not even "
            // IN " is written.
            if (buffer.isEmpty() || set == null || set.isEmpty()) {
                return this;
            }
            buffer.append(" IN ");
            buffer.append("(");
            int size = set.size();
            int counter = 0;
            for (String item : set) {
                buffer.append("'");
                buffer.append(item);
                buffer.append("'");
                counter++;
                // The comma goes only between items, e.g. a set of x and y gives " IN ('x', 'y')",
                // in the set's iteration order.
                if (counter < size) {
                    buffer.append(", ");
                }
            }
            buffer.append(")");
            return this;
        }

        public final SqlBuffer getBuffer() {
            // Returns the builder's own buffer, so appends made after this call still show in it.
            return buffer;
        }
    }

}
