/*
 * Holds the options that apply to one referenced file: tristate flags, deprecated command-line and
 * service execution settings with their replacement executes list, a failure action, display names
 * and target builds. The storage annotations declare validation rules and availability and
 * deprecation markers for the storage framework; the class itself only keeps the values. clone
 * makes a shallow copy, and write lays another instance over this one, taking only the values the
 * source actually set. Several getters fill gaps: getFailedAction defaults to REVERT, and
 * _getLocalizedName falls back from the localized map to the deprecated name and then to a value
 * supplied by the caller.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.Date;

import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.BuildsInfo;
import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDeprecatedSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidateCondition2;
import org.jalvirix.storage.StorableValidateRegex;
import org.jalvirix.storage.StorableValidationLogic;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.utils.StringUtils;

/**
 * The class-level conditions reject a null value and an object whose non-default values number
 * zero, so a file must set at least one option to validate.
 */
@StorableDoc("*.clientoptions files can be generated via \"AdminTool CLI\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Cli")
@StorableValidateCondition(value = "{§eq:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Must not be null but a valid ClientOption JSON")
@StorableValidateCondition2(value = "{§nondefaults:{§size:0}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Must not be an empty object")
@AllowNonStorableObjects({ Date.class })
public class ClientOptions implements Storable {

    // Shared type token for ClientOptions; the empty braces create an anonymous subclass of
    // TypeRef.
    public final static TypeRef<ClientOptions> TYPE = new TypeRef<ClientOptions>(ClientOptions.class) {
    };

    // Starts at NOTSET rather than null, so write on an untouched source leaves the target's value
    // alone. The condition rejects null.
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("If enabled, the client will delete the referenced file after executing the ClientOptions. Warning: The server does not know about this deletion and will continue to use this file for \"Deduplication\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Deduplication and \"Jar-Diff\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Jar_diff")
    private BooleanTristate deleteAfterClientOptions = BooleanTristate.NOTSET;

    // Defaults to NOTSET for the same reason; write copies it only when the source's value is not
    // NOTSET.
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("If enabled, the client will mark the referenced file as an executable file (This is mainly used on Linux and MAC)")
    private BooleanTristate                               executable                     = BooleanTristate.NOTSET;

    // Deprecated execution flag; clone and write still carry it so older data keeps its meaning.
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("*For signed Connect Service Packages only!* if enabled, the package will be executed in the Connect-Self-Update SELF-TEST process via \"Connect-Service\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Connect_Service")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes' instead.")
    @Deprecated
    private BooleanTristate                               executeSelfTestService         = BooleanTristate.NOTSET;

    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("*For signed Connect Service Packages only!* if enabled, the package will be executed in the Connect-Self-Update SELF-TEST process by asking the user for Permission Elevation (Admin/UAC). If enabled, the client will always try to execute via \"Connect-Service\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Connect_Service first")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes' instead.")
    @Deprecated
    private BooleanTristate                               executeSelfTestServiceFallback = BooleanTristate.NOTSET;

    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("*For signed Connect Service Packages only!* if enabled, the package will be executed during the regular package installation via \"Connect-Service\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Connect_Service")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes' instead.")
    @Deprecated
    private BooleanTristate                               executeService                 = BooleanTristate.NOTSET;

    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null but on of TRUE|FALSE|UNSET")
    @StorableDoc("*For signed Connect Service Packages only!* if enabled, the package will be executed during the regular package installation by asking the user for Permission Elevation (Admin/UAC). If enabled, the client will always try to execute via \"Connect-Service\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Connect_Service first")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes' instead.")
    @Deprecated
    private BooleanTristate                               executeServiceFallback         = BooleanTristate.NOTSET;

    // Null means no regex was given. The validator accepts null but rejects a non-null value that
    // is not a valid regular expression.
    @StorableDoc("Defines a regular expression that is matched against the outputs of installCMDLine or Connect Service executes. The step will fail if the regular expression cannot be found in stdout or stderr. If no regular expression is given, the client will use the default: Connect Service:Connect-Service-Result:Success; CMDLine:.?")
    @StorableValidateRegex(message = "Must be null or a valid regular expression", nullAllowed = true)
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes[*].resultMapping' instead.")
    @Deprecated
    private String                                        executionSuccessRegex;

