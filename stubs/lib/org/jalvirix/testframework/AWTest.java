// Replacement of the unavailable utility library: base of the project's in-tree checks.
package org.jalvirix.testframework;

import java.io.IOException;

public abstract class AWTest {
    public AWTest() {
    }

    public abstract void runTest() throws Exception;

    /** Fails the running test when b is false. */
    public static void assertTrue(final boolean b) {
        if (!b) {
            throw new AssertionError("Assertion failed");
        }
    }

    /** Runs the test class whose main() calls this: a new instance of it, then its runTest(). */
    public static void run() throws IOException {
        final Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        if (!AWTest.class.isAssignableFrom(caller)) {
            throw new IllegalStateException(caller.getName() + " is no " + AWTest.class.getSimpleName());
        }
        runTest(caller.asSubclass(AWTest.class));
    }

    static void runTest(final Class<? extends AWTest> test) throws IOException {
        System.out.println("Run test " + test.getName());
        try {
            test.getConstructor().newInstance().runTest();
        } catch (final java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Test " + test.getName() + " could not be created", e.getCause());
        } catch (final IOException | RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalStateException("Test " + test.getName() + " failed", e);
        }
        System.out.println("Test " + test.getName() + " OK");
    }
}
