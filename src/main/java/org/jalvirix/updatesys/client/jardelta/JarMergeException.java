/*
 * Checked exception for a failed jar merge, built from a message, a cause, or both.
 */
package org.jalvirix.updatesys.client.jardelta;

public class JarMergeException extends Exception {
    
    public JarMergeException(String string) {
        super(string);
    }
    
    public JarMergeException(Exception e) {
        super(e);
    }
    
    public JarMergeException(String message, Exception e) {
        super(message, e);
    }
    
}
