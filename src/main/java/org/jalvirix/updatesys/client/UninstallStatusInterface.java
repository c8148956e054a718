/*
 * Marker interface that declares no members.
 */
package org.jalvirix.updatesys.client;

public interface UninstallStatusInterface {

}
