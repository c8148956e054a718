/*
 * Fixed replacer: its key, string value and protected-folder flag are set at construction and
 * never change.
 */
package org.jalvirix.updatesys.client;

public class StaticReplacerValue implements PathBuilder.ReplacerInterface {

    private final String        key;

    private final String        value;

    private final AbsoluteFile  fileValue;

    private final boolean       protectedFolder;

    public StaticReplacerValue(String key, String value) {
        this(key, value, false);
    }

    public StaticReplacerValue(String key, String value, boolean protectedFolder) {
        this.key = key;
        this.value = value;
        // Built once, so every getValueAsFile call returns this same instance whatever client is
        // passed.
        this.fileValue = new AbsoluteFile(key, value, key);
        this.protectedFolder = protectedFolder;
    }

    @Override
    public String toString() {

        // Passing null is allowed because getValue ignores the client.
        return this.getKey() + "=" + this.getValue(null);

    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getValue(UpdateClient client) {
        return this.value;
    }

    @Override
    public boolean isProtectedFolder() {
        return this.protectedFolder;
    }

    @Override
    public AbsoluteFile getValueAsFile(UpdateClient client) {
        return this.fileValue;
    }

}
