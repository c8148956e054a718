/*
 * Hook the client's recursive delete calls with a deleted file.
 */
package org.jalvirix.updatesys.client.install;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public interface DeleteCallback {

    void onDeleted(File child) throws ExtIOException, InterruptedException;

}
