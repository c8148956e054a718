package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-tree AbsoluteFileTest runs on Windows only; this checks the same rules with '/' paths.
 */
class AbsoluteFilePathTest {
    @TempDir
    File dir;

    @Test
    void parentsAndChildrenKeepTheRelativePathInStep() throws Exception {
        assertEquals("a/b", AbsoluteFile.getParent("a/b/c"));
        assertEquals("a/b", AbsoluteFile.getParent("a/b/"));
        assertEquals("a/../..", AbsoluteFile.getParent("a/.."));

        final File base = new File(dir, "base");
        new File(base, "sub/deep").mkdirs();
        final AbsoluteFile file = new AbsoluteFile(".%app", base.getPath(), ".%app/sub/x.txt");
        assertEquals(new File(base, "sub/x.txt"), file);
        AbsoluteFile parent = file.getParentFile();
        assertEquals(".%app/sub", parent.getRelative());
        assertEquals(new File(base, "sub"), parent);
        assertEquals(".%app/sub/deep", parent.listFiles()[0].getRelative());
        assertEquals(".%app/sub/deep/y.txt", parent.deriveFromChild(new File(base, "sub/deep/y.txt")).getRelative());

        parent = parent.getParentFile().getParentFile();
        assertEquals(".%app/..", parent.getRelative());
        assertEquals(dir, parent);
        while (parent.getParentFile() != null) {
            parent = parent.getParentFile();
        }
        assertNull(AbsoluteFile.getParent(parent.getPath()));
        assertEquals(new File(dir, "w/r.txt"), new AbsoluteFile(null, dir.getPath(), "w/r.txt"));
    }
}
