/*
 * Lists how a process may be launched: through the Connect service, elevated, or in the current
 * client context.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.StorableDoc;

public enum ElevationMode {
    @StorableDoc("Execute via Connect-Service. (Works only for signed Connect Service Packages)")
    CONNECT_SERVICE,
    @StorableDoc("Execute elevated if possible (elevated - might show UAC under Windows)")
    ADMIN,
    @StorableDoc("Execute normal in the current Connect Client context")
    NONE
}
