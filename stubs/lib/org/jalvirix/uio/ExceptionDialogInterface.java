// Replacement of the unavailable utility library: the answer of an exception dialog (only its type is used).
package org.jalvirix.uio;

public interface ExceptionDialogInterface {
}
