/*
 * A boolean with a third value, NOTSET, for an absent state; the valueOf overloads map null to
 * NOTSET, and getBoolean maps NOTSET back to null.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum BooleanTristate {
    TRUE,
    FALSE,
    NOTSET;
    public Boolean getBoolean() {
        switch (this) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        default:
            return null;
        }
    }

    public static final BooleanTristate valueOf(final BooleanTristate state) {
        return state == null ? BooleanTristate.NOTSET : state;
    }

    public static final BooleanTristate valueOf(final boolean state) {
        return state ? BooleanTristate.TRUE : BooleanTristate.FALSE;
    }

    /**
     * The null check comes before unboxing, so a null Boolean yields NOTSET instead of throwing.
     */
    public static final BooleanTristate valueOf(final Boolean state) {
        return state == null ? BooleanTristate.NOTSET : state ? BooleanTristate.TRUE : BooleanTristate.FALSE;
    }

    /**
     * Null and NOTSET both count as passing, so only FALSE makes this return false.
     */
    public static final boolean isTrueOrNull(final BooleanTristate state) {
        return state == null || state == BooleanTristate.NOTSET || state == BooleanTristate.TRUE;
    }

}
