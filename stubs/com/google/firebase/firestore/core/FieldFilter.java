// Stand-in for Firestore's core.FieldFilter: the operators of a field filter.
package com.google.firebase.firestore.core;

public class FieldFilter {
    private FieldFilter() {
    }

    /**
     * Firestore's enum also has NOT_EQUAL, ARRAY_CONTAINS, ARRAY_CONTAINS_ANY and NOT_IN, which
     * this stub lacks.
     */
    public enum Operator {
        LESS_THAN("<"),
        LESS_THAN_OR_EQUAL("<="),
        EQUAL("=="),
        GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL(">="),
        IN("in");

        private final String text;

        Operator(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