    // Left null when unset, so that getFailedAction can supply REVERT and write can tell an unset
    // value from an explicit one.
    @StorableDoc("Define how to handle a installation step error. IGNORE or REVERT all changes")
    private FailedAction                                  failedAction                   = null;

    // Validation fails on an empty list or on any null or empty entry. It warns when this is set
    // but neither a process result mapping nor executionSuccessRegex is present. clone and write
    // copy it only when it has at least one element.
    @StorableDoc("A Commandline that will get executed when the file or the clientoptions file changes. Placeholders: %filepath% (path to referenced file), %fileparentpath%, %connectpath% (path to ConnectM.jar),%javabinary% (Path to Connect java binary),%selftest% (true if the calling client is in self-test mode). Enviromental Variables: Connect-java,Connect-path,Connect-selftest\r\n\r\nWarning: The run-in directory is always the parent of the *.clientOptions file. Always define the path to the executable absolute. Use the placeholder properties if required. \"Dynamic Path Links\":https://docs.vendor.example/projects/connect-system-documentation/wiki/Dynamic_Link_pathes are supported as well (Since 19.05.2022)")
    @StorableValidateCondition(value = "{§or:[{§eq:[]},{§exists:true,§ne:null,§in:[null,\"\"]}]}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Commandline list must contain at least one entry, but no empty or null entries")
    @StorableValidateCondition2(level = FailLevel.WARNING, value = "{§§this:{§ne:null},§parent.getProcessResultMapping:null,§parent.executionSuccessRegex:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Also set \r\n'executionSuccessRegex' for Connect Clients < 27.06.2022 and \r\n'processResultMapping' for Connect Clients > 27.06.2022")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'executes' instead.")
    @Deprecated
    private String[]                                      installCMDLine                 = null;

    // Warns when installCMDLine is set but no name is given. _getLocalizedName returns this when
    // localizedName is null and also stores it as the "en" entry.
    @StorableDoc("The name for a clientoption. It will be shown while the ClientOptions is applied.")
    @StorableValidateCondition(level = FailLevel.WARNING, value = "{§§parent.installCMDLine:{§exists:true,§ne:null},§§this:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Define a readable name for  the process in 'installCMDLine'")
    @StorableDeprecatedSince(value = "2022-06-27T17:42+0200", message = "Use 'localizedName' instead.")
    @Deprecated
    private String                                        name;

    // Same warning as name. _getLocalizedName may add an "en" entry to this map, so the stored map
    // can change on a read.
    @StorableAvailableSince(value = "2022-06-27T17:42+0200", message = "Use 'name' if the target Connect Client Buildtime is lower, or both.")
    @StorableDoc("The name for a clientoption. It will be shown while the ClientOptions is applied.")
    @StorableValidateCondition(level = FailLevel.WARNING, value = "{§§parent.installCMDLine:{§exists:true,§ne:null},§§this:null}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Define a readable localizedName for  the process in 'installCMDLine'")
    private LocaleMap                                     localizedName;

    // Replaces the deprecated installCMDLine and execute*Service fields. write replaces the whole
    // array when the source has one, with no per-element merge.
    @StorableDoc("Execute a Script, Connect Service package or commandline")
    @StorableAvailableSince(value = "2022-06-27T17:42+0200", message = "use installCMDLine or execute*Service for older clients")
    private Exec[]                                        executes;

    public Exec[] getExecutes() {
        return executes;
    }

    public void setExecutes(Exec[] executes) {
        this.executes = executes;
    }

    public LocaleMap getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(LocaleMap localizedName) {
        this.localizedName = localizedName;
    }

    // Its storage annotations sit on the getter below, not on the field.
    private BuildsInfo targetBuilds;

    @StorableAvailableSince("2023-02-24T16:26+0200")
    @StorableDoc("Information about the target Clients this configuration should be used with. ")
    public BuildsInfo getTargetBuilds() {
        return targetBuilds;
    }

    public void setTargetBuilds(BuildsInfo clientInfo) {
        this.targetBuilds = clientInfo;
    }

