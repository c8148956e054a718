package org.jalvirix.updatesys.transport.exchange;

public class Constants {
    public final static String NAMESPACE_LASTCHANCE             = "lastchance";

    public final static String NAMESPACE_CHLG                   = "chlg";

    public final static String NAMESPACE_LIC                    = "lic";
    public final static String NAMESPACE_TRACK                  = "track";
    public final static String NAMESPACE_IDS                    = "ids";
    public final static String NAMESPACE_BATCH                  = "batch";
    public final static String NAMESPACE_PKG                    = "pkg";
    public final static String NAMESPACE_UID                    = "uid";

    /**
     * Contains a comma separated list of "java exceptions" to be logged.
     */
    public static final String EXCEPTIONS                       = "exception";

    /**
     * Can contain the dedupe mode
     */
    public static final String DEDUPE_MODE                      = "dedup";
    @Deprecated
    public static final String DEDUPE_MODE_DEPRECATED           = "dedupe";
    /**
     * Requesting changelog?
     */
    public static final String CHANGELOG_REQUESTED              = "chlg";

    public static final String LANGUAGE                         = "lng";
    /**
     * Can contain the requested destination revision
     */
    public final static String REQUESTED_DEST_REVISION          = "dst";
    public static final String AWFC_XZ_ENABLED                  = "awfcxz";
    public static final String ZIP_ENABLED                      = "zip";
    public static final String ZIP_XZ_SUPPORT_ENABLED           = "zipxz";
    @Deprecated
    public static final String RUNTYPE                          = "rt";
    /**
     * Is true, if we are requesting updates inside selftest mode.
     */
    public static final String SELFTEST                         = "st";
    public static final String TRACKING_CALL_DATA               = "data";
    public final static String JVM_64BIT                        = "jvm64";
    public final static String JVM_VERSION                      = "java";
    public final static String OPERATING_SYSTEM_64BIT           = "os64";
    public final static String PROTOCOL_VERSION                 = "pv";

