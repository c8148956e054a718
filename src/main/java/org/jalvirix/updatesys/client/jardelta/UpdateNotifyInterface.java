/*
 * Receives the path of each entry, manifest included, that a merge reads from the diff jar.
 */
package org.jalvirix.updatesys.client.jardelta;

public interface UpdateNotifyInterface
{

    void onUpdatedJarDiff(String path);

}
