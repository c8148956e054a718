package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;

/**
 * Which files and folders below a directory an uninstallation removes: those whose relative path
 * (the directory included, e.g. ".%MYDATA/protected/a.txt") matches one of the include patterns
 * and none of the exclude patterns.
 */
@StorableDoc("Files below dir that match an include pattern and no exclude pattern are removed on uninstallation")
public class UninstallRule implements Storable {
    @StorableDoc("The directory - dynamic .% pathes are allowed")
    @StorableExample("\".%MYDATA\"")
    private String   dir;

    @StorableDoc("Regular expressions on the relative path of each file and folder, dir included ('/' separated)")
    @StorableExample("[\".*\"]")
    private String[] include;

    @StorableDoc("Regular expressions on the relative path of each file and folder, dir included ('/' separated)")
    @StorableExample("[\".*/protected/.*\"]")
    private String[] exclude;

    public UninstallRule dir(final String dir) {
        setDir(dir);
        return this;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(final String dir) {
        this.dir = dir;
    }

    public String[] getInclude() {
        return include;
    }

    public void setInclude(final String[] include) {
        this.include = include;
    }

    public String[] getExclude() {
        return exclude;
    }

    public void setExclude(final String[] exclude) {
        this.exclude = exclude;
    }
}
