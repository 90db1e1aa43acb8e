// Stand-in for Firestore's core.CompositeFilter: the operators that join filters.
package com.google.firebase.firestore.core;

public class CompositeFilter {
    private CompositeFilter() {
    }

    public enum Operator {
        AND("and"),
        OR("or");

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
