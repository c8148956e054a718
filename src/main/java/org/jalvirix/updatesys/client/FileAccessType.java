package org.jalvirix.updatesys.client;

/**
 * File access types that are supported by this updateclient. Used by request/release.
 *
 *
 */
public enum FileAccessType {
    /**
     * Allows execution of a file
     */
    EXECUTE,
    /**
     * Allows read access to a file.
     */
    READ,
    /**
     * Allows write access to a file.
     */
    WRITE,
    /**
     * Access to delete a file
     */
    DELETE
}
