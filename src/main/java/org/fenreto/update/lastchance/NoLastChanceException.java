/*
 * Checked signal that the server has no last-chance file, as on a 404.
 */
package org.fenreto.update.lastchance;

public class NoLastChanceException extends Exception {

}
