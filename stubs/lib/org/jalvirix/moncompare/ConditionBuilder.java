// Replacement of the unavailable utility library: builds a Condition.
package org.jalvirix.moncompare;

public class ConditionBuilder {
    private final String key;
    private Object       value;

    public ConditionBuilder(final String key) {
        this.key = key;
    }

    /** The property must equal value. */
    public ConditionBuilder is(final Object value) {
        this.value = value;
        return this;
    }

    public Condition<Object> build() {
        final Condition<Object> ret = new Condition<Object>();
        ret.put(this.key, this.value);
        return ret;
    }
}
