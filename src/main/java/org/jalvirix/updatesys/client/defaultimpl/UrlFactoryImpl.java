/*
 * Builds the request URL for each data exchange sent to the update server. By default the URL is
 * the server base, then a lowercased path taken from the exchange's class, then a query string.
 * The query describes the runtime (self-test flag, jar, protocol and client version, key hash, app
 * id, OS, architecture and Java), followed by provider parameters, the append hook, reflected
 * getters from the exchange and a time token. An exchange may instead supply its own custom tail.
 * The result then passes through the registered modifiers, a language parameter and the exchange's
 * final hook, where failures are tracked rather than fatal, and InterruptedException is rethrown
 * so an interrupt still stops the build.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.SimpleMapper;
import org.jalvirix.storage.StorageException;
import org.jalvirix.storage.simplejson.mapper.MapperException;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.UrlModifier;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.net.URLHelper;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.reflection.Clazz;

public class UrlFactoryImpl implements UrlFactoryInterface {

    /**
     * Source of the server address, setup, providers, server time and logger; it also receives the
     * exceptions tracked while building.
     */
    protected final UpdateClient      client;

    public UpdateClient getClient() {
        return client;
    }

    /**
     * A copy-on-write list lets modifiers be added while createUrl iterates: each loop works on a
     * snapshot, so a modifier added mid-build applies from the next URL on.
     */
    protected final List<UrlModifier> modifier = new CopyOnWriteArrayList<UrlModifier>();

    public UrlFactoryImpl(UpdateClient client) {
        this.client = client;
    }

    @Override
    public void addModifier(UrlModifier urlModifier) {
        getModifier().add(urlModifier);
    }

    protected List<UrlModifier> getModifier() {
        return modifier;
    }

    /**
     * Empty hook for subclasses to add query parameters; it runs after the UID and HID providers
     * and before the reflected exchange parameters, and its failures other than interruption are
     * only tracked.
     */
    protected void append(StringBuilder sb) throws InterruptedException {
    }

    protected void trackException(Throwable e) throws InterruptedException {
        getClient().trackException(e);
    }

    @Override
    public URL createUrl(DataExchange<?> exchange) throws InterruptedException {
        final StringBuilder sb = new StringBuilder();
        final String updateServer = getClient().getUpdateServer();
        sb.append(updateServer);
        // Adds the separator only when missing: a base ending in "api" becomes "api/", while
        // "api/" is left alone so no double slash appears.
        if (!updateServer.endsWith("/")) {
            sb.append("/");
        }
        final String custom = exchange.buildCustomURL();
        if (custom == null) {
            // path to dataclass
            Class<?> clazz = exchange.getClass();
            // Anonymous and nested classes have "$" in their name, so this climbs to the first
            // superclass whose name has none; for example an anonymous Foo$1 yields the path
            // "foo".
            while (clazz.getName().contains("$")) {
                clazz = clazz.getSuperclass();
            }
            sb.append(encode(clazz.getSimpleName().toLowerCase(Locale.ENGLISH)));
            sb.append("?");
            final boolean isSelfTest = getClient().isSelfTestProcess();
            sb.append("st=" + (isSelfTest ? 1 : 0));
            // run type
            sb.append("&");
            sb.append("rt");
            sb.append("=");
            sb.append(isSelfTest ? "ST" : "SO");
            final String jarname = getJarName();
            // Set only when the client classes are loaded from a jar; otherwise getJarName returns
            // null and the parameter is skipped.
            if (StringUtils.isNotEmpty(jarname)) {// in jar execution
                sb.append("&");
                sb.append("jn");
                sb.append("=");
                sb.append(encode(jarname));
            }
            // protocol version
            sb.append("&");
            sb.append("pv");
            sb.append("=");
            sb.append(UpdateClient.PROTOCOL_VERSION);
            // client version
            sb.append("&");
            sb.append("cv");
            sb.append("=");
            // Fixed client version number sent as the cv parameter.
            sb.append(20210716001L);
            sb.append("&");
            sb.append("pkh");
            sb.append("=");

            sb.append(getKeyHash());
            // application id
            sb.append("&");
            sb.append("app");
            sb.append("=");
            sb.append(encode(getAppID()));
            // operation system
            sb.append("&");
            sb.append("os");
            sb.append("=");
            sb.append(getOSID());
            // operation system release (windows 10,windows7)
            sb.append("&");
            sb.append("osr");
            sb.append("=");
            sb.append(getOSRelease());
            // cpu arch
            sb.append("&");
            sb.append("arch");
            sb.append("=");
            sb.append(getARCHFamily());
            // is OS 64
            sb.append("&");
            sb.append("os64");
            sb.append("=");
            sb.append(isOs64Bit() ? 1 : 0);
            // is jvm 64
            sb.append("&");
            sb.append("jvm64");
            sb.append("=");
            sb.append(isJVM64Bit() ? 1 : 0);
            sb.append("&");
            sb.append("java");
            sb.append("=");
            sb.append(JVMVersion.get());
            // A provider failure is tracked and the build continues without that provider's
            // parameters, but interruption aborts the whole build.
            try {
                final UIDProviderInterface uidProvider = getClient().getUIDProvider();
                if (uidProvider != null) {
                    uidProvider.appendToUrl(sb);
                }
            } catch (final InterruptedException e) {
                throw e;
            } catch (final Throwable e) {
                trackException(e);
            }
            try {
                final HIDProviderInterface hidProvider = getClient().getHIDProvider();
                if (hidProvider != null) {
                    hidProvider.appendToUrl(sb);
                }
            } catch (final InterruptedException e) {
                throw e;
            } catch (final Throwable e) {
                trackException(e);
            }
            try {
                append(sb);
            } catch (final InterruptedException e) {
                throw e;
            } catch (final Throwable e) {
                trackException(e);
            }
            // process all methods in the dataclass ending with UrlParameter
            for (final Method m : exchange.getClass().getMethods()) {
                m.setAccessible(true);
                if (m.getName().startsWith("get") && m.getName().endsWith("UrlParameter") && m.getParameterTypes().length == 0) {
                    try {
                        final StringBuilder key = new StringBuilder();
                        key.append("&");
                        // Strips the 3-character "get" prefix and the 12-character "UrlParameter"
                        // suffix: getChannelUrlParameter gives the key "&channel=".
                        key.append(m.getName().substring(3, m.getName().length() - 12).toLowerCase(Locale.ENGLISH));
                        key.append("=");
                        final String value;
                        // Strings are sent as they are, enums by constant name and anything else
                        // as compact JSON, all URL-encoded; a null enum throws in name() and that
                        // failure is only tracked.
                        if (m.getReturnType() == String.class) {
                            value = encode((String) m.invoke(exchange));
                        } else if (Clazz.isEnum(m.getReturnType())) {
                            value = encode(((Enum) m.invoke(exchange)).name());
                        } else {
                            value = encode(serializeToJson(m.invoke(exchange)));
                        }
                        // A null String encodes to an empty value, so an unset getter adds neither
                        // key nor value.
                        if (StringUtils.isNotEmpty(value)) {
                            // only append if its set
                            sb.append(key);
                            sb.append(value);
                        }
                    } catch (final Exception e) {
                        trackException(e);
                    }
                }
            }
            sb.append("&");
            // finally append time
            sb.append(getClient().getServerTime().now().getMs());
            sb.append(".").append(Time.systemIndependentCurrentJVMTimeMillis());
        } else {
            sb.append(custom);
        }
        // run url modifiers from client
        String url = sb.toString();
        for (final UrlModifier urlModifier : getModifier()) {
            try {
                final String modifiedURL = urlModifier.run(url);
                // A modifier's result is kept only if it parses and verifies; on any failure the
                // previous URL goes on to the next modifier.
                URLHelper.verifyURL(new URL(modifiedURL));
                url = modifiedURL;
            } catch (final Throwable e) {
                trackException(e);
            }
        }
        try {
            // append language if not set.
            if (!url.contains("&lng=")) {
                final String modifiedURL = url = url + "&lng=" + encode(TranslationFactory.getDesiredLanguage());
                URLHelper.verifyURL(new URL(modifiedURL));
                url = modifiedURL;
            }
        } catch (final Throwable e) {
            trackException(e);
        }
        try {
            // let the exchange modify the final url
            final String exchangedURL = exchange.modifyFinalUrl(url);
            URLHelper.verifyURL(new URL(exchangedURL));
            url = exchangedURL;
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            trackException(e);
        }
        try {
            // This step cannot be skipped, so a failure is tracked and then wrapped in a
            // WTFException.
            return createFinalURL(url);
        } catch (final IOException e) {
            trackException(e);
            throw new WTFException(e);
        }
    }

    /**
     * Overridable final conversion; the default only parses the string.
     */
    protected URL createFinalURL(String url) throws IOException {
        return new URL(url);
    }

    /**
     * Tries compact SimpleMapper output first; on a MapperException it logs and falls back to
     * JSonStorage, and if that also fails it throws the result of Exceptions.addSuppressed on both
     * errors.
     */
    protected String serializeToJson(Object object) {
        try {
            SimpleMapper mapper = new SimpleMapper();
            mapper.setPrettyPrintEnabled(false);
            return mapper.getMapper().create(object).toString();
        } catch (MapperException e) {
            getClient().getLogger().log(e);
            try {
                return JSonStorage.serializeToJson(object);
            } catch (StorageException e1) {
                throw Exceptions.addSuppressed(e1, e);
            }
        }
    }

    public String getKeyHash() {
        return getClient().getKeyHash();
    }

    @Deprecated
    protected String encode(String value) {
        // Null maps to an empty string, which createUrl treats as "not set".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Not expected in practice, since every JVM must support UTF-8.
            throw new WTFException(e);
        }
    }

    protected String getAppID() {
        return getClient().getSetup().getApplicationIdentifier();
    }

    protected String getJarName() {
        // Looks up where the UpdateClient class file is loaded from, to tell execution from a jar
        // apart from a class folder.
        final String name = UpdateClient.class.getName().replaceAll("\\.", "/") + ".class";
        final String url = Application.getRessourceURL(name).toString();
        final int index = url.indexOf(".jar!");
        if (index >= 0) {
            try {
                // Drops the 4-character "jar:" prefix and keeps everything through ".jar":
                // "jar:file:/opt/x/client.jar!/org/..." gives "file:/opt/x/client.jar", whose file
                // name "client.jar" is returned.
                return new File(new URL(url.substring(4, index + 4)).toURI()).getName();
            } catch (MalformedURLException e) {
                getClient().getLogger().log(e);
            } catch (URISyntaxException e) {
                getClient().getLogger().log(e);
            }
        }
        // Null for a location that is not a jar or that cannot be parsed.
        return null;
    }

    /**
     * osr sends the name of the specific OS constant, while os (from getOSID) sends only its
     * family name.
     */
    protected String getOSRelease() {
        return CrossSystem.OS.name();
    }

    protected String getOSID() {
        return CrossSystem.OS.getFamily().name();
    }

    protected String getARCHFamily() {
        return CrossSystem.ARCH.name();
    }

    protected boolean isJVM64Bit() {
        return Application.is64BitJvm();
    }

    protected boolean isOs64Bit() {
        return CrossSystem.is64BitOperatingSystem();
    }

}
