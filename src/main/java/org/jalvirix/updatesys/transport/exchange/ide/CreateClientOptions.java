/*
 * Builds a ClientOptions with a name, a match-all success regex and one install command. It then
 * wraps the object in CleanedJSonObject, turns that into a map and prints the map as JSON.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jalvirix.storage.CleanedJSonObject;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.StorageException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.utils.Application;

public class CreateClientOptions {
    public static void main(final String[] args) throws StorageException, IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Application.setApplication(".tests");
        final ClientOptions co = new ClientOptions();
        co.setName("DAW Plugin");
        // The pattern .* matches any output string.
        co.setExecutionSuccessRegex(".*");
        co.setInstallCMDLine(new String[] { "biab_daw_plugin.exe" });
        // The map from the cleaned wrapper is serialized, not the ClientOptions object itself.
        final CleanedJSonObject cleaned = new CleanedJSonObject(co);
        System.out.println(JSonStorage.serializeToJson(cleaned.storableToMap()));
    }
}