    public final static String EXTENSIONS_TO_ADD                = "eip";
    public final static String EXTENSIONS_INSTALLED             = "eid";
    public final static String EXTENSIONS_TO_REMOVE             = "eir";
    public final static String JAR_NAME                         = "jn";
    public final static String JAR_DIFF_ENABLED                 = "jdiff";
    public final static String OPERATING_SYSTEM                 = "os";
    public final static String OPERATING_SYSTEM_RELEASE         = "osr";
    public final static String PUBLIC_KEY_HASH                  = "pkh";
    public final static String CLIENT_VERSION                   = "cv";
    /**
     * the currently known list revision of the repo (app,ext etc)
     */
    public final static String REPO_INSTALLED_REVISION          = "srev";
    /**
     * the list revision the updater wants to update to
     */
    public final static String REPO_REVISION                    = "rev";
    /**
     * the revision the watchdog wants to update the updater to
     */
    public final static String UPDATER_SUPER_REVISION           = "surev";
    /**
     * the list revision the updater wants to update to
     */
    public final static String UPDATER_REVISION                 = "urev";
    public final static String UID                              = "uid";
    public final static String REPO_NAME                        = "app";
    /**
     * This parameter contains a numeric value that can be used to group requests
     */
    public final static String STAGING_GROUP                    = "ct";
    public final static String REQUESTS_COUNT                   = "rcnt";
    public final static String ACTIVE_MINUTES_COUNT             = "mcnt";
    public final static String SESSION_COUNTER                  = "scnt";
    public final static String SESSION_START_TIME               = "stm";
    /**
     * Hardware id, which makes the UID obsolete
     */
    public final static String HARDWARE_ID                      = "hid";
    public final static String BASE_BOARD_UUID                  = "csp";
    public static final String BATCH_JOBS                       = "jobs";
    public static final String CPU_TYPE_ID                      = "cpi";
    public static final String BASE_BOARD_SERIAL                = "bbs";
    public static final String NETWORK_MAC                      = "mac";
    public static final String BATCH_REQUEST                    = "batch";
    public static final String BIOS_SERIAL                      = "bs";
    public static final String CPU_ARCHITECTUR                  = "arch";
    public static final String HARDWARE_ID_ACK                  = "hidAck";
    public static final String HARDWARE_ID_NEW                  = "hidNew";
    public static final String OLD_UID                          = "ouid";
    public static final String CUID                             = "cuid";
    public static final String CONNECT_BUILD_VERSION            = "cBuild";
    public static final String CONNECT_REVISION                 = "cRev";
    public static final String CONNECT_REPO                     = "cRepo";
    public final static String FILE_EXT_JARSIGNATURE            = ".jarSignature";
    public final static String FILE_EXT_SVN                     = ".svn";
    public final static String FILE_EXT_UPDATESIGNATURE         = ".updateSignature";
    public final static String FILE_EXT_DEDUPLICATIONSIGNATURE  = ".dedupSignature";
    public final static String FILE_EXT_REMOVEDFILE             = ".removed";
    public final static String FILE_EXT_PURGEDFILE              = ".purged";
    public final static String FILE_EXT_JAR                     = ".jar";
    public final static String CLIENT_OPTIONS                   = ".clientOptions";
    public final static String SERVER_OPTIONS                   = ".serverOptions";
    public final static String NL                               = "\r\n";
    public final static String FILE_EXT_UPDJARDIFF              = ".updJarDiff";
    public final static String CONTENT_APPFILELIST              = "AppFileList";
    public final static String CONTENT_CHANGELOG                = "ChangeLog";
    public final static String CONTENT_FILESETLISTV1            = "FileSetListV1";
    public final static String CONTENT_FILESETLISTV2            = "FileSetListV2";
    public final static String CONTENT_FILELISTV1               = "FileListV1";
    public final static String CONTENT_FILELISTV2               = "FileListV2";
    /**
     * Contentname to deliver ListRevision json objects
     */
    public final static String CONTENT_LISTREVV1                = "ListRevV1";
    /**
     * special Header indicating that this response goes into the Filecache
     */
    public final static String HTTP_HEADER_FCGI                 = "JCGI";
    public final static String JOB_RESPONSE_ACCEPT_HID          = "ACK_HID";
    public final static String JOB_RESPONSE_NEW_UID             = "UID";
    public final static String JOB_RESPONSE_REQUEST_HID_DETAILS = "HIDDetails";
    /**
     * job response when the update server wants to use the async db hid lookups. The client can pick up the uid later,
     * when it becomes available in the async queue
     */
    public final static String JOB_RESPONSE_WAITING_FOR_ASYNC_DB_LOOKUP = "ASYNC";
    public final static String JOB_RESPONSE_MONGO_ASYNC_QUEUE_FULL = "BUSY";
    public final static String JOB_RESPONSE_WAIT_FOR_HID        = "WAIT_HID";
    /**
     * nearby repos that also have the 'version' and 'branch' property, so the update clients can trigger an async update
     */
    public final static String SIBLING_REPOS                    = "repos";
    public final static String RESPONSE_HEADER_UPDATE_SERVER_VERSION = "X-USV";
    public final static String CONNECT_SERVICE_VERSION          = "csVer";
    public final static String RESUME                           = "resume";
    public final static String RESUME_POSITION                  = "rPos";
    public final static String RESUME_HISTORY                   = "rHist";
    /**
     * This is the status of the hwid method, it can have the following values: er (can not generate + Exception),
     * snerr(can not serialize), empty, the actual hwid
     */
    public final static String HARDWARE_ID_STATIC               = "hidSta";
    public final static String TPM_BOOT_COUNT                   = "bc";
    public final static String TPM_RESUME_COUNT                 = "rc";
    public static final String JOB_RESPONSE_SET_STAGING_GROUP   = "setGroup";
    public static final String REMOTE_STAGING_GROUP             = "rg";
    public static final String UPDATE_CYCLE_COUNT               = "cycle";
    public static final String GUI_VISIBLE                      = "gui";
    public static final String EVENT_GUI_HIDDEN                 = "guiHide";
    public static final String EVENT_GUI_SHOWN                  = "guiShow";
    public static final String EVENT_START_MANUAL_UPDATE        = "clickedTrayStart";

    public final static String CONNECT_SERVICE_DEPLOYER         = "csDep";
    public final static String CONNECT_SERVICE_PROVIDER         = "csPro";

    /**
     * Don't translate. This string goes into the statslog and is rendered by consoles.
     */
    public static final String EVENT_EXPERT_MODE_ENABLED        = "expEnabled";
    public static final String EVENT_EXPERT_MODE_DISABLED       = "expDisabled";
    public static final String EVENT_EXPERT_PASSWORD_FAILED     = "expFailed";
    public static final String JOB_RESPONSE_REPOS               = "repos";
    public static final String JAVA_VERSION                     = "jvm";
    public static final String EVENT_EXIT                       = "exit";
    public static final String EVENT_RESTART                    = "restart";
    public static final String EVENT_OPEN_SETTINGS              = "settings";

    public final static String JOB_RESPONSE_DEPENDENCIES        = "dependencies";
    public final static int    SERVER_PROTOCOL_VERSION_17_09_2019 = 1;
    /**
     * if the client failed to compute the hardware id or the hardware id is disabled by the client, the client can send this value instead
     * of a dummy value
     */
    public static final String VALUE_HARDWARE_ID_DISABLED_BY_CLIENT = "no";
    public static final String VALUE_HARDWARE_ID_UNSUPPORTED_BY_CLIENT = "na";
    public static final String SESSION_START_TIME_SYNC_TYPE = "stm_st";
    /**
     * boot time of client machine
     */
    public static final String BOOT_TIME = "bt";
    public static final String SYSTEM_INSTALLATION_TIME = "sit";
    /**
     * time since boot
     */
    public static final String UPTIME = "ut";

    public static final String EVENT_AFTER_REBOOT = "areboot";
    public static final String EVENT_REBOOT = "reboot";
}
