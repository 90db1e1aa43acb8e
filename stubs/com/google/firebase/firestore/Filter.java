// Stand-in for Firestore's Filter: a condition on a field (==, >, in; a UnaryFilter takes the other operators too).
package com.google.firebase.firestore;

import com.google.firebase.firestore.core.FieldFilter;

import java.util.List;
import java.util.Map;

public class Filter {
    Filter() {
    }

    public static class UnaryFilter extends Filter {
        private final FieldPath field;
        private final FieldFilter.Operator operator;
        private final Object value;

        public UnaryFilter(FieldPath field, FieldFilter.Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        public FieldPath getField() {
            return field;
        }

        public FieldFilter.Operator getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }

        @Override
        boolean matches(Map<String, Object> data) {
            Object actual = Values.lookup(data, field);
            if (actual == Values.MISSING) return false;
            if (operator == FieldFilter.Operator.IN) {
                for (Object candidate : (List<?>) value) {
                    Object v = Values.encode(candidate);
                    if (Values.sameType(actual, v) && Values.compare(actual, v) == 0) return true;
                }
                return false;
            }
            Object v = Values.encode(value);
            if (!Values.sameType(actual, v)) return false;
            int c = Values.compare(actual, v);
            switch (operator) {
                case EQUAL: return c == 0;
                case LESS_THAN: return c < 0;
                case LESS_THAN_OR_EQUAL: return c <= 0;
                case GREATER_THAN: return c > 0;
                case GREATER_THAN_OR_EQUAL: return c >= 0;
                // A UnaryFilter built through the public constructor with any other operator
                // throws here once a document is matched, where Firestore would evaluate it.
                default: throw new IllegalArgumentException("Unsupported operator " + operator);
            }
        }

        @Override
        FieldPath inequalityField() {
            return operator == FieldFilter.Operator.EQUAL || operator == FieldFilter.Operator.IN ? null : field;
        }
    }

    boolean matches(Map<String, Object> data) {
        return true;
    }

    FieldPath inequalityField() {
        return null;
    }

    public static Filter equalTo(String field, Object value) {
        return equalTo(FieldPath.fromDotSeparatedPath(field), value);
    }

    public static Filter equalTo(FieldPath field, Object value) {
        return new UnaryFilter(field, FieldFilter.Operator.EQUAL, value);
    }

    public static Filter greaterThan(String field, Object value) {
        return greaterThan(FieldPath.fromDotSeparatedPath(field), value);
    }

    public static Filter greaterThan(FieldPath field, Object value) {
        // A null value is accepted here and matches no document: a null field compares equal, not
        // greater, and any other field fails sameType. The SDK instead rejects null in any filter
        // but equality when the query is built.
        return new UnaryFilter(field, FieldFilter.Operator.GREATER_THAN, value);
    }

    public static Filter inArray(String field, List<?> values) {
        return inArray(FieldPath.fromDotSeparatedPath(field), values);
    }

    public static Filter inArray(FieldPath field, List<?> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("Invalid Query. A non-empty array is required for 'in' filters.");
        }
        return new UnaryFilter(field, FieldFilter.Operator.IN, values);
    }
}
