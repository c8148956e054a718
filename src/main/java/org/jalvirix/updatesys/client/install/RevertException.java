/*
 * Checked exception for a failed revert of an install action; it carries a cause, a message, or
 * both.
 */
package org.jalvirix.updatesys.client.install;

public class RevertException extends Exception {
    
    private static final long serialVersionUID = 2820173705825839774L;
    
    public RevertException(Throwable e) {
        super(e);
    }
    
    public RevertException(String message) {
        super(message);
    }
    
    public RevertException(Exception e, String message) {
        super(message, e);
    }
    
}
