/*
 * Storable record of client session details: a numeric JVM version, a JVM version string, an
 * operating system string and a SyncedTime date. It has only plain getters and setters; jvmVersion
 * starts at 0 and the strings at null. The setter stores the SyncedTime by reference, so later
 * changes made to that object, such as by sync, are visible here.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class SessionInitData implements Storable {
    public static final TypeRef<SessionInitData> TYPE = new TypeRef<SessionInitData>(SessionInitData.class) {
    };
    private long                                 jvmVersion          = 0;
    private SyncedTime                           syncedDate;

    public SyncedTime getSyncedDate() {
        return this.syncedDate;
    }

    public void setSyncedDate(final SyncedTime syncedDate) {
        this.syncedDate = syncedDate;
    }

    public long getJvmVersion() {
        return this.jvmVersion;
    }

    public void setJvmVersion(final long version) {
        this.jvmVersion = version;
    }

    public String getJvmVersionString() {
        return this.jvmVersionString;
    }

    public void setJvmVersionString(final String jvmVersionString) {
        this.jvmVersionString = jvmVersionString;
    }

    public String getOperatingSystem() {
        return this.operatingSystem;
    }

    public void setOperatingSystem(final String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    private String jvmVersionString = null;
    private String operatingSystem  = null;
}
