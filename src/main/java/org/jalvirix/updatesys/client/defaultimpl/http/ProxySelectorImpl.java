/*
 * Works out which HTTP proxies to try, in what order, for a URL, and reacts when they fail.
 * getProxies builds a list per host and caches it. The list starts with proxies that worked
 * before, then the stored custom proxies, a decrypted temporary proxy list and Proxy Vole results.
 * After those come the registry proxies, system-property proxies and the no-proxy entry. onSuccess
 * records proxies that worked and drops the host's cached list, while onNoConnection and
 * updateProxyAuth rebuild the caches, swap in NTLM or user-entered proxies, or show a dialog. The
 * synchronized entry points call ensureInit first, so the caches are built lazily on first use.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import com.btr.proxy.search.ProxySearch;

import java.io.File;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.LogAndIgnoreException;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.crypto.Crypto;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.jalvirix.utils.net.httpconnection.proxy.WindowsProxyUtils;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;

public class ProxySelectorImpl implements ProxySelectorInterface {

    /**
     * Shared by all instances and filled only by the static initializer; getProxies appends it
     * after the custom proxies.
     */
    private static final List<HTTPProxy> PL_FILE_LIST = new ArrayList<HTTPProxy>();

    /**
     * Passed with KEY to Crypto.decrypt when the static initializer reads the temporary proxy
     * list.
     */
    public static final byte[] IV = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    public static final byte[] KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    public static final String         PROXYLIST     = "proxylist";
    /**
     * Off by default, so onNoConnection and updateProxyAuth show no dialog until
     * setAskUserForProxyEnabled(true) is called; volatile because the setter and getter take no
     * lock.
     */
    private volatile boolean            askUserForProxyEnabled = false;
    /**
     * Every proxy reported to onSuccess since the last clear; it seeds the list for hosts that
     * have no success entry of their own.
     */
    private Set<HTTPProxy>              allSuccessCache;
    /**
     * Built proxy list per cache key (the host), kept until onSuccess adds a new proxy for that
     * host, updateProxyAuth purges replacements, or clearCache swaps in a new map.
     */
    private Map<String, List<HTTPProxy>> cache;
    /**
     * Proxies reported to onSuccess, per host; getProxies puts them first and onNoConnection
     * checks failed proxies against them.
     */
    private Map<String, Set<HTTPProxy>>  successCache;

    /**
     * Proxy returned by the dialog, handed to the other requests waiting in dialog() while at
     * least one is still pending.
     */
    private volatile HTTPProxy          latestUserProxy;
    /**
     * Number of dialog() calls in progress, counting those still blocked on the lock.
     */
    private final AtomicInteger         requests      = new AtomicInteger();
    private List<HTTPProxy>             systemProxies;
    private List<HTTPProxy>             windowsProxies;
    /**
     * Proxies restored from the saved settings; copy-on-write, so iteration in addCustomProxy
     * works on a snapshot.
     */
    protected final List<HTTPProxy>      customProxies = new CopyOnWriteArrayList<HTTPProxy>();
    protected final LogInterface        logger;

    /**
     * Set by clearCache; until then the caches and detected proxy lists are null.
     */
    private boolean                     initDone      = false;

    private ProxySelector 				proxyVoleSelector;
    /**
     * JVM time of the last clearCache, -1 before the first; onNoConnection forces a clear once it
     * is more than ten minutes old.
     */
    private long latestCacheClear=-1;

    @Deprecated
    public ProxySelectorImpl(HttpClientImpl http) {
        this(http.getLogger());
    }

    /**
     * A null logger falls back to the default one. Only settings entries that convert to an
     * HTTPProxy are kept; the others are logged with a zero-based index and the count, e.g. "0|2".
     */
    public ProxySelectorImpl(LogInterface logger) {
        if (logger == null) {
            this.logger = LogV3.I().getDefaultLogger();
        } else {
            this.logger = logger;
        }

        final ProxySelectorSettings settings = createProxySelectorSettings();

        if (settings != null) {

            final ArrayList<HTTPProxyStorable> proxyStorable = settings.getProxies();
            if (proxyStorable != null && proxyStorable.size() > 0) {
                final int size = proxyStorable.size();
                for (int i = 0; i < size; i++) {

                    final HTTPProxyStorable ps = proxyStorable.get(i);
                    if (ps != null) {
                        final HTTPProxy p = HTTPProxy.getHTTPProxy(ps);
                        if (p != null) {
                            logger.info("Restore Custom Proxy(" + i + "|" + size + "): " + p);

                            customProxies.add(p);
                        } else {
                            logger.info("Failed Custom Proxy(" + i + "|" + size + "): " + ps.getType() + ":" + ps.getAddress() + ":" + ps.getPort());
                        }
                    }
                }
            }

        }

    }

    public ProxySelectorImpl() {
        this((LogInterface) null);
    }

    protected ProxySelectorSettings createProxySelectorSettings() {

        final ProxySelectorSettings ret = JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class);
        // Both legacy stores are merged before the settings are returned, the first path before
        // the second, so its proxy comes earlier in the list.
        mergeDeprecatedProxyStorages(ret, "cfg/updateclient/HttpSettings");
        mergeDeprecatedProxyStorages(ret, "cfg/http");
        return ret;
    }

    /**
     * Acts only when "<path>.proxy.json" exists on disk or on the class path. The single legacy
     * proxy is appended to the settings list, and the list is rewritten with entries deduplicated
     * by their JSON form, keeping the first occurrence.
     */
    protected void mergeDeprecatedProxyStorages(ProxySelectorSettings ret, String path) {
        final File file = Application.getResource(path + ".proxy.json");
        final URL url = Application.class.getClassLoader().getResource(path + ".proxy.json");
        if (file.exists() || url != null) {
            final HTTPProxyStorable newProxy = JsonConfig.create(path, UpdateHttpClientOptions.class).getProxy();
            if (newProxy != null) {
                HashSet<String> avoidDupes = new HashSet<String>();
                ArrayList<HTTPProxyStorable> newList = new ArrayList<HTTPProxyStorable>();
                final ArrayList<HTTPProxyStorable> existingList = ret.getProxies();
                if (existingList != null) {
                    for (final HTTPProxyStorable existingProxy : existingList) {
                        if (avoidDupes.add(JSonStorage.serializeToJson(existingProxy))) {
                            newList.add(existingProxy);
                        }
                    }
                }
                if (avoidDupes.add(JSonStorage.serializeToJson(newProxy))) {
                    newList.add(newProxy);
                }
                ret.setProxies(newList);
            }
            // Removes the disk copy so the merge is not repeated on the next start; when only a
            // class path resource exists, the merge reruns but adds no duplicate.
            file.delete();
        }

    }

    /**
     * Factory hooks for the cache types; clearCache calls all three again on each clear, and
     * onSuccess also uses createAllSuccessCache for per-host sets.
     */
    protected Map<String, List<HTTPProxy>> createCache() {
        return new HashMap<String, List<HTTPProxy>>();
    }

    protected Set<HTTPProxy> createAllSuccessCache() {
        return new HashSet<HTTPProxy>();
    }

    protected Map<String, Set<HTTPProxy>> createSuccessCache() {
        return new HashMap<String, Set<HTTPProxy>>();
    }

    protected String _getTranslationProxyDialogAuthRequired(URL url) {
        return "The Updater cannot connect to the Internet! Your Proxy Server requires authentication. \r\nCheck your credentials...";
    }

    protected String _getTranslationProxyDialogNoConnection(URL url) {
        return "The Updater cannot connect to the Internet! Please check your connection settings...";
    }

    protected String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return _AWU.T.proxydialog_title();
    }

    protected String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return _AWU.T.proxydialog_title();
    }

    /**
     * Serializes dialogs on the instance lock. Only the first of several concurrent failures shows
     * a dialog, and the others reuse its answer.
     */
    protected HTTPProxy dialog(Object caller, ProxyDialog pd) throws DialogClosedException, DialogCanceledException, ProxySelectorException {

        // Counted before taking the lock, so threads waiting on it keep the count above zero.
        // Example: three threads fail at once and the count reaches 3. The first shows the dialog,
        // the other two return its proxy, and when the count is back to 0 the proxy is forgotten.
        final int request = requests.incrementAndGet();
        System.out.println("Request proxy:" + request);

        synchronized (this) {
            try {
                if (latestUserProxy != null) {
                    return latestUserProxy;
                }
                showDialog(pd);

                final HTTPProxy newProxy = pd.getProxy();

                if (newProxy != null) {
                    latestUserProxy = newProxy;
                }

                return newProxy;

            } finally {
                // Once the last pending request leaves, a later failure asks the user again
                // instead of reusing the old answer.
                if (requests.decrementAndGet() == 0) {
                    latestUserProxy = null;
                }
            }
        }

    }

    protected void showDialog(ProxyDialog pd) throws DialogClosedException, DialogCanceledException {
        Dialog.getInstance().showDialog(pd);
    }

    /**
     * Appends proxies from source in order, skipping null entries and known proxy types without a
     * host; other types are kept even without a host.
     */
    protected synchronized void addDupeSafe(Set<HTTPProxy> destSet, Iterable<HTTPProxy> source) {
        if (source == null || destSet == null) {
            return;
        }

        outer: for (HTTPProxy add : source) {
            if (add == null) {
                continue;
            }

            switch (add.getType()) {
            case DIRECT:
            case HTTP:
            case HTTPS:
            case SOCKS4:
            case SOCKS4A:
            case SOCKS5:
                if (StringUtils.isEmpty(add.getHost())) {
                    continue;
                }
                break;
            default:
                break;
            }

            // A proxy that updateProxyAuth replaced is swapped for its replacement before the
            // duplicate check.
            final HTTPProxy replace = replaceMap.get(add);
            if (replace != null) {
                add = replace;
            }

            // same instances may not exist twice in the list. looks odd in gui
            for (HTTPProxy result : destSet) {
                // A duplicate is any entry with the same type, host and port, not equals(), so the
                // first such instance added wins.
                if (result != null && (result.getType() != add.getType() || !StringUtils.equals(result.getHost(), add.getHost()) || result.getPort() != add.getPort())) {
                    continue;
                }
                continue outer;
            }
            destSet.add(add);
        }
    }

    @Override
    public synchronized List<HTTPProxy> getProxies(Object caller, URL url) {
        ensureInit();
        List<HTTPProxy> ret = cache.get(getCacheKey(url));

        if (ret == null || ret.size() == 0) {
            final Set<HTTPProxy> resultSet = new LinkedHashSet<HTTPProxy>();

            // The host's own successes replace the global success set here; the two are not
            // combined.
            Set<HTTPProxy> success = getDomainSuccessCache(url);
            if (success != null) {
                addDupeSafe(resultSet, success);
            } else {
                addDupeSafe(resultSet, allSuccessCache);
            }

            addCustomProxy(resultSet);

            logger.info("Add PL List Proxies: " + PL_FILE_LIST);

            addDupeSafe(resultSet, PL_FILE_LIST);
            addProxyVoleList(url, resultSet);

               // Lower-priority candidates are gathered separately so sortProxies can reorder only
               // them; they always follow the proven, custom, stored and Proxy Vole entries.
               final Set<HTTPProxy> proxiesThatHaveASmallerSuccessChance = new LinkedHashSet<HTTPProxy>();
            // Try windows windowsProxies
            if (CrossSystem.isWindows()) {
                logger.info("Add Windows Proxies: " + windowsProxies);
             addDupeSafe(proxiesThatHaveASmallerSuccessChance, windowsProxies);
            }

                // Add system Proxies
                logger.info("Add System Proxies: " + systemProxies);
             addDupeSafe(proxiesThatHaveASmallerSuccessChance, systemProxies);

                // Add NONE proxy (no proxy)
            logger.info("Add none Proxy");
            addDupeSafe(proxiesThatHaveASmallerSuccessChance, Arrays.asList(HTTPProxy.NONE));
                final ArrayList<HTTPProxy> secondPriority = new ArrayList<HTTPProxy>(proxiesThatHaveASmallerSuccessChance);
             sortProxies(url,secondPriority);
            addDupeSafe(resultSet, secondPriority);




            // Copy keeps the LinkedHashSet insertion order; the same list object stays in the
            // cache, so callers only get an unmodifiable view.
            ret = new ArrayList<HTTPProxy>(resultSet);

            cache.put(getCacheKey(url), ret);
        }

        return Collections.unmodifiableList(ret);
    }
    /**
     * Does nothing here; a subclass may reorder the second-priority list in place before it is
     * appended.
     */
    protected void sortProxies(URL url,List<HTTPProxy> ret){
    };

    private synchronized Set<HTTPProxy> getDomainSuccessCache(URL url) {
        return successCache.get(getCacheKey(url));
    }

    /**
     * Asks the Proxy Vole selector for the URL's URI and marks each result with
     * setDoNotStoreInstance. Any error is logged and ignored, so the list is built without these
     * entries.
     */
    protected void addProxyVoleList( URL url, final Set<HTTPProxy> resultSet) {
        try {
            final ProxySelector lProxyVoleSelector = proxyVoleSelector;
            if (lProxyVoleSelector == null) {
                logger.info("No proxy Vole Selector: "+url);
            } else {


                final List<Proxy> plist = lProxyVoleSelector.select(url.toURI());
                final List<? extends HTTPProxy> vole = HTTPProxy.convert(plist);
                for (HTTPProxy p : vole) {
                    p.setDoNotStoreInstance(true);
                }
                logger.info("Test proxy Vole Selector: "+url+">"+vole);

                if (vole != null) {
                    addDupeSafe(resultSet, new ArrayList<HTTPProxy>(vole));
                }
            }
        } catch (Throwable e) {
            LogAndIgnoreException.logTo(e, logger);
        }
    }

    protected String getCacheKey(URL url) {
        return url.getHost();
    }

    protected void addCustomProxy(final Set<HTTPProxy> resultSet) {
        logger.info("Add Custom List Proxies: " + customProxies);
        addDupeSafe(resultSet, customProxies);
    }

    public synchronized Set<HTTPProxy> getSuccessCache() {
        ensureInit();
        // Returns a copy, so callers cannot change the global success set.
        return new HashSet<HTTPProxy>(allSuccessCache);
    }

    private synchronized void ensureInit() {
        // The first call runs a full clearCache, including the registry and Proxy Vole lookups.
        if (!initDone) {
            clearCache();
        }
    }

    public boolean isAskUserForProxyEnabled(Object caller, boolean authOnly) {
        return askUserForProxyEnabled;
    }

    /**
     * Stamps the clear time, replaces all three caches with new empty ones and reloads the
     * detected proxies. A failed lookup is logged and leaves the earlier list in place.
     */
    public synchronized void clearCache() {
        latestCacheClear=Time.systemIndependentCurrentJVMTimeMillis();
        successCache = createSuccessCache();
        allSuccessCache = createAllSuccessCache();
        cache = createCache();
        // Registry proxies are read only on Windows; elsewhere windowsProxies stays null, and
        // getProxies reads it only on Windows.
        if (CrossSystem.isWindows()) {

            try {
                windowsProxies = WindowsProxyUtils.getWindowsRegistryProxies();
                if(windowsProxies!=null){
                    for(HTTPProxy p:windowsProxies){
                        p.setDoNotStoreInstance(true);
                    }
                }
            } catch (Throwable e) {
                this.logger.log(e);
            }

        }

        try {
            this.systemProxies = HTTPProxy.getFromSystemProperties();
            if(systemProxies!=null){
                for(HTTPProxy p:systemProxies){
                    p.setDoNotStoreInstance(true);
                }
            }
        } catch (Throwable e) {
            this.logger.log(e);
        }


        initProxyVoleSelector();
        initDone = true;

    }

    /**
     * Builds a new selector from ProxySearch's default search on each clear; if that throws, the
     * previous selector stays in use.
     */
    protected void initProxyVoleSelector() {
        try {
            logger.info("Proxy Vole Update");

            final ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            final ProxySelector lProxyVoleSelector = proxySearch.getProxySelector();
            proxyVoleSelector = lProxyVoleSelector;
            logger.info("Proxy Vole Selector: " + lProxyVoleSelector);
        } catch (Throwable e) {
            this.logger.log(e);
        }
    }

    @Override
    public synchronized HTTPProxy onNoConnection(Object caller, List<HTTPProxy> proxyList, URL url) throws ProxySelectorException {
        ensureInit();

        try {
            if (proxyList == null) {
                proxyList = new ArrayList<HTTPProxy>();
            }
            // The caches are rebuilt in three cases: no failed proxies were given, the last clear
            // is over 10*60*1000 = 600000 ms old, or a failed proxy had proven itself for this
            // host.
            boolean clearCache = proxyList.size() == 0;
            if (!clearCache) {
                if(Time.systemIndependentCurrentJVMTimeMillis()-latestCacheClear>10*60*1000){
                    //older than 10 minutes
                    clearCache=true;
                }else{

                    // clear if one of the failed proxies was a proved proxy for this domain
                    final Set<HTTPProxy> sc = getDomainSuccessCache(url);
                    if (sc != null) {
                        for (HTTPProxy p : proxyList) {
                            if (sc.contains(p)) {
                                clearCache = true;
                                break;
                            }
                        }
                    }
                }

            }
            if (clearCache) {

                // Listed before the clear so new candidates can be told apart; this usually comes
                // from the cache.
                final List<HTTPProxy> proxiesBeforeClear = getProxies(caller, url);

                logger.info("Clear Proxy Cache due to onNoConnection");
                // Old state is kept so it can be restored if the rebuild finds nothing new.
                final long latestCacheClearTmp = latestCacheClear;
                final  Map<String, Set<HTTPProxy>> successCacheTmp = successCache;
                 final  Set<HTTPProxy> allSuccessCacheTmp = allSuccessCache;
                 final  Map<String, List<HTTPProxy>> cacheTmp = cache;
                  final List<HTTPProxy>windowsProxiesTmp = windowsProxies;
                 final List<HTTPProxy> systemProxiesTmp = systemProxies;
                clearCache();

                final List<HTTPProxy> proxiesAfterClear = getProxies(caller, url);

                // Example: failed [A], before [A, B, NONE], after [A, B, C, NONE] gives diff {C},
                // and C is returned; an empty diff restores the old state.
                final Set<HTTPProxy> diff = new HashSet<HTTPProxy>(proxiesAfterClear);
                diff.removeAll(proxyList);
                diff.removeAll(proxiesBeforeClear);
                if (diff.size() == 0) {

                    logger.info("Cache Clear did not help. restore old cache.");
                    latestCacheClear=latestCacheClearTmp;
                    successCache=successCacheTmp;
                    // The host's success entry is dropped even on restore, so proxies that just
                    // failed are no longer put first for it.
                    successCache.remove(getCacheKey(url));
                    allSuccessCache=allSuccessCacheTmp;
                    cache=cacheTmp;
                    windowsProxies=windowsProxiesTmp;
                    systemProxies=systemProxiesTmp;

                } else {

                    logger.info("Cache Clear result: new proxies found: " + diff);
                    // Returns one element of the HashSet, in no fixed order.
                    for (final HTTPProxy p : diff) {
                        logger.info("New Proxy Found. try " + p);
                        return p;
                    }
                    logger.info("Did not find a new Proxy - continue");

                }
            }

        } catch (Throwable e) {
            logger.log(e);
        }
        // Also reached after an error during the rebuild. The dialog is prefilled with the first
        // failed proxy, or none if the list is empty.
        if (isDialogAskNoConnectionAllowedForCurrentThread(caller) && isAskUserForProxyEnabled(caller, false)) {

         final   HTTPProxy used = proxyList.size() == 0 ? null : proxyList.get(0);

            final ProxyDialog pd = createDialogForNoConnection(caller, url, used);

            try {

                return dialog(caller, pd);
            } catch (DialogClosedException e) {
                logger.log(e);
            } catch (DialogCanceledException e) {
                logger.log(e);
            }

            return null;
        } else {
            return null;
        }
    }

    @Override
    public synchronized boolean onSuccess(Object caller, URL url, HTTPProxy proxy) {
        ensureInit();
        Set<HTTPProxy> lst = getDomainSuccessCache(url);

        if (lst == null) {
            lst = createAllSuccessCache();
        }

        String cacheKey = getCacheKey(url);

        // ret is true only the first time a proxy succeeds for the host; only then is the host's
        // list dropped so the next getProxies puts it first. The global set is updated either way.
        boolean ret = lst.add(proxy);
        successCache.put(cacheKey, lst);
        allSuccessCache.add(proxy);
        if (ret) {
            cache.remove(cacheKey);
        }
        return ret;
    }

    public void setAskUserForProxyEnabled(boolean askUserForProxyEnabled) {
        this.askUserForProxyEnabled = askUserForProxyEnabled;
    }

    /**
     * Checks only the first "NTLM" entry. If usedProxy is not yet native, it is switched in place
     * and the same object is returned; if it already is, null lets the caller move on.
     */
    protected HTTPProxy updateNTLMProxyAuth(HTTPProxy usedProxy, List<String> proxyAuths) {
        ensureInit();

        if (proxyAuths != null) {
            for (final String authMethod : proxyAuths) {
                if ("NTLM".equalsIgnoreCase(authMethod)) {
                    if (!usedProxy.isPreferNativeImplementation()) {
                        usedProxy.setPreferNativeImplementation(true);
                        return usedProxy;
                    } else {
                        return null;
                    }
                }

            }

        }

        return null;
    }

    /**
     * Maps a proxy that failed authentication to the one used in its place; addDupeSafe applies
     * this when lists are built.
     */
    protected final HashMap<HTTPProxy, HTTPProxy> replaceMap = new HashMap<HTTPProxy, HTTPProxy>();

    @Override
    public synchronized HTTPProxy updateProxyAuth(Object caller, int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) throws ProxySelectorException {
        ensureInit();

        ArrayList<HTTPProxy> removeFromReplaceMap = new ArrayList<HTTPProxy>();
        // Entries whose replacement is null or is the proxy that just failed are dropped, because
        // that replacement did not help. The host's list is then rebuilt on the next getProxies.
        for (Map.Entry<HTTPProxy, HTTPProxy> es : replaceMap.entrySet()) {
            if (es.getValue() == null || es.getValue().equals(usedProxy)) {
                removeFromReplaceMap.add(es.getKey());
            }
        }
        for (HTTPProxy h : removeFromReplaceMap) {
            replaceMap.remove(h);
        }

        if (removeFromReplaceMap.size() > 0) {
            cache.remove(getCacheKey(url));
        }

        // If another thread replaced usedProxy while this one waited for the lock, that
        // replacement is returned without asking again.
        HTTPProxy replacedDuringSyncLock = replaceMap.get(usedProxy);
        if (replacedDuringSyncLock != null && !usedProxy.equals(replacedDuringSyncLock)) {
            if (replacedDuringSyncLock != null) {
                return replacedDuringSyncLock;
            }
        }

        HTTPProxy ret;
        if ((ret = updateNTLMProxyAuth(usedProxy, proxyAuths)) != null) {
            // The NTLM path returns the same instance, so normally no mapping is stored.
            if (usedProxy != ret) {
                replaceMap.put(usedProxy, ret);
            }
            return ret;
        }

        if (isDialogAskAuthRequiredAllowedForCurrentThread(caller) && isAskUserForProxyEnabled(caller, true)) {

            // Credentials are asked for only when the server named auth methods. Otherwise this
            // counts as a lost connection, with every listed proxy passed as failed.
            if (proxyAuths != null && proxyAuths.size() > 0) {
                final ProxyDialog pd = createDialogForProxyAuthMissing(usedProxy, url);
                pd.setAuthRequired(true);
                try {
                    HTTPProxy userProxy = dialog(caller, pd);
                    if (usedProxy != userProxy) {
                        replaceMap.put(usedProxy, userProxy);
                    }

                    return userProxy;
                } catch (DialogClosedException e) {
                    logger.log(e);
                } catch (DialogCanceledException e) {
                    logger.log(e);
                }

                return null;
            } else {

                return onNoConnection(caller, getProxies(caller, url), url);
            }
        } else {
            return null;
        }

    }

    protected ProxyDialog createDialogForNoConnection(Object caller, URL url, HTTPProxy used) {

        final ProxyDialog pd = new ProxyDialog(used, _getTranslationProxyDialogNoConnection(url));

        pd.setTitle(_getTranslationProxyDialogTitleNoConnection(url));
        return pd;
    }

    protected ProxyDialog createDialogForProxyAuthMissing(HTTPProxy usedProxy, URL url) {

        final ProxyDialog pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
        pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));

        return pd;
    }

    /**
     * Only false is stored per thread, and a missing entry means allowed; weak keys let threads
     * that are gone drop out.
     */
    private final Map<Thread, Boolean> askAuthDialogPermissionMap = new WeakHashMap<Thread, Boolean>();

    @Override
    public boolean setDialogAskAuthRequiredAllowedForCurrentThread(boolean b) {
        return setDialogAskAuthRequiredAllowedForCurrentThread(Thread.currentThread(), b);
    }

    /**
     * Returns the earlier permission, true when there was no entry. Example: set(false) on a new
     * thread returns true, and a later set(true) removes the entry and returns false.
     */
    private boolean setDialogAskAuthRequiredAllowedForCurrentThread(Thread t, boolean b) {
        logger.finer("Set Thread DialogAskAuthRequiredAllowed " + b);
        synchronized (askAuthDialogPermissionMap) {
            Boolean old;
            if (b) {
                old = askAuthDialogPermissionMap.remove(t);
            } else {
                old = askAuthDialogPermissionMap.put(t, b);
            }
            return old == null || old.booleanValue();
        }
    }

    private final Map<Thread, Boolean> askNoConnectionDialogPermissionMap = new WeakHashMap<Thread, Boolean>();


    static {

        // Runs once per class load. It reads the temporary "pl" resource, decrypts it with KEY and
        // IV, restores a list of storables and keeps those that convert. The file is deleted in
        // the finally block even when reading fails.
        File pl = null;
          try {

                pl =Application.getTempResource("pl");
                    if (pl.exists()) {

                        final List<HTTPProxyStorable> restored = JSonStorage.restoreFromString(Crypto.decrypt(IO.readFile(Application.getTempResource("pl")), KEY, IV), new TypeRef<ArrayList<HTTPProxyStorable>>() {
                        });
                        if (restored != null) {
                            for (final HTTPProxyStorable pd : restored) {
                                final HTTPProxy p = HTTPProxy.getHTTPProxy(pd);
                                if (p != null) {
                                    PL_FILE_LIST.add(p);
                                }
                            }
                        }

                    }
              } catch (Throwable e) {
                 e.printStackTrace();
              } finally {
                  if (pl != null) {
                      pl.delete();
                      pl.deleteOnExit();
                  }

            }

    }
    @Override
    public boolean setDialogAskNoConnectionAllowedForCurrentThread(boolean b) {
        return setDialogAskNoConnectionAllowedForCurrentThread(Thread.currentThread(), b);
    }

    private boolean setDialogAskNoConnectionAllowedForCurrentThread(Thread t, boolean b) {
        logger.finer("Set Thread DialogAskNoConnectionAllowed " + b);
        synchronized (askNoConnectionDialogPermissionMap) {
            Boolean old;
            if (b) {
                old = askNoConnectionDialogPermissionMap.remove(t);
            } else {
                old = askNoConnectionDialogPermissionMap.put(t, b);
            }
            return old == null || old.booleanValue();
        }
    }

    @Override
    public boolean isDialogAskAuthRequiredAllowedForCurrentThread(Object caller) {
        return isDialogAskAuthRequiredAllowedForCurrentThread(Thread.currentThread());
    }

    /**
     * A missing entry reads as allowed.
     */
    private boolean isDialogAskAuthRequiredAllowedForCurrentThread(Thread t) {
            Boolean ret;
            synchronized (askAuthDialogPermissionMap) {
                ret = askAuthDialogPermissionMap.get(t);
            }
            return ret == null || ret.booleanValue();

    }

    @Override
    public boolean isDialogAskNoConnectionAllowedForCurrentThread(Object caller) {
        return isDialogAskNoConnectionAllowedForCurrentThread(Thread.currentThread());
    }

    private boolean isDialogAskNoConnectionAllowedForCurrentThread(Thread t) {
            Boolean ret;
            synchronized (askNoConnectionDialogPermissionMap) {
                ret = askNoConnectionDialogPermissionMap.get(t);
            }
            return ret == null || ret.booleanValue();

    }

}
