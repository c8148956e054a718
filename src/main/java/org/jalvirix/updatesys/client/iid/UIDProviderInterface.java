/*
 * Marker interface that adds no members to IDProvider; LegacyUIDprovider declares it explicitly.
 */
package org.jalvirix.updatesys.client.iid;

public interface UIDProviderInterface extends IDProvider {


}
