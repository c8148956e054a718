// Replacement of the unavailable utility library: creates the JSON-file backed implementation of a configuration interface.
package org.jalvirix.storage.config;

import java.io.File;
import java.lang.reflect.Proxy;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.utils.Application;

/**
 * create(Class) keeps its file at &lt;root&gt;/cfg/&lt;interface name&gt;.json, create(path, Class) at &lt;path&gt;.json
 * (relative to the root unless absolute); see StorageHandler for the side files of object values. Each call returns
 * a new proxy that reads the files: getX/isX read a value (else the @Default* annotation, else the Java default),
 * setX stores it and writes at once.
 */
public class JsonConfig {
    public static <T extends ConfigInterface> T create(final Class<T> configInterface) {
        return create("cfg/" + configInterface.getName(), configInterface);
    }

    public static <T extends ConfigInterface> T create(final String path, final Class<T> configInterface) {
        final StorageHandler<T> handler = new StorageHandler<T>(new File(Application.getHome()), path, configInterface);
        return configInterface.cast(Proxy.newProxyInstance(configInterface.getClassLoader(), new Class<?>[] { configInterface }, handler));
    }
}
