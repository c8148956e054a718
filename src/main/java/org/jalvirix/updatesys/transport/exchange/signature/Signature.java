/*
 * Storable holder of one signature: a version number that stays -1 until set, and the signature
 * data kept as a String in the bytes property.
 */
package org.jalvirix.updatesys.transport.exchange.signature;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class Signature implements Storable {
    public final static TypeRef<Signature> TYPE    = new TypeRef<Signature>(Signature.class) {
                                                   };
    private int                            version = -1;
    private String                         bytes;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String bytes) {
        this.bytes = bytes;
    }
}
