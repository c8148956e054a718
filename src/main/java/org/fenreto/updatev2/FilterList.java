package org.fenreto.updatev2;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jalvirix.storage.Storable;

/**
 * The hosts a proxy is used for. Entries are host names or addresses, "*" matching any part; a
 * whitelist allows only matching hosts, a blacklist all others.
 */
public class FilterList implements Storable {
    public static enum Type {
        WHITELIST,
        BLACKLIST
    }

    private Type     type    = Type.BLACKLIST;
    private String[] entries = new String[0];

    public FilterList() {
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String[] getEntries() {
        return entries;
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    /**
     * @param host
     *            the host to connect to
     * @param ip
     *            its address, or null if not known
     * @return true if the proxy may be used for this host
     */
    public boolean validate(String host, String ip) {
        boolean matches = false;
        if (entries != null) {
            for (String entry : entries) {
                final Pattern pattern = Pattern.compile(Pattern.quote(entry.trim().toLowerCase(Locale.ENGLISH)).replace("*", "\\E.*\\Q"));
                if ((host != null && pattern.matcher(host.toLowerCase(Locale.ENGLISH)).matches()) || (ip != null && pattern.matcher(ip).matches())) {
                    matches = true;
                    break;
                }
            }
        }
        return type == Type.WHITELIST ? matches : !matches;
    }
}
