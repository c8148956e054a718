/*
 * Concrete UID provider that sends its ID as the uid URL parameter and accepts IDs by pattern; it
 * adds nothing to batch requests.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.ExtIOException;

public class UIDProvider extends AbstractUIDProvider {

    public UIDProvider(UpdateClient client) throws ExtIOException {
        super(client);

    }

    protected void init() throws ExtIOException {

        super.init();

    }

    protected boolean isValidID(String uid) {
        return isValidUID(uid);
    }

    /**
     * Accepts strings that start with digits, then "." or "_", then at least one letter, digit,
     * "/", "+", "=", "-" or "_". For example, 7_x and 12.Ab= pass, while null, abc and 12 fail.
     */
    public static boolean isValidUID(String uid) {
        if (uid != null) {
            // new format
            if (uid.matches("^\\d+(\\.|_)[a-zA-Z0-9/+=\\-_]+.*?$")) {
                return true;
            }
            // old format 12344_1234124_HNDBALDC
            if (uid.matches("^\\d+_\\d+_[a-zA-Z0-9]+.*$")) {
                return true;
            }
            return false;

        }
        return false;
    }

    @Override
    protected String getParameterKeyName() {

        return "uid";
    }

    @Override
    public void appendToBatchRequest(BatchRequest br) throws InterruptedException, ExtIOException {
    }

}
