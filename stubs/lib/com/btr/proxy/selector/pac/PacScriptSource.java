// Replacement of the unavailable utility library: the source of a PAC script.
package com.btr.proxy.selector.pac;

import java.io.IOException;

public interface PacScriptSource {

    String getScriptContent() throws IOException;

    boolean isScriptValid();
}
