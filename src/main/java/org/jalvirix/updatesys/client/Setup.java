/*
 * Deprecated interface that joins config storage with update client setup and adds nothing.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.ConfigInterface;

@Deprecated
public interface Setup extends ConfigInterface, UpdateClientSetupInterface {

}
