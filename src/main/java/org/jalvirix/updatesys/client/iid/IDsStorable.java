/*
 * JSON-mapped holder for the accepted ID, a pending new ID and a map of extra string values.
 */
package org.jalvirix.updatesys.client.iid;

import java.util.HashMap;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class IDsStorable implements Storable {
    /**
     * Captures the generic type for the JSON mapper, as used when the ID file is read.
     */
    public static final TypeRef<IDsStorable> TYPE = new TypeRef<IDsStorable>(IDsStorable.class) {
                                                 };

    private HashMap<String, String> extras       = new HashMap<String, String>();

    public HashMap<String, String> getExtras() {
        // Recreates the map when a setter or deserialization left it null, so callers never get
        // null here.
        if (extras == null) {
            extras = new HashMap<String, String>();
        }
        return extras;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    private String newID;
    private String acceptedID;

    public String getNewID() {
        return newID;
    }

    public void setNewID(String newID) {
        this.newID = newID;
    }

    public String getAcceptedID() {
        return acceptedID;
    }

    public void setAcceptedID(String acceptedID) {
        this.acceptedID = acceptedID;
    }

}
