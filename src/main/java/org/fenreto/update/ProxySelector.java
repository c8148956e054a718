/*
 * Chooses the ordered list of proxies that the update client's HTTP connections try, and reacts
 * when those attempts fail. getProxies uses a registered UpdateManager handler when there is one.
 * Otherwise it returns the last proxy that worked, or builds a list from user-defined proxies
 * (plain or PAC), automatic detection and system properties, ending with HTTPProxy.NONE. onSuccess
 * records the working proxy and the time of success. onNoConnection and updateProxyAuth may open a
 * proxy dialog, gated by per-thread permission maps, the time since the last success and whether
 * the update GUI is visible. One shared instance holds this state for every calling thread.
 */
package org.fenreto.update;

import com.btr.proxy.search.ProxySearch;
import com.btr.proxy.selector.pac.PacProxySelector;
import com.btr.proxy.selector.pac.PacScriptSource;
import com.btr.proxy.selector.pac.UrlPacScriptSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.http.SortedHashSet;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.FilterList;
import org.fenreto.updatev2.InternetConnectionSettings;
import org.fenreto.updatev2.ProxyData;
import org.fenreto.updatev2.UpdateSettings;

public class ProxySelector implements ProxySelectorInterface {

    /**
     * Created eagerly when the class loads, so the constructor's system-proxy lookup and config
     * loading run once, before getInstance can return.
     */
    private static final ProxySelector   INSTANCE = new ProxySelector();
    private UpdateSettings               config;
    /**
     * Last proxy reported by onSuccess. While it is non-null and no UpdateManager handler applies,
     * getProxies returns it alone instead of building the full list.
     */
    private HTTPProxy                    workingProxy;
    /**
     * Proxies read from the JVM system properties at construction; getProxies appends them after
     * the custom and detected proxies.
     */
    private List<HTTPProxy>              systemProxies;
    /**
     * Cached result of automatic detection in getMyProxySelector; stays null when detection is
     * switched off or fails.
     */
    private java.net.ProxySelector       myProxySelector;
    private InternetConnectionSettings   inetSettings;

    public static ProxySelector getInstance() {
        return INSTANCE;
    }

    /**
     * -1 means not yet loaded; getLastSuccessfulConnection fills it from config on first use.
     */
    private final AtomicLong lastSuccessfulConnection = new AtomicLong(-1);
    private UpdateManager    updateManager;

    private ProxySelector() {
        try {

            // A failure here is only printed, systemProxies stays null, and getProxies checks for
            // null before using it.
            systemProxies = HTTPProxy.getFromSystemProperties();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Both settings objects are loaded once and kept for the life of the singleton, but
        // getProxies loads InternetConnectionSettings again on each call.
        config = JsonConfig.create(UpdateSettings.class);
        inetSettings = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);
    }

    @Override
    public boolean onSuccess(Object context, URL url, HTTPProxy proxy) {
        // The success time is stored before the proxy is published; the method accepts every
        // success by returning true.
        updateLastSuccessfulConnection();
        workingProxy = proxy;
        return true;
    }

    /**
     * Resolves the last success time from memory, then from config, then from now. When neither
     * holds a positive value, now is written to both, so on a fresh config the 72-hour limit in
     * onNoConnection starts counting from this first call.
     */
    private synchronized long getLastSuccessfulConnection() {
        long last = lastSuccessfulConnection.get();
        if (last <= 0) {
            last = config.getLastSuccessfulConnection();
            if (last <= 0) {
                last = System.currentTimeMillis();
                config.setLastSuccessfulConnection(last);
            }
            lastSuccessfulConnection.set(last);
        }
        return last;
    }

    /**
     * The in-memory value is always updated. Config is written only when the value stored there is
     * more than 43,200,000 ms old, or when nothing is stored yet.
     */
    private synchronized void updateLastSuccessfulConnection() {
        long now = System.currentTimeMillis();
        lastSuccessfulConnection.set(now);
        // Example: a stored value 10 hours old gives 36,000,000 ms, which is not above 43,200,000,
        // so only the in-memory value changes and config is written at most once per 12 hours
        // while connections keep succeeding.
        if ((now - config.getLastSuccessfulConnection()) > 12 * 60 * 60 * 1000l) {
            /* persist only if the stored value is more than 12 hours old */
            config.setLastSuccessfulConnection(now);
        }
    }

    /**
     * The four translation hooks are protected so a subclass can supply its own dialog texts; both
     * titles resolve to the same string here.
     */
    protected String _getTranslationProxyDialogAuthRequired(URL url) {
        return T.T.TranslationProxyDialogAuthRequired(url.getHost());
    }

