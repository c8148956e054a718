/*
 * Entry point that hands classpath test discovery and execution to IDETestRunner.
 */
package org.jalvirix.updatesys.tests;

import java.net.URISyntaxException;

import org.jalvirix.testframework.IDETestRunner;

public class AllTestRunner {
    public static void main(String[] args) throws ClassNotFoundException, URISyntaxException {
        
        IDETestRunner.runClasspathTests();

    }
}
