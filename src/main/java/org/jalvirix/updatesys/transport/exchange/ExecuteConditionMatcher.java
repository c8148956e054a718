package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.utils.os.CrossSystem;

/**
 * The facts of this client that the conditions of an Exec (PreCondition queries) are written
 * against, e.g. {"osFamily":"WINDOWS"}.
 */
public class ExecuteConditionMatcher implements Storable {
    @StorableDoc("The operating system family of the client: BSD,LINUX,MAC,OS2,OTHERS,WINDOWS")
    public CrossSystem.OSFamily getOsFamily() {
        return CrossSystem.getOSFamily();
    }
}