    protected String _getTranslationProxyDialogNoConnection(URL url) {
        return T.T.TranslationProxyDialogNoConnection(url.getHost());
    }

    protected String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return _AWU.T.proxydialog_title();
    }

    protected String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return _AWU.T.proxydialog_title();
    }

    /**
     * Set to false by getMyProxySelector once detection yields no selector, after which this
     * instance skips detection.
     */
    private boolean useProxyVole = true;

    @Override
    public HTTPProxy onNoConnection(Object context, List<HTTPProxy> proxyList, URL url) throws ProxySelectorException {
        // A user-entered proxy that shows up among the failed proxies is forgotten, so dialog()
        // asks again instead of handing back the same failing entry.
        for (HTTPProxy p : proxyList) {
            // gui mode
            if (latestUserProxy != null && latestUserProxy.equals(p)) {
                latestUserProxy = null;
            }
        }
        // still no connection, but proxy selection seems to fail

        long sincelastSuccess = System.currentTimeMillis() - getLastSuccessfulConnection();
        // more than 3 days no connection?
        boolean guiVisible = false;
        // An error while reading GUI state is printed, and the GUI is then treated as not visible.
        try {
            UpdateManager lUpdateManager = getUpdateManager();
            guiVisible = (lUpdateManager != null) && lUpdateManager.isGuiVisible();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // && binds tighter than ||, so this returns null when the dialog option is off, or when no
        // GUI is visible and the last success is at most 72 hours old. Example: GUI hidden, last
        // success 80 hours ago gives 288,000,000 > 259,200,000, so with the option on the method
        // goes on to the dialog.
        if (!guiVisible && sincelastSuccess <= 72 * 60 * 60 * 1000l || !config.isProxyDialogOnNoConnectionEnabled()) {
            return null;
        }

        // Checked only after the time and GUI tests pass; a thread that was denied gets null
        // without a dialog.
        if (!isDialogAskNoConnectionAllowedForCurrentThread(context)) {
            return null;
        }
        // Prefills the dialog with the first failed proxy, or with none when the list is empty.
        ProxyDialog pd = new ProxyDialog(proxyList.size() == 0 ? null : proxyList.get(0), _getTranslationProxyDialogNoConnection(url));
        pd.setTitle(_getTranslationProxyDialogTitleNoConnection(url));

        try {

            // Closing or cancelling the dialog is logged and ends in a null result.
            return dialog(pd);

        } catch (DialogClosedException e) {
            LoggerFactory.getDefaultLogger().log(e);
        } catch (DialogCanceledException e) {
            LoggerFactory.getDefaultLogger().log(e);
        }
        return null;
    }

    /**
     * Double-checked so that threads failing at the same time share one dialog. The first thread
     * to take the lock shows it, and later threads find latestUserProxy set and return it. A null
     * answer is not stored, so the next caller sees the dialog again.
     */
    protected HTTPProxy dialog(ProxyDialog pd) throws DialogClosedException, DialogCanceledException {
        if (latestUserProxy != null) {
            return latestUserProxy;
        }
        synchronized (this) {
            if (latestUserProxy != null) {
                return latestUserProxy;
            }
            Dialog.getInstance().showDialog(pd);
            HTTPProxy newProxy = pd.getProxy();
            if (newProxy != null) {
                this.latestUserProxy = newProxy;
            }
            return newProxy;
        }

    }

    @Override
    public List<HTTPProxy> getProxies(Object context, URL url) {
        // Read once into a local so the whole call works with one value even if onSuccess replaces
        // workingProxy at the same time.
        final HTTPProxy knownWorkingProxy = workingProxy;
        // use jd proxy selection
        try {
            UpdateManager lUpdateManager = getUpdateManager();
            // A handler's list is returned as is, except that the known working proxy is placed at
            // index 0; a null list is returned unchanged.
            if (lUpdateManager != null && lUpdateManager.hasJDHandler()) {
                List<HTTPProxy> ret = lUpdateManager.selectProxy(url);
                if (ret != null && knownWorkingProxy != null) {
                    // move working proxy to front
                    ret.remove(knownWorkingProxy);
                    ret.add(0, knownWorkingProxy);
                }
                return ret;
            }
        } catch (Throwable e) {
            // A failure in the handler path is printed, and the method falls through to building
            // its own list.
            e.printStackTrace();
        }
        List<HTTPProxy> lst = new SortedHashSet<HTTPProxy>();
        if (knownWorkingProxy != null) {
            // A proxy that already worked is returned alone, skipping the custom, PAC, detected
            // and system proxies.
            lst.add(knownWorkingProxy);
            return lst;
        }

        // This local shadows the UpdateSettings field config for the rest of the method.
        final InternetConnectionSettings config = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);
        // add the list of defined proxies

        ArrayList<ProxyData> customProxyList = config.getCustomProxyList();
        if (lst != null && customProxyList != null) {
            for (final ProxyData pd : customProxyList) {
                // Disabled entries and entries whose filter rejects the target host are skipped;
                // an entry with a null filter is kept for every host.
                if (!pd.isEnabled()) {
                    continue;
                }
                FilterList filter = pd.getFilter();
                if (filter != null) {

                    if (filter.validate(url.getHost(), null) == false) {
                        continue;
                    }
                }

                if (pd.isPac()) {
                    // pac proxies.

                    try {
                        // pac file for advanced selection
                        if (StringUtils.equalsIgnoreCase(pd.getProxy().getAddress(), "pac://")) {

                            PacScriptSource pacSource = new PacScriptSource() {

                                @Override
                                public String getScriptContent() throws IOException {

                                    // Settings are loaded again on every read, so this source
                                    // holds no copy of the local script.
                                    return JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class).getLocalPacScript();

                                }

                                @Override
                                public boolean isScriptValid() {

                                    try {
                                        // A script counts as valid only if it is non-blank and
                                        // contains the FindProxyForURL entry point; a read error
                                        // also makes it invalid.
                                        String script = getScriptContent();
                                        if (script == null || script.trim().length() == 0) {
                                            System.out.println("PAC script is empty. Skipping script!");
                                            return false;
                                        }
                                        if (script.indexOf("FindProxyForURL") == -1) {
                                            System.out.println("PAC script entry point FindProxyForURL not found. Skipping script!");
                                            return false;
                                        }
                                        return true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }

                                }
                            };

                            PacProxySelector selector = new PacProxySelector(pacSource);

                            List<Proxy> proxies = selector.select(url.toURI());
                            collect(lst, pd, proxies);

                        } else if (pd.getProxy().getAddress().toLowerCase(Locale.ENGLISH).startsWith("pac://")) {

                            PacScriptSource pacSource = new PacScriptSource() {

                                @Override
                                public String getScriptContent() throws IOException {

                                    return URLDecoder.decode(pd.getProxy().getAddress().substring(6), "UTF-8");

                                }

                                @Override
                                public boolean isScriptValid() {

                                    try {
                                        String script = getScriptContent();
                                        if (script == null || script.trim().length() == 0) {
                                            System.out.println("PAC script is empty. Skipping script!");
                                            return false;
                                        }
                                        if (script.indexOf("FindProxyForURL") == -1) {
                                            System.out.println("PAC script entry point FindProxyForURL not found. Skipping script!");
                                            return false;
                                        }
                                        return true;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }

                                }
                            };

                            PacProxySelector selector = new PacProxySelector(pacSource);

                            List<Proxy> proxies = selector.select(url.toURI());
                            collect(lst, pd, proxies);

                        } else {
                            // The whole address is handed to UrlPacScriptSource as the location of
                            // the script.
                            PacProxySelector selector = new PacProxySelector(new UrlPacScriptSource(pd.getProxy().getAddress()));

                            List<Proxy> proxies = selector.select(url.toURI());
                            collect(lst, pd, proxies);
                        }
                    } catch (Throwable e) {
                        // Any PAC failure, including a bad URI from toURI, is printed, and the
                        // loop goes on with the next entry.
                        e.printStackTrace();
                    }

                } else {

                    // Plain entries are converted directly, and a null conversion skips the entry.
                    final HTTPProxy proxyTemplate = HTTPProxy.getHTTPProxy(pd.getProxy());
                    if (proxyTemplate == null) {
                        continue;
                    }

                    lst.add(proxyTemplate);
                }
            }
        }

        /*
         * add proxies detected by proxyvole
         */
        try {
            // Detected proxies come after the custom ones. getMyProxySelector is called twice
            // here, but the second call returns the selector cached by the first.
            if (useProxyVole && getMyProxySelector() != null) {
                List<Proxy> proxy = getMyProxySelector().select(url.toURI());
                collect(lst, null, proxy);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // System-property proxies follow, and HTTPProxy.NONE is placed last, after every proxy.
        if (systemProxies != null) {
            for (HTTPProxy p : systemProxies) {
                lst.add(p);
            }
        }
        lst.add(HTTPProxy.NONE);
        return lst;
    }

    /**
     * Static, so detection runs under one lock shared by all instances of the class.
     */
    private static Object PROXYVOLE_LOCK = new Object();

    private java.net.ProxySelector getMyProxySelector() {
        if (!useProxyVole) {
            return null;
        }
        // Once a selector exists, it is returned without locking.
        if (myProxySelector != null) {
            return myProxySelector;
        }
        long t;
        synchronized (PROXYVOLE_LOCK) {
            t = System.currentTimeMillis();
            /* use proxyvole based proxy detection */
            if (inetSettings.isProxyVoleAutodetectionEnabled()) {

                /* we need to track if proxyvole causes a crash */
                File crashTest = Application.getTempResource("proxyVoleRunningUpdater");
                // The marker file exists only while detection runs, and its finally block deletes
                // it. Finding it means an earlier detection never reached that block, for example
                // because the process ended during it, so detection is skipped.
                if (crashTest.exists()) {
                    /* crash detected */
                    System.err.println("Detected ProxyVole Crash!");
                } else {
                    try {
                        /* create temp file */
                        crashTest.createNewFile();
                        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

                        myProxySelector = proxySearch.getProxySelector();

                    } catch (Throwable e) {

                        e.printStackTrace();
                    } finally {
                        /* always delete temp file again */
                        crashTest.delete();
                    }
                }

            }
        }
        // If no selector resulted, for any reason, detection stays off for the rest of this
        // instance's life.
        if (myProxySelector == null) {
            useProxyVole = false;
        }
        // Logs the elapsed milliseconds of the attempt; t is set inside the lock, so time spent
        // waiting for the lock is not counted.
        System.out.println("UpdateClient Proxy Vole " + (System.currentTimeMillis() - t));
        return myProxySelector;
    }

    // detect protocol level, NTLM support

    protected HTTPProxy updateNTLMProxyAuth(HTTPProxy usedProxy, List<String> proxyAuths) {
        // Switches usedProxy in place to the native implementation the first time NTLM is offered,
        // and returns it. If the proxy already prefers native, or NTLM is not offered, the method
        // returns null and updateProxyAuth falls through. Example: [Basic, NTLM] with a non-native
        // proxy returns it flagged, and a second identical challenge returns null.
        if (proxyAuths != null) {
            for (String authMethod : proxyAuths) {
                if ("NTLM".equalsIgnoreCase(authMethod)) {
                    if (!usedProxy.isPreferNativeImplementation()) {
                        usedProxy.setPreferNativeImplementation(true);
                        return usedProxy;
                    }
                    break;
                }
            }

        }
        return null;
    }

    @Override
    public HTTPProxy updateProxyAuth(Object context, int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) throws ProxySelectorException {
        // A user-entered proxy that now needs authentication is forgotten, so dialog() asks again.
        if (latestUserProxy != null && latestUserProxy.equals(usedProxy)) {
            // gui mode
            latestUserProxy = null;
        }

        // NTLM handling comes first, and on that pass no handler or dialog is consulted.
        HTTPProxy ret = updateNTLMProxyAuth(usedProxy, proxyAuths);
        if (ret != null) {
            return ret;
        }

        if (proxyAuths != null && proxyAuths.size() > 0) {
            // auth Required
            try {
                UpdateManager lUpdateManager = getUpdateManager();
                if (lUpdateManager != null && lUpdateManager.hasJDHandler()) {
                    ret = lUpdateManager.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                    // A handler answer equal to the used proxy counts as no new data, so the user
                    // is asked instead of retrying the same settings.
                    if (ret != null && ret.equals(usedProxy)) {
                        ret = null;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (ret == null) {
                // The per-thread auth permission is checked only after the handler gave nothing
                // usable.
                if (!isDialogAskAuthRequiredAllowedForCurrentThread(context)) {
                    return null;
                }
                try {
                    ProxyDialog pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
                    pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));
                    pd.setAuthRequired(true);
                    ret = dialog(pd);
                } catch (DialogClosedException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                } catch (DialogCanceledException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                }
            }
        } else {
            // With no auth methods listed, the failure is handled as a lost connection, using a
            // freshly built candidate list; that list may be the working proxy alone or the
            // handler's list.
            ret = onNoConnection(context, getProxies(context, url), url);
        }
        return ret;
    }

    /**
     * @param lst
     *            target list
     * @param pd
     *            defining proxy settings, may be null
     * @param proxies
     *            proxies to convert and add
     */
    public void collect(List<HTTPProxy> lst, final ProxyData pd, List<Proxy> proxies) {
        // Converts each java.net.Proxy and appends it to lst in the same order; a null proxies
        // list adds nothing.
        if (proxies != null) {
            for (Proxy p : proxies) {

                HTTPProxy proxyTemplate = null;
                // DIRECT without an address becomes TYPE.NONE, and DIRECT with one is built from
                // its InetAddress. HTTP and SOCKS keep host name and port, with SOCKS mapped to
                // SOCKS5. Every address is cast to InetSocketAddress.
                switch (p.type()) {
                case DIRECT:
                    if (p.address() == null) {
                        proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.NONE);
                    } else {
                        proxyTemplate = new HTTPProxy(((InetSocketAddress) p.address()).getAddress());
                    }
                    break;
                case HTTP:
                    proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.HTTP, ((InetSocketAddress) p.address()).getHostName(), ((InetSocketAddress) p.address()).getPort());
                    break;
                case SOCKS:
                    proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.SOCKS5, ((InetSocketAddress) p.address()).getHostName(), ((InetSocketAddress) p.address()).getPort());
                    break;
                }
                // Credentials and connection flags come from the defining entry, so every proxy a
                // PAC script returns uses that entry's user and password.
                if (pd != null) {

                    proxyTemplate.setUser(pd.getProxy().getUsername());
                    proxyTemplate.setPass(pd.getProxy().getPassword());
                    proxyTemplate.setConnectMethodPrefered(pd.getProxy().isConnectMethodPrefered());
                    proxyTemplate.setPreferNativeImplementation(pd.getProxy().isPreferNativeImplementation());
                }
                // Proxies of a disabled definition are dropped after being built; getProxies
                // already skips disabled entries before it calls here.
                if (pd != null && !pd.isEnabled()) {
                    continue;
                }
                lst.add(proxyTemplate);
            }
        }
    }

    /**
     * Until this is set, getProxies skips the handler path, and onNoConnection treats the GUI as
     * hidden.
     */
    public void setUpdateManager(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Per-thread permission for the authentication dialog, keyed by the Thread object; each set
     * replaces the thread's previous entry.
     */
    private Map<Thread, Boolean> askAuthDialogPermissionMap = new ConcurrentHashMap<Thread, Boolean>();

    @Override
    public boolean setDialogAskAuthRequiredAllowedForCurrentThread(boolean b) {
        return setDialogAskAuthRequiredAllowedForCurrentThread(Thread.currentThread(), b);

    }

    private boolean setDialogAskAuthRequiredAllowedForCurrentThread(Thread t, boolean b) {
        // Returns true only when the previous value was TRUE; a thread with no earlier entry
        // yields false even though it counted as allowed.
        return Boolean.TRUE.equals(askAuthDialogPermissionMap.put(t, b));

    }

    private Map<Thread, Boolean> askNoConnectionDialogPermissionMap = new ConcurrentHashMap<Thread, Boolean>();
    /**
     * Last proxy the user entered in a dialog; dialog() reuses it until a failure involving that
     * proxy clears it.
     */
    private HTTPProxy            latestUserProxy;

    @Override
    public boolean setDialogAskNoConnectionAllowedForCurrentThread(boolean b) {
        return setDialogAskNoConnectionAllowedForCurrentThread(Thread.currentThread(), b);

    }

    private boolean setDialogAskNoConnectionAllowedForCurrentThread(Thread t, boolean b) {
        return Boolean.TRUE.equals(askNoConnectionDialogPermissionMap.put(t, b));

    }

    @Override
    public boolean isDialogAskAuthRequiredAllowedForCurrentThread(Object context) {
        return isDialogAskAuthRequiredAllowedForCurrentThread(context, Thread.currentThread());

    }

    /**
     * context is not consulted; a missing entry or TRUE allows the dialog, and only FALSE denies
     * it.
     */
    private boolean isDialogAskAuthRequiredAllowedForCurrentThread(Object context, Thread t) {
        Boolean b = askAuthDialogPermissionMap.get(t);
        if (Boolean.FALSE.equals(b)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDialogAskNoConnectionAllowedForCurrentThread(Object context) {
        return isDialogAskNoConnectionAllowedForCurrentThread(context, Thread.currentThread());

    }

    /**
     * Same rule as the auth check but on its own map, so the two dialogs are allowed or denied
     * independently.
     */
    private boolean isDialogAskNoConnectionAllowedForCurrentThread(Object context, Thread t) {
        Boolean b = askNoConnectionDialogPermissionMap.get(t);
        if (Boolean.FALSE.equals(b)) {
            return false;
        }
        return true;
    }
}
