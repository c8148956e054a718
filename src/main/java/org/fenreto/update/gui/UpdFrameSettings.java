/*
 * Config interface for the update frame, with no settings of its own.
 */
package org.fenreto.update.gui;

import org.jalvirix.storage.config.ConfigInterface;

public interface UpdFrameSettings extends ConfigInterface {

}
