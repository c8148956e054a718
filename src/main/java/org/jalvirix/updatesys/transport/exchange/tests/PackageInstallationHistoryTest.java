/*
 * Round-trips PackageInstallationHistory counts: it writes each of four markers 1000 times into an
 * in-memory stream, reads them back into a count map, then converts that map to a string and back,
 * throwing if either result differs from the expected counts.
 */
package org.jalvirix.updatesys.transport.exchange.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.testframework.AWTest;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;

public class PackageInstallationHistoryTest extends AWTest {

    public static void main(String[] args) throws Exception {
        run();
    }

    @Override
    public void runTest() throws Exception {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Expected count per marker; Map equality ignores order, so only the keys and counts
        // matter when compared with the maps read back.
        final LinkedHashMap<PackageInstallationHistory, Long> testCase = new LinkedHashMap<PackageInstallationHistory, Long>();
        testCase.put(PackageInstallationHistory.PACKAGE_DOWNLOAD, 1000l);
        testCase.put(PackageInstallationHistory.PACKAGE_FINISH, 1000l);
        testCase.put(PackageInstallationHistory.INSTALLATION_START, 1000l);
        testCase.put(PackageInstallationHistory.INSTALLATION_FINISH, 1000l);
        for (final Map.Entry<PackageInstallationHistory, Long> test : testCase.entrySet()) {
            for (long i = 0; i < test.getValue().longValue(); i++) {
                test.getKey().write(bos);
            }
        }
        final ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        final Map<PackageInstallationHistory, Long> map = PackageInstallationHistory.read(null, false, bis);
        if (testCase.equals(map)) {
            // The string form must convert back to a map equal to the expected counts, or the test
            // fails.
            final String st = PackageInstallationHistory.convert(map);
            System.out.println(st);
            final Map<PackageInstallationHistory, Long> map2 = PackageInstallationHistory.convert(st);
            if (testCase.equals(map2)) {
                System.out.println(map2);
            } else {
                throw new Exception("convert failed!");
            }
        } else {
            throw new Exception("read failed!");
        }
    }
}
