/*
 * Checked exception with no state beyond what Exception itself provides.
 */
package org.fenreto.update;

public class CanceledException extends Exception
{

    private static final long serialVersionUID = 1L;

}
