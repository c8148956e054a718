// Replacement of the unavailable utility library: a node of the simple JSON tree; toString() is its canonical compact JSON text.
package org.jalvirix.storage.simplejson;

/**
 * Canonical text (the same on every side that signs or verifies it): no whitespace, strings escaped as
 * JSonValue.quote does, integers as plain digits, floating point numbers as Double.toString.
 */
public interface JSonNode {
}
