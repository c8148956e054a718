/*
 * Checked exception that declares no members, so it carries no message or cause.
 */
package org.jalvirix.updatesys.transport;

public class TryNextGatewayOrProxyException extends Exception {

}
