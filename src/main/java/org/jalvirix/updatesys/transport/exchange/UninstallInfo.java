/*
 * Describes what has to happen when a repository is uninstalled, as a Storable object that the
 * flexijson mapper can turn into JSON. It holds three independent lists. The executes list holds
 * Exec entries, each with a working directory, a command, preconditions and result mappings. The
 * older execute list holds nested ExecuteRule entries, and the rules list holds UninstallRule
 * directory rules with include and exclude patterns. Every list starts null and is filled only
 * through its setter, and nothing here copies entries from one list into another. The main method
 * builds one sample of each current list and prints the result as pretty JSON.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.moncompare.ConditionBuilder;
import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDeprecatedSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.os.CrossSystem;

@StorableDoc("A ruleset to define which actions must be executed durin uninstallation of a repository")
@AllowNonStorableObjects(value = Date.class)
public class UninstallInfo implements Storable {

    /**
     * Builds a sample instance and prints it on standard output with
     * FlexiUtils.serializeToPrettyJson; the deprecated execute list is left null in the sample.
     */
    public static void main(String[] args) throws FlexiMapperException {
        final UninstallInfo ui = new UninstallInfo();
        final Exec exec = new Exec();
        exec.setWorkingDirectory(".%repoconfig");
        final PreCondition osCondition = new PreCondition();
        // The precondition compares the osFamily key against the name() string of WINDOWS, not the
        // enum constant itself, and its fail action is CONTINUE.
        osCondition.setQuery(new ConditionBuilder("osFamily").is(CrossSystem.OSFamily.WINDOWS.name()).build());
        osCondition.setFailAction(ExecuteResultAction.CONTINUE);
        exec.setConditions(new PreCondition[] { osCondition });
        exec.setCmd(new String[] { "uninstall.bat" });

        final ArrayList<ExecuteResultMapping> list = new ArrayList<ExecuteResultMapping>();
        final ExecuteResultMapping success = new ExecuteResultMapping();
        success.setAction(ExecuteResultAction.CONTINUE);
        // The success mapping gets a new Condition with no clauses added, paired with the CONTINUE
        // action.
        final Condition<Object> condition = new Condition<Object>();
        success.setQuery(condition);
        list.add(success);
        exec.setResultMapping(list);
        final ArrayList<Exec> executes = new ArrayList<Exec>();
        executes.add(exec);
        ui.setExecutes(executes);

        final List<UninstallRule> rules = new ArrayList<UninstallRule>();
        final UninstallRule rule = new UninstallRule();
        // dir is called fluently on the rule, and its return value is not used.
        rule.dir(".%MYDATA");
        rule.setExclude(new String[] { ".*/protected/.*" });

        rule.setInclude(new String[] { ".*" });
        rules.add(rule);
        ui.setRules(rules);
        System.out.println(FlexiUtils.serializeToPrettyJson(ui));
    }

    /**
     * Shared type reference for UninstallInfo, built as an empty anonymous subclass of TypeRef
     * with the class passed explicitly.
     */
    public static final TypeRef<UninstallInfo> TYPE = new TypeRef<UninstallInfo>(UninstallInfo.class) {
    };

    /**
     * An Executerule contains all information to execute a binary that contains
     * uninstall instructions
     * 
     * @deprecated use 'executes' ({@link Exec}) instead
     */
    @StorableDoc("An Executerule contains all information to execute a binary that contains uninstall instructions")
    @Deprecated
    @StorableDeprecatedSince(value = "2022-10-18T00:00+0200", message = "Use 'executes' instead.")
    public static class ExecuteRule implements Storable {

        /**
         * Empty constructor, so os, dir and cmd all stay null until their setters run.
         */
        public ExecuteRule() {

        }

        private CrossSystem.OSFamily os;

        /**
         * @return The target operating system. The value must be a member of the
         *         OSFamily enum - e.g.
         *         BSD,LINUX,MAC,OS2,OTHERS,WINDOWS
         */

        @StorableDoc(value = "The target operating system. The value must be a member of the OSFamily enum - e.g.  BSD,LINUX,MAC,OS2,OTHERS,WINDOWS")
        @StorableExample("\"WINDOWS\"")
        public CrossSystem.OSFamily getOs() {
            return os;
        }

        public void setOs(CrossSystem.OSFamily os) {
            this.os = os;
        }

        @StorableDoc(value = "The 'run-in' directory - dynamic .% pathes are allowed")
        @StorableExample("\".%repoconfig\"")
        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        /**
         * Returns the stored array itself rather than a copy, so changing its elements changes
         * this rule.
         */
        @StorableDoc(value = "The shell commandline to execute the binary - dynamic .% pathes are allowed")
        @StorableExample("[\"cmd\",\"/c\",\".%repoconfig/uninstall.bat\"]")
        public String[] getCmd() {
            return cmd;
        }

        public void setCmd(String[] cmd) {
            this.cmd = cmd;
        }

        private String[] cmd;
        private String dir;

    }

    /**
     * @return the list of executes
     */
    @StorableDoc(value = "Execute a Script, Connect Service package or commandline")
    @StorableAvailableSince(value = "2022-10-12T09:10+0200", message = "use execute for older clients")
    public List<Exec> getExecutes() {
        // Null until setExecutes is called; the list passed in is kept as the same reference.
        return executes;
    }

    public void setExecutes(List<Exec> executes) {
        this.executes = executes;
    }

    /**
     * @return the execute
     */
    @StorableDoc(value = "A List of Execute Rules")
    @StorableExample("[{}]")
    @StorableDeprecatedSince(value = "2022-10-12T09:10+0200", message = "Use 'executes' instead.")
    @Deprecated
    public List<ExecuteRule> getExecute() {
        // Independent of executes: setting one list neither fills nor clears the other.
        return execute;
    }

    /**
     * @param execute
     *            the execute to set
     */
    public void setExecute(List<ExecuteRule> execute) {
        this.execute = execute;
    }

    @StorableDoc(value = "A List of Directory Rules")
    @StorableExample("[{}]")
    public List<UninstallRule> getRules() {

        return rules;
    }

    public void setRules(List<UninstallRule> rules) {
        this.rules = rules;

    }

    /**
     * All three lists default to null, so readers must handle a missing list as well as an empty
     * one.
     */
    private List<ExecuteRule> execute;
    private List<Exec> executes;
    private List<UninstallRule> rules;

}
