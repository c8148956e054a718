/*
 * Stored description of an external process to run. It holds the command line, optional
 * preconditions, the elevation modes to try, the working directory and a timeout. It also holds
 * regular expressions applied to console lines for error, status and progress text, and result
 * mappings that choose an action from the outcome. The annotations state the rules the stored form
 * must meet, but the class itself only keeps values through getters and setters and checks nothing
 * when they are set.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;

import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableLink;
import org.jalvirix.storage.StorableSee;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidateCondition2;
import org.jalvirix.storage.StorableValidateCondition3;
import org.jalvirix.storage.StorableValidateRegex;
import org.jalvirix.storage.StorableValidationLogic;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;

@StorableAvailableSince("2022-06-27T17:42+0200")
public class Exec implements Storable {
    @StorableDoc("If you have entries in the repo_*.json.processes list, these processes will get locked and you cannot access, modify, execute, delete them. If you need to work on them, add them to this list")
    private String[]            allowAccess;

    /**
     * Three checks apply to cmd. The first fails on null. The second fails on an empty array or on
     * any null or empty entry. The third only warns when an entry contains a %word% token other
     * than javabinary, selftest, connectpath, filepath or fileparentpath. So ["%foo%/a.bat"] draws
     * a warning, while ["%filepath%"] does not.
     */
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null")
    @StorableValidateCondition2(value = "{§or:[{§eq:[]},{§exists:true,§ne:null,§in:[null,\"\"]}]}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "cmd must contain at least one entry, but no empty or null entries")
    @StorableValidateCondition3(value = "{§any:{§regex:\".*\\\\%[\\\\w_\\\\d]+\\\\%.*\",§not:{§regex:\".*(\\\\%javabinary\\\\%|\\\\%selftest\\\\%|\\\\%connectpath\\\\%|\\\\%filepath\\\\%|\\\\%fileparentpath\\\\%).*\"}}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Unknown %replacer%. Please check for typos", level = FailLevel.WARNING)
    @StorableDoc("The commandline. Each parameter should be an array entry.\r\n"
            + "Do not use cmd /c for *.bat files, but simple [\".%DYNLINK/mybat.bat\",\"param1\"].\r\n" + "Execute Connect-Service packages like an *.exe [\".%DYNLINK/package.zip\"]. Parameters are not allowed for Connect-Service packages.  You can use dynamic link replacer, and further replacers like %fileparentpath%, %filepath% (ClientOptions) and %connectpath%,%selftest%,%javabinary%,%jre%,%jre_w%")
    @StorableExample("[\".%MY_APP/install.bat\"]")
    private String[]            cmd;

    /**
     * Left null unless set, since no default is assigned.
     */
    @StorableDoc("Execute only if the conditions resolve to true. The conditions are matched against an instance of ExecuteConditionMatcher. Alternativly, a match against a filepath is possible: {\"§file\":{\"§options\":{\"path\":\".%CONNECT\"},\"directory\":true}}")
    @StorableLink(labels = { "Matches against ExecuteConditionMatcher", "Supports FileLink" }, hrefs = { "https://projects.example/projects/connect-system-documentation/wiki/ExecuteConditionMatcher", "https://projects.example/projects/connect-system-documentation/wiki/FileLink" })
    private PreCondition[]      conditions;

    /**
     * Defaults to a one-element array holding NONE, so an unset value runs in the current client
     * context. The modes are documented as tried in array order. Per its description, the
     * validation rejects CONNECT_SERVICE unless cmd[0] of the parent names a .zip package,
     * compared case-insensitively.
     */
    @StorableValidateCondition(value = "{§any:{§eq:CONNECT_SERVICE},§parent.cmd[0]:{$not:{§regex:\"(?i).*\\\\.zip$\"}}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "If you select CONNECT_SERVICE, you have to launch a zip Connect Service package in the cmd property.")
    @StorableDoc("Allowed Execution Modes. The modes are tried one after another, until the process could get started."
            + "CONNECT_SERVIVE works only for signed Connect-Service Packages")
    @StorableSee(ElevationMode.class)
    private ElevationMode[]     elevation    = new ElevationMode[] { ElevationMode.NONE };

    /**
     * The regex validation lets null pass. A non-null value must be a valid expression, and its
     * message asks for a matcher group, whose capture becomes the error text.
     */
    @StorableDoc("A regular expression that is used on each console out line to find the final errormessage.")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group", nullAllowed = true)
    @StorableExample("\"^error=(.+)\"")
    private String              errorPattern;

    @StorableDoc("Localized display message to display while the process is executed - might get used in the UI")
    private LocaleMap           message;

    /**
     * Like errorPattern, null is allowed, and a set value must be a valid expression with a
     * matcher group.
     */
    @StorableDoc("A regular expression that is used on each console out line to find statusmessages")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group", nullAllowed = true)
    @StorableExample("\"^status=(.+)\"")
    private String              messagePattern;

    @StorableDoc("Localized display name of the process - might get used in the UI")
    private LocaleMap           name;

    /**
     * The example ^progress=(-?\d+) captures 42 from the line "progress=42" and -1 from
     * "progress=-1", which the message calls the indeterminate value. The message states the
     * accepted range as -1 to 100.
     */
    @StorableDoc("A regular expression that is used on each console out line to find progress numbers")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group. The progress musst be in format -1[.0] > 100[.0], while -1 is indeterminated", nullAllowed = true)
    @StorableExample("\"^progress=(-?\\\\d+)\"")
    private String              progressPattern;

    /**
     * List order matters, because the doc says the first matching mapping triggers its action. A
     * null or empty list only raises a warning, not a failure.
     */
    @StorableDoc("Define how Connect has to handle different exitcodes. Connect will evaluate the mappings one after another and trigger the first matching action."
            + "*Note:* executionSuccessExitCodeRegex and executionSuccessRegex are evaluated first. If you want to use the mapping only, set them to .*(Accept all)")
    @StorableValidateCondition(level = FailLevel.WARNING, value = "{§or:[{§ne:null},{§size:0}]}", description = "If null or empty, Connect will continue the installation even if the process fails.\r\nDefine proper resultMapping to trigger an appropriate action instead.")
    private List<ExecuteResultMapping>    resultMapping;

    /**
     * Defaults to 0, and the setter accepts any long without a bound check, including negative
     * values.
     */
    @StorableDoc("Timeout in ms. If the process did not return after this timeout, Connect will kill it and show an installation error")
    private long                timeout      = 0;

    /**
     * Null and "" are treated differently. The second check fails on exactly "", while null
     * passes. The third warns about unknown %word% tokens, and unlike the check on cmd it also
     * accepts %jre% and %jre_w%.
     */
    @StorableDoc("The working directory for the process. All relative paths are relative to this property. The default value depends on the context. "
            + "ClientOptions: the parent of the ClientOption file. Rest: :%CONNECT. You can use dynamic link replacer, and further replacers like %fileparentpath%, %filepath% (ClientOptions) and %connectpath%,%selftest%,%javabinary%,%jre%,%jre_w%.")
    @StorableValidateCondition2(value = "{§eq:\"\"}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "An empty string as working directory \"\" will get resolved to the Connect Installation directory. Use .%CONNECT instead. Use null to use the referenced parent directory (e.g. in ClientOptions).")
    @StorableValidateCondition3(value = "{§regex:\".*\\\\%[\\\\w_\\\\d]+\\\\%.*\",§not:{§regex:\".*(\\\\%javabinary\\\\%|\\\\%selftest\\\\%|\\\\%connectpath\\\\%|\\\\%filepath\\\\%|\\\\%jre\\\\%|\\\\%jre_w\\\\%|\\\\%fileparentpath\\\\%).*\"}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Unknown %replacer%. Please check for typos", level = FailLevel.WARNING)
    private String              workingDirectory;

    /**
     * Getters return the stored arrays, list and maps themselves, not copies, so a caller that
     * changes a returned array also changes this object.
     */
    public String[] getAllowAccess() {
        return allowAccess;
    }

    public String[] getCmd() {
        return cmd;
    }

    public PreCondition[] getConditions() {
        return conditions;
    }

    public ElevationMode[] getElevation() {
        return elevation;
    }

    public String getErrorPattern() {
        return errorPattern;
    }

    public LocaleMap getMessage() {
        return message;
    }

    public String getMessagePattern() {
        return messagePattern;
    }

    public LocaleMap getName() {
        return name;
    }

    public String getProgressPattern() {
        return progressPattern;
    }

    public List<ExecuteResultMapping> getResultMapping() {
        return resultMapping;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Setters store the given reference without copying or validating it. setElevation(null), for
     * example, removes the NONE default.
     */
    public void setAllowAccess(final String[] allowAccess) {
        this.allowAccess = allowAccess;
    }

    public void setCmd(final String[] cmd) {
        this.cmd = cmd;
    }

    public void setConditions(final PreCondition[] conditions) {
        this.conditions = conditions;
    }

    public void setElevation(final ElevationMode[] modes) {
        this.elevation = modes;
    }

    public void setErrorPattern(final String errorPattern) {
        this.errorPattern = errorPattern;
    }

    public void setMessage(final LocaleMap message) {
        this.message = message;
    }

    public void setMessagePattern(final String messagePattern) {
        this.messagePattern = messagePattern;
    }

    public void setName(final LocaleMap name) {
        this.name = name;
    }

    public void setProgressPattern(final String progressPattern) {
        this.progressPattern = progressPattern;
    }

    public void setResultMapping(final List<ExecuteResultMapping> resultMapping) {
        this.resultMapping = resultMapping;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public void setWorkingDirectory(final String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
}
