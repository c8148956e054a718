/*
 * Holds the per-path filter settings a server applies when deciding whether a requesting client
 * receives a path. These are an architecture string, a set of lowercase parent IDs, and tristate
 * flags for operating system families, OS and JVM bitness, plus the dedupe and raw markers. Every
 * copy operation goes through set(options, merge). With merge false each property is overwritten,
 * even with NOTSET or null; with merge true only properties set in the source replace the
 * target's. clone builds a full copy this way, write overlays in place, and the static merge
 * overlays a newer instance onto a copy of a root instance.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;
import org.jalvirix.utils.StringUtils;

/**
 *
 * The {@link ServerOptions} class is used to decide who is allowed to download a path and who will not get it.
 *
 */
@StorableDoc("*.serveroptions files can be generated in the AdminTool. \r\n"
        + "\"ServerOptions documentation\":https://docs.vendor.example/projects/connect-system-documentation/wiki/ServerOptions\r\n"
        + "These files are used to distribute files only if the requesting client matches the filter.")
public class ServerOptions implements Storable {
    /**
     * Anonymous subclass so the storage library can read the full generic type ServerOptions when
     * restoring instances.
     */
    public static final TypeRef<ServerOptions> TYPE = new TypeRef<ServerOptions>(ServerOptions.class) {
    };

    /**
     * Prints the serialized form of a freshly built instance, so the output shows every property
     * at its default: arch and parentIDList null, all flags NOTSET.
     */
    public static void main(final String[] args) throws FlexiMapperException {
        final ServerOptions co = new ServerOptions();
        System.out.println(FlexiUtils.serializeConfigStorable(co));
    }

    /**
     * (Merges / Overwrites) options from the source options into the target options.
     *
     * @param newOptions
     * @param rootOptions
     */
    public static ServerOptions merge(final ServerOptions newOptions, final ServerOptions rootOptions) {
        // A null side is not copied: the other argument is returned itself, so later changes to
        // the result also change that argument; with both null the result is null.
        if (newOptions == null) {
            return rootOptions;
        } else if (rootOptions == null) {
            return newOptions;
        } else {
            // Cloning first keeps rootOptions untouched, since set in merge mode adds IDs into the
            // target's own parent ID set, and clone gives the copy a fresh set through
            // setParentIDList.
            final ServerOptions ret = rootOptions.clone();
            // Overlay in merge mode: for example root linux FALSE, arch X86 and new linux NOTSET,
            // arch ARM give a result with linux FALSE and arch ARM.
            ret.set(newOptions, true);
            return ret;
        }
    }

