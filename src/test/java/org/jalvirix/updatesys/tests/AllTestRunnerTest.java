package org.jalvirix.updatesys.tests;

import org.junit.jupiter.api.Test;

class AllTestRunnerTest {
    @Test
    void inTreeChecksPass() throws Exception {
        // runs AbsoluteFileTest, TestFileSystem (both file access handlers) and
        // PackageInstallationHistoryTest; the first failing check throws
        AllTestRunner.main(new String[0]);
    }
}
