/*
 * Prints seven ProcessReference objects as JSON, one per line. Each is built with the fluent path
 * and name calls, which pair an executable path with a LocaleMap display name.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.setup.ProcessReference;
import org.jalvirix.utils.Application;

public class ProcessReferenceTest {
    public static void main(final String[] args) {
        // The application name is set before any of the JSON output is produced.
        Application.setApplication(".test");
        // The doubled backslashes are Java escapes, so the stored path reads
        // C:\Windows\system32\notepad.exe with single separators.
        System.out.println(JSonStorage.toString(new ProcessReference().path("C:\\Windows\\system32\\notepad.exe").name(new LocaleMap("Notepad"))));
        // These paths begin with a .% prefix instead of a drive letter. Each main executable and
        // its _intern counterpart share one display name.
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_EOLSW\\eol.exe").name(new LocaleMap("EOL Software"))));
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_EOLSW\\eol_intern.exe").name(new LocaleMap("EOL Software"))));
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_FLASHSW_1\\flashsw.exe").name(new LocaleMap("Flash Software 1"))));
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_FLASHSW_1\\flashsw_intern.exe").name(new LocaleMap("Flash Software 1"))));
        // The FLASHSW_2 pair matches the FLASHSW_1 pair except for the folder prefix and the
        // number in the name.
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_FLASHSW_2\\flashsw.exe").name(new LocaleMap("Flash Software 2"))));
        System.out.println(JSonStorage.toString(new ProcessReference().path(".%KTM_FLASHSW_2\\flashsw_intern.exe").name(new LocaleMap("Flash Software 2"))));
    }
}
