package org.jalvirix.updatesys.transport.exchange.track;

import java.util.Arrays;

import org.jalvirix.storage.Storable;

/**
 * One key/value of a hardware entity, with the events it may change on (null: none).
 */
public class Property implements Storable {
    private String        key;
    private String        value;
    private MayChangeOn[] options;

    public Property() {
    }

    public Property(String key, MayChangeOn[] options, String value) {
        this.key = key;
        this.options = options != null && options.length == 0 ? null : options;
        this.value = value == null ? "" : value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MayChangeOn[] getOptions() {
        return options;
    }

    public void setOptions(MayChangeOn[] options) {
        this.options = options;
    }

    /**
     * The text the hardware id is built from. Which properties take part is decided by the caller.
     */
    public String toIDString(MayChangeOn... changeOns) {
        return key + "=" + value;
    }

    @Override
    public String toString() {
        return key + "=" + value + (options == null ? "" : " " + Arrays.toString(options));
    }
}
