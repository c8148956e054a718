package org.fenreto.uninstaller;

public class Uninstaller {

    public static void run() {
    }

}
