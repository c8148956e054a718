/*
 * Checks how AbsoluteFile derives parents: the static getParent on plain path strings, and
 * getParentFile on instances built from a prefix, a base directory and a relative path. Each walk
 * upward is checked against both the relative form and the absolute path, and the string from
 * getParent must name the same File as getParentFile.
 */
package org.jalvirix.updatesys.client.tests;

import java.io.File;
import java.io.IOException;

import org.jalvirix.testframework.AWTest;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.os.CrossSystem;

public class AbsoluteFileTest extends AWTest {

    public static void main(String[] args) throws IOException {
        AWTest.run();
    }

    @Override
    public void runTest() throws Exception {
        // The cases use drive letters and backslashes, so on other systems the test returns at
        // once and passes.
        if (!CrossSystem.isWindows()) {
            return;
        }

        assertTrue("c:\\".equals(AbsoluteFile.getParent("c:\\xc1")));
        // A drive root has no parent, so null is returned.
        assertTrue(AbsoluteFile.getParent("c:\\") == null);

        // getParent("test") is "test\\..", which resolves to the working directory, so
        // canonicalizing gives a file whose path relative to "" is "test/hallo.txt", with forward
        // slashes.
        String res = Files.getRelativePath(new File(""), new File(AbsoluteFile.getParent("test"), "test\\hallo.txt").getCanonicalFile());
        assertTrue("test/hallo.txt".equals(res));
        res = Files.getRelativePath(new File(""), new File(AbsoluteFile.getParent("test"), "test2\\hallo.txt").getCanonicalFile());
        assertTrue("test2/hallo.txt".equals(res));
        // A lone name or a trailing ".." gets another "..", a trailing name like "bla" is dropped,
        // and a trailing backslash is trimmed first.
        assertTrue("test\\..".equals(AbsoluteFile.getParent("test")));
        assertTrue("test\\..\\..".equals(AbsoluteFile.getParent("test\\..")));
        assertTrue("test\\..\\bla".equals(AbsoluteFile.getParent("test\\..\\bla\\")));
        assertTrue("test\\..".equals(AbsoluteFile.getParent("test\\..\\bla")));
        assertTrue("test\\..\\bla\\..\\..".equals(AbsoluteFile.getParent("test\\..\\bla\\..")));

        // Each getParentFile adds one ".." to the relative part; the third call returns null.
        AbsoluteFile parent = new AbsoluteFile("test", "c:\\xc1\\sub", "test");
        parent = parent.getParentFile();
        assertTrue("test\\..".equals(parent.getRelative()));
        parent = parent.getParentFile();
        assertTrue("test\\..\\..".equals(parent.getRelative()));
        parent = parent.getParentFile();
        assertTrue(parent == null);

        // The ".%test" prefix is replaced by the base directory, so the absolute path is
        // "c:\\xc1\\sub\\test.txt".
        AbsoluteFile file = new AbsoluteFile(".%test", "c:\\xc1\\sub", ".%test\\test.txt");

        assertTrue("c:\\xc1\\sub\\test.txt".equals(file.getAbsolutePath()));
        String path = file.getParent();

        file = file.getParentFile();
        assertTrue(new File(path).equals(file));

        // The first step drops the file name and leaves the bare prefix; later steps append "..".
        assertTrue(".%test".equals(file.getRelative()));
        assertTrue("c:\\xc1\\sub".equals(file.getAbsolutePath()));

        path = file.getParent();
        file = file.getParentFile();
        assertTrue(new File(path).equals(file));

        assertTrue(".%test\\..".equals(file.getRelative()));
        assertTrue("c:\\xc1".equals(file.getAbsolutePath()));

        path = file.getParent();
        file = file.getParentFile();
        assertTrue(new File(path).equals(file));

        assertTrue(".%test\\..\\..".equals(file.getRelative()));
        assertTrue("c:\\".equals(file.getAbsolutePath()));

        path = file.getParent();
        file = file.getParentFile();
        // Above "c:\\" there is no parent, so null is returned.
        assertTrue(file == null);

    }

}
