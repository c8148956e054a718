package org.jalvirix.updatesys.transport.exchange;

import org.junit.jupiter.api.Test;

class PackageInstallationHistoryTest {
    @Test
    void inTreeCheckWritesReadsAndConvertsTheHistory() throws Exception {
        // the in-tree check throws when read or convert does not give back what was written
        org.jalvirix.updatesys.transport.exchange.tests.PackageInstallationHistoryTest.main(new String[0]);
    }
}
