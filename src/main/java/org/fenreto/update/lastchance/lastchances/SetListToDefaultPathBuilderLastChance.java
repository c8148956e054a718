/*
 * Last-chance hook that clears one list inside the path builder of each of the update manager's
 * two update clients. For the fields "client" and "selfUpdateClient" in turn, it reads the client
 * by reflection from the launcher's shared update manager. It then replaces the private
 * replacerListSortedOnKeyLength list of that client's path builder with a new empty list. Each
 * field has its own try block, so a failure on the first still lets the second run. Errors are
 * only printed and never raised as LastChanceFailedException.
 */
package org.fenreto.update.lastchance.lastchances;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;

/**
 * Last Chance Method that clears the replacer list of the path builders of both update clients.
 */
public class SetListToDefaultPathBuilderLastChance implements LastChanceInterface {
    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        for (final String fieldName : new String[] {
                "client",
                "selfUpdateClient"
        }) {

            try {

                System.out.println("Try to replace: " + fieldName);
                final Field f = UpdateManager.class.getDeclaredField(fieldName);
                f.setAccessible(true);
                final UpdateClient client = (UpdateClient) f.get(SecondLevelLauncher.UPDATE_MANAGER);
                final PathBuilder pb = client.getPathBuilder();
                final Field listField = DefaultPathBuilder.class.getDeclaredField("replacerListSortedOnKeyLength");
                listField.setAccessible(true);
                // Writes the field on the builder returned by the client. If that builder is not a
                // DefaultPathBuilder, set throws IllegalArgumentException and only the stack trace
                // is printed.
                listField.set(pb, new ArrayList<Object>());
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
