// Replacement of the unavailable utility library: information about target client builds; the project only stores it, so it keeps whatever JSON object it gets.
package org.jalvirix.storage;

import java.util.HashMap;

public class BuildsInfo extends HashMap<String, Object> implements Storable {
}
