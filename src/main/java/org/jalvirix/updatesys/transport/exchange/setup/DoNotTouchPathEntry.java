package org.jalvirix.updatesys.transport.exchange.setup;

import java.util.regex.Pattern;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;

/**
 * A path pattern (regular expression on the relative path, e.g. ".%AVALON.*") the installer must not
 * touch.
 */
public class DoNotTouchPathEntry implements Storable {
    @StorableDoc("Regular expression on the relative path")
    private String        pattern;

    @StorableDoc("What to do with a matching path")
    private OnMatchAction onMatchAction = OnMatchAction.SKIP;

    private Pattern       _pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
        this._pattern = null;
    }

    public OnMatchAction getOnMatchAction() {
        return onMatchAction;
    }

    public void setOnMatchAction(final OnMatchAction onMatchAction) {
        this.onMatchAction = onMatchAction;
    }

    /**
     * The compiled pattern, or null if none is set. An invalid expression throws.
     */
    public Pattern _getPattern() {
        Pattern ret = _pattern;
        if (ret == null && pattern != null) {
            _pattern = ret = Pattern.compile(pattern);
        }
        return ret;
    }
}