    // Copies each field whose value is not null, and installCMDLine only when it is non-empty, so
    // skipped fields keep the constructor defaults (NOTSET or null). Arrays, the LocaleMap and
    // targetBuilds are assigned by reference, so the copy shares those instances with this object.
    @Override
    public ClientOptions clone() {
        ClientOptions ret = new ClientOptions();
        // A null tristate is not copied, so the copy keeps NOTSET; for example, a null executable
        // becomes NOTSET in the result.
        if (executable != null) {
            ret.executable = executable;
        }
        // An empty array is skipped, so the copy's installCMDLine stays null rather than length 0.
        if (installCMDLine != null && installCMDLine.length > 0) {
            ret.installCMDLine = installCMDLine;
        }
        if (deleteAfterClientOptions != null) {
            ret.deleteAfterClientOptions = deleteAfterClientOptions;
        }

        if (executeService != null) {
            ret.executeService = executeService;
        }
        if (executeServiceFallback != null) {
            ret.executeServiceFallback = executeServiceFallback;
        }
        if (executeSelfTestService != null) {
            ret.executeSelfTestService = executeSelfTestService;
        }
        if (executeSelfTestServiceFallback != null) {
            ret.executeSelfTestServiceFallback = executeSelfTestServiceFallback;
        }
        if (name != null) {
            ret.name = name;
        }
        if (localizedName != null) {
            ret.localizedName = localizedName;
        }
        if (executionSuccessRegex != null) {
            ret.executionSuccessRegex = executionSuccessRegex;
        }
        if (executes != null) {
            ret.executes = executes;
        }
        if (failedAction != null) {
            ret.failedAction = failedAction;
        }
        if (targetBuilds != null) {
            ret.targetBuilds = targetBuilds;
        }
        return ret;
    }

    // The tristate getters pass the stored value through BooleanTristate.valueOf before returning
    // it; write compares these results with NOTSET.
    public BooleanTristate getDeleteAfterClientOptions() {
        return BooleanTristate.valueOf(deleteAfterClientOptions);
    }

    public BooleanTristate getExecutable() {
        return BooleanTristate.valueOf(executable);
    }

    @Deprecated
    public BooleanTristate getExecuteSelfTestService() {
        return BooleanTristate.valueOf(executeSelfTestService);
    }

    @Deprecated
    public BooleanTristate getExecuteSelfTestServiceFallback() {
        return BooleanTristate.valueOf(executeSelfTestServiceFallback);
    }

    @Deprecated
    public BooleanTristate getExecuteService() {
        return BooleanTristate.valueOf(executeService);
    }

    @Deprecated
    public BooleanTristate getExecuteServiceFallback() {
        return BooleanTristate.valueOf(executeServiceFallback);
    }

    @Deprecated
    public String getExecutionSuccessRegex() {
        return executionSuccessRegex;
    }

    // An unset action reads as REVERT. For example, a fresh instance returns REVERT, and after
    // setFailedAction(IGNORE) it returns IGNORE.
    public FailedAction getFailedAction() {
        if (failedAction == null) {
            return FailedAction.REVERT;
        }
        return failedAction;
    }

    @Deprecated
    public String[] getInstallCMDLine() {
        return installCMDLine;
    }

    @Deprecated
    public String getName() {
        return name;
    }

    // Most tristate setters store the value after BooleanTristate.valueOf, matching what the
    // getters return.
    public void setDeleteAfterClientOptions(BooleanTristate deleteAfterClientOptions) {
        this.deleteAfterClientOptions = BooleanTristate.valueOf(deleteAfterClientOptions);
    }

    public void setExecutable(BooleanTristate executable) {
        this.executable = BooleanTristate.valueOf(executable);
    }

    @Deprecated
    public void setExecuteSelfTestService(BooleanTristate executeSelfTestService) {
        this.executeSelfTestService = BooleanTristate.valueOf(executeSelfTestService);
    }

    // This setter and setExecuteServiceFallback store the argument as given, without valueOf, so a
    // null argument stays null in the field.
    @Deprecated
    public void setExecuteSelfTestServiceFallback(BooleanTristate executeSelfTestServiceFallback) {
        this.executeSelfTestServiceFallback = executeSelfTestServiceFallback;
    }