    @StorableDoc("If set, the path is distributed if the client's system architecture matches.\r\n"
            + "Options:  NA, X86, ARM, PPC," + "SPARC, IA64, RISCV")
    @StorableExample("\"X86\"")
    protected String         arch        = null;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", BSD systems won't get the path")
    protected BooleanTristate     bsd         = BooleanTristate.NOTSET;

    @StorableDoc("--reserved--")
    protected BooleanTristate     dedupe      = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", Connect Clients running on a 32 Bit JVM won't get the path")
    protected BooleanTristate     jvm32Bit    = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", Connect Clients running on a 64 Bit JVM won't get the path")
    protected BooleanTristate     jvm64Bit    = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", LINUX systems won't get the path")
    protected BooleanTristate     linux       = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", MAC systems won't get the path")
    protected BooleanTristate     mac         = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", 32 Bit systems won't get the path")
    protected BooleanTristate     os32Bit     = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", 64 Bit systems won't get the path")
    protected BooleanTristate     os64Bit     = BooleanTristate.NOTSET;

    /**
     * Kept lowercase through setParentIDList and the merge branch of set; setParentIDList never
     * stores an empty set, so an empty list is held as null.
     */
    @StorableDoc("This path will only be distributed to clients that request at least one of the ids listed in this field. \r\n"
            + "Every client always requests these \"Auto-IDs\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Optional_extensions : \r\n"
            + "-> Group-ID (Can be used to distribute the path only to certain staging groups - example: distribute only if the client is in group beta):<namespace>/group.<groupid|ALL>, \r\n"
            + "-> Sibling-ID(can be used to distribute the path only of the client has <target-repo-namespace> installed - example: distribute only if repo 'B' is installed.): <target-repo-namespace> ")
    protected HashSet<String>     parentIDList = null;

    @StorableDoc("If set to \"TRUE\", the server won't execute any type of special handling on the file - no ZIP/JAR validation or anything like this. \r\n"
            + "Set this flag to \"TRUE\" if the file extension does not reflect the actual file content. To date(08.06.2022) setting the flag to \"TRUE\" means: No JAR-DIFF, No JAR-validation.")
    protected BooleanTristate     raw         = BooleanTristate.NOTSET;

    @StorableDoc("Default by inheritance: \"TRUE\": If set to \"FALSE\", WINDOWS systems won't get the path")
    protected BooleanTristate     windows     = BooleanTristate.NOTSET;

    @Override
    public ServerOptions clone() {
        // Copies with merge false, so NOTSET and null values are reproduced and the parent ID set
        // is a new one rather than shared.
        final ServerOptions ret = new ServerOptions();
        ret.set(this);
        return ret;

    }

    public String getArch() {
        return this.arch;
    }

    public BooleanTristate getBsd() {
        return this.bsd;
    }

    public BooleanTristate getDedupe() {
        return this.dedupe;
    }

    public BooleanTristate getJvm32Bit() {
        return this.jvm32Bit;
    }

    public BooleanTristate getJvm64Bit() {
        return this.jvm64Bit;
    }

    public BooleanTristate getLinux() {
        return this.linux;
    }

    public BooleanTristate getMac() {
        return this.mac;
    }

    public BooleanTristate getOs32Bit() {
        return this.os32Bit;
    }

    public BooleanTristate getOs64Bit() {
        return this.os64Bit;
    }

    /**
     * Returns the internal set itself, so a caller that changes it changes this instance.
     */
    public HashSet<String> getParentIDList() {
        return this.parentIDList;
    }

    public BooleanTristate getRaw() {
        return this.raw;
    }

    public BooleanTristate getWindows() {
        return this.windows;
    }

    /**
     * add or remove all properties from the source
     *
     * @param options
     */
    public void set(final ServerOptions options) {
        // Full overwrite: properties that are NOTSET or null in the source reset the same
        // properties here.
        this.set(options, false);
    }

    /**
     * @param options
     * @param merge
     *            if true, only properties that are set in the source are taken over
     */
    public void set(final ServerOptions options, final boolean merge) {
        if (options != null) {
            // In force mode every branch below copies unconditionally; in merge mode a flag is
            // taken only when not NOTSET, arch only when non-empty, and parent IDs only when the
            // source set is non-null.
            final boolean forceSet = !merge;
            // Each flag goes through BooleanTristate.valueOf before the NOTSET test, the same
            // conversion the setters apply.
            final BooleanTristate is32BitJvm = BooleanTristate.valueOf(options.getJvm32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitJvm) {
                this.setJvm32Bit(is32BitJvm);
            }
            final BooleanTristate is64BitJvm = BooleanTristate.valueOf(options.getJvm64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitJvm) {
                this.setJvm64Bit(is64BitJvm);
            }
            final BooleanTristate isLinux = BooleanTristate.valueOf(options.getLinux());
            if (forceSet || BooleanTristate.NOTSET != isLinux) {
                this.setLinux(isLinux);
            }
            final BooleanTristate isMac = BooleanTristate.valueOf(options.getMac());
            if (forceSet || BooleanTristate.NOTSET != isMac) {
                this.setMac(isMac);
            }
            final BooleanTristate isWindows = BooleanTristate.valueOf(options.getWindows());
            if (forceSet || BooleanTristate.NOTSET != isWindows) {
                this.setWindows(isWindows);
            }
            final BooleanTristate isBsd = BooleanTristate.valueOf(options.getBsd());
            if (forceSet || BooleanTristate.NOTSET != isBsd) {
                this.setBsd(isBsd);
            }

            final BooleanTristate is32BitOS = BooleanTristate.valueOf(options.getOs32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitOS) {
                this.setOs32Bit(is32BitOS);
            }
            final BooleanTristate is64BitOS = BooleanTristate.valueOf(options.getOs64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitOS) {
                this.setOs64Bit(is64BitOS);
            }
            final BooleanTristate dedupe = BooleanTristate.valueOf(options.getDedupe());
            if (forceSet || BooleanTristate.NOTSET != dedupe) {

                this.setDedupe(dedupe);
            }

            final BooleanTristate raw = BooleanTristate.valueOf(options.getRaw());
            if (forceSet || BooleanTristate.NOTSET != raw) {

                this.setRaw(raw);
            }

            final String arch = options.getArch();
            // StringUtils.isNotEmpty makes an empty source arch count as unset in merge mode; in
            // force mode it reaches setArch, which stores null.
            if (forceSet || StringUtils.isNotEmpty(arch)) {
                this.setArch(arch);
            }
            final HashSet<String> parentIDs = options.getParentIDList();
            if (forceSet || parentIDs != null) {

                final HashSet<String> list = this.getParentIDList();
                // Replacing goes through setParentIDList, which builds a new lowercased set, so
                // the source's set is never shared; an empty source set ends up as null here.
                if (forceSet || list == null) {
                    this.setParentIDList(parentIDs);
                } else {
                    // Merging into an existing set forms a union in place: target {beta} plus
                    // source {Alpha, null} gives {beta, alpha}, with null entries dropped.
                    if (parentIDs != null) {
                        for (final String id : parentIDs) {
                            if (id != null) {
                                // Locale.ENGLISH keeps lowercasing independent of the default
                                // locale, matching setParentIDList so both paths store the same
                                // form.
                                list.add(id.toLowerCase(Locale.ENGLISH));
                            }
                        }
                    }
                }
            }
        }

    }

    public void setArch(final String arch) {
        // Empty and null are treated alike and stored as null, so merge mode in set treats both as
        // unset.
        if (StringUtils.isEmpty(arch)) {
            this.arch = null;
        } else {

            this.arch = arch;
        }
    }

    public void setBsd(final BooleanTristate bsd) {
        // Every tristate setter converts through BooleanTristate.valueOf before storing.
        this.bsd = BooleanTristate.valueOf(bsd);
    }

    public void setDedupe(final BooleanTristate dedupe) {
        this.dedupe = BooleanTristate.valueOf(dedupe);
    }

    public void setJvm32Bit(final BooleanTristate jvm32Bit) {
        this.jvm32Bit = BooleanTristate.valueOf(jvm32Bit);
    }

    public void setJvm64Bit(final BooleanTristate jvm64Bit) {
        this.jvm64Bit = BooleanTristate.valueOf(jvm64Bit);
    }

    public void setLinux(final BooleanTristate linux) {
        this.linux = BooleanTristate.valueOf(linux);
    }

    public void setMac(final BooleanTristate mac) {
        this.mac = BooleanTristate.valueOf(mac);
    }

    public void setOs32Bit(final BooleanTristate os32Bit) {
        this.os32Bit = BooleanTristate.valueOf(os32Bit);
    }

    public void setOs64Bit(final BooleanTristate os64Bit) {
        this.os64Bit = BooleanTristate.valueOf(os64Bit);
    }

    public void setParentIDList(final HashSet<String> parentIDList) {
        // Null or empty input stores null; otherwise a new set is built with null entries dropped
        // and IDs lowercased, so {Beta, beta, null} becomes {beta}.
        if (parentIDList != null && parentIDList.size() != 0) {
            final HashSet<String> ret = new HashSet<String>();
            for (final String id : parentIDList) {
                if (id != null) {
                    ret.add(id.toLowerCase(Locale.ENGLISH));
                }
            }
            this.parentIDList = ret;
        } else {
            this.parentIDList = null;
        }
    }

    public void setRaw(final BooleanTristate raw) {
        this.raw = BooleanTristate.valueOf(raw);
    }

    public void setWindows(final BooleanTristate windows) {
        this.windows = BooleanTristate.valueOf(windows);
    }

    /**
     * updates options that are set in source
     *
     * @param options
     */
    public void write(final ServerOptions options) {
        // Same as set with merge true: unset source values leave this instance's values in place,
        // and source parent IDs are added to an existing set.
        this.set(options, true);
    }

}
