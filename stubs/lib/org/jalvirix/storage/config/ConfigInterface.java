// Replacement of the unavailable utility library: base of the typed configuration interfaces that JsonConfig implements.
package org.jalvirix.storage.config;

import org.jalvirix.storage.config.handler.StorageHandler;

public interface ConfigInterface {
    StorageHandler<?> _getStorageHandler();
}