    @Deprecated
    public void setExecuteService(BooleanTristate executeService) {
        this.executeService = BooleanTristate.valueOf(executeService);
    }

    @Deprecated
    public void setExecuteServiceFallback(BooleanTristate executeServiceFallback) {
        this.executeServiceFallback = executeServiceFallback;
    }

    @Deprecated
    public void setExecutionSuccessRegex(String installCMDSuccessRegex) {
        this.executionSuccessRegex = installCMDSuccessRegex;
    }

    // Passing null clears the action, and getFailedAction then falls back to REVERT.
    public void setFailedAction(FailedAction executeFailedAction) {
        this.failedAction = executeFailedAction;
    }

    @Deprecated
    public void setInstallCMDLine(String[] install) {
        this.installCMDLine = install;
    }

    @Deprecated
    public void setName(String name) {
        this.name = name;
    }

    // Lays the given options over this object, copying only what the source set: tristates whose
    // getter is not NOTSET, a non-empty installCMDLine, and non-null strings, arrays, LocaleMap
    // and failedAction. For example, if the target has executable TRUE and the source has
    // executable NOTSET and failedAction IGNORE, the target keeps TRUE and takes IGNORE. An unset
    // source value never clears a target value.
    public void write(ClientOptions clientOptions) {
        // The test reads through the getter, but the raw field is what gets assigned.
        if (BooleanTristate.NOTSET.equals(clientOptions.getExecutable()) == false) {
            this.executable = clientOptions.executable;
        }
        if (BooleanTristate.NOTSET.equals(clientOptions.getExecuteService()) == false) {
            this.executeService = clientOptions.executeService;
        }
        if (BooleanTristate.NOTSET.equals(clientOptions.getExecuteServiceFallback()) == false) {
            this.executeServiceFallback = clientOptions.executeServiceFallback;
        }
        if (BooleanTristate.NOTSET.equals(clientOptions.getExecuteSelfTestService()) == false) {
            this.executeSelfTestService = clientOptions.executeSelfTestService;
        }
        if (BooleanTristate.NOTSET.equals(clientOptions.getExecuteSelfTestServiceFallback()) == false) {
            this.executeSelfTestServiceFallback = clientOptions.executeSelfTestServiceFallback;
        }
        if (BooleanTristate.NOTSET.equals(clientOptions.getDeleteAfterClientOptions()) == false) {
            this.deleteAfterClientOptions = clientOptions.deleteAfterClientOptions;
        }
        // A null or empty source command line leaves the target's command line unchanged.
        if (clientOptions.installCMDLine != null && clientOptions.installCMDLine.length > 0) {
            this.installCMDLine = clientOptions.installCMDLine;
        }

        if (clientOptions.executionSuccessRegex != null) {
            this.executionSuccessRegex = clientOptions.executionSuccessRegex;
        }
        // Assigned by reference, so this object and the source then share the same Exec array.
        if (clientOptions.executes != null) {
            this.executes = clientOptions.executes;
        }
        if (clientOptions.name != null) {
            this.name = clientOptions.name;
        }
        if (clientOptions.localizedName != null) {
            this.localizedName = clientOptions.localizedName;
        }
        if (clientOptions.failedAction != null) {
            this.failedAction = clientOptions.failedAction;
        }

    }

    // Resolves the display name. With no localized map it uses the deprecated name. Otherwise it
    // first makes sure an "en" entry exists, filled from name, then calls resolve. An empty result
    // is replaced by fallback.
    public String _getLocalizedName(String fallback) {
        String ret;
        if (this.localizedName == null) {
            ret = this.getName();
        } else {
            // Writes into the stored map, so the change persists and is visible to any copy made
            // by clone or write that shares the map. When name is null, the value put is null.
            if (this.localizedName.get("en") == null) {
                this.localizedName.put("en", this.name);
            }
            ret = this.localizedName.resolve();
        }
        // For example, with localizedName null, name null and fallback "Install", ret is null, so
        // "Install" is returned.
        if (StringUtils.isEmpty(ret)) {
            ret = fallback;
        }
        return ret;
    }
}
