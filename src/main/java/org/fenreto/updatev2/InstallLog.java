package org.fenreto.updatev2;

import java.util.ArrayList;

/**
 * The relative paths an installation touched, in the order they were touched.
 */
public class InstallLog extends ArrayList<String> {

}
