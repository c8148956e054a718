// Replacement of the unavailable utility library: the JSON files behind a JsonConfig proxy (and the proxy's invocation handler).
package org.jalvirix.storage.config.handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.StorableObjectMapper;
import org.jalvirix.storage.StorageException;
import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.storage.config.annotations.DefaultStringArrayValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Files: simple values (primitives, their wrappers, String, enums and arrays of these) live in &lt;base&gt;.json;
 * every other value (Storable beans, lists, maps) in its own file &lt;base&gt;.&lt;property name in lower
 * case&gt;.json (e.g. HttpSettings.proxy.json), read from &lt;base&gt;.json when that file does not exist. For a
 * relative base, a file that is missing on disk is read from the class path (same relative name). Files are read
 * again when they changed on disk, so several proxies of one config agree.
 * <p>
 * setX writes at once; write() writes again, and so does the shutdown hook when enabled. With
 * allowWriteDefaultObjects off, values equal to their defaults are left out and no file is created that would hold
 * none.
 */
public class StorageHandler<T extends ConfigInterface> implements InvocationHandler {
    private static final ObjectMapper MAPPER = StorableObjectMapper.INSTANCE;

    /** One JSON file; node is null while the file does not exist. */
    private static class Slot {
        private final File   file;
        private final String resource;
        private JsonNode     node;
        private String       stamp = "";

        private Slot(final File file, final String resource) {
            this.file = file;
            this.resource = resource;
        }

        private void refresh() {
            final String now = this.file.isFile() ? this.file.lastModified() + "/" + this.file.length() : null;
            if (now == null ? this.stamp == null : now.equals(this.stamp)) {
                return;
            }
            this.stamp = now;
            this.node = null;
            try {
                if (now != null) {
                    this.node = MAPPER.readTree(this.file);
                } else if (this.resource != null && StorageHandler.class.getClassLoader().getResource(this.resource) != null) {
                    try (InputStream in = StorageHandler.class.getClassLoader().getResourceAsStream(this.resource)) {
                        this.node = MAPPER.readTree(in);
                    }
                }
            } catch (final IOException e) {
                LogV3.defaultLogger().exception("Could not read " + this.file + ", using the defaults", e);
            }
        }

        private void write(final JsonNode value) {
            try {
                final File parent = this.file.getAbsoluteFile().getParentFile();
                parent.mkdirs();
                final File tmp = new File(parent, this.file.getName() + ".tmp");
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp, value);
                Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                this.node = value;
                this.stamp = this.file.lastModified() + "/" + this.file.length();
            } catch (final IOException e) {
                throw new StorageException(e);
            }
        }
    }

    private final String              base;
    private final Class<T>            configInterface;
    private final Map<String, Method> getters                  = new HashMap<String, Method>();
    private final Slot                main;
    private final Map<String, Slot>   sideSlots                = new HashMap<String, Slot>();
    private volatile boolean          saveInShutdownHookEnabled;
    private Thread                    shutdownHook;
    private volatile boolean          allowWriteDefaultObjects = true;

    /**
     * @param base
     *            the path of the main file without ".json"; relative ones are relative to root
     */
    public StorageHandler(final File root, final String base, final Class<T> configInterface) {
        this.base = base;
        this.configInterface = configInterface;
        for (final Method m : configInterface.getMethods()) {
            final String key = key(m);
            if (key != null && m.getParameterCount() == 0 && !m.getName().startsWith("set")) {
                this.getters.put(key, m);
            }
        }
        final boolean absolute = new File(base).isAbsolute();
        this.main = new Slot(absolute ? new File(base + ".json") : new File(root, base + ".json"), absolute ? null : base + ".json");
        for (final Map.Entry<String, Method> e : this.getters.entrySet()) {
            if (!isSimple(e.getValue().getReturnType())) {
                final String name = base + "." + e.getKey().toLowerCase(java.util.Locale.ROOT) + ".json";
                this.sideSlots.put(e.getKey(), new Slot(absolute ? new File(name) : new File(root, name), absolute ? null : name));
            }
        }
    }

    public void setSaveInShutdownHookEnabled(final boolean enabled) {
        synchronized (this) {
            if (enabled && this.shutdownHook == null) {
                this.shutdownHook = new Thread("JsonConfig " + this.base) {
                    @Override
                    public void run() {
                        if (StorageHandler.this.saveInShutdownHookEnabled) {
                            write();
                        }
                    }
                };
                Runtime.getRuntime().addShutdownHook(this.shutdownHook);
            }
        }
        this.saveInShutdownHookEnabled = enabled;
    }

    public void setAllowWriteDefaultObjects(final boolean allow) {
        this.allowWriteDefaultObjects = allow;
    }

    /** Writes the current values to the files now. */
    public synchronized void write() {
        writeMain(mainValues());
        for (final Map.Entry<String, Slot> e : this.sideSlots.entrySet()) {
            final Slot slot = e.getValue();
            slot.refresh();
            if (slot.node != null && (this.allowWriteDefaultObjects || slot.file.exists() || !slot.node.equals(defaultNode(this.getters.get(e.getKey()))))) {
                slot.write(slot.node);
            }
        }
    }

    private void writeMain(final ObjectNode values) {
        final ObjectNode out = values.deepCopy();
        if (!this.allowWriteDefaultObjects) {
            for (final Iterator<Map.Entry<String, JsonNode>> it = out.properties().iterator(); it.hasNext();) {
                final Map.Entry<String, JsonNode> e = it.next();
                if (this.getters.containsKey(e.getKey()) && e.getValue().equals(defaultNode(this.getters.get(e.getKey())))) {
                    it.remove();
                }
            }
            if (out.isEmpty() && !this.main.file.exists()) {
                return;
            }
        }
        this.main.write(out);
        this.main.node = values;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return this.configInterface.getName() + "(" + this.main.file + ")";
            }
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if ("_getStorageHandler".equals(method.getName())) {
            return this;
        }
        final String key = key(method);
        final int argCount = method.getParameterCount();
        if (key != null && argCount == 1 && method.getName().startsWith("set")) {
            set(key, args[0]);
            return null;
        } else if (key != null && argCount == 0) {
            return get(key, method);
        }
        throw new UnsupportedOperationException(method.toString());
    }

    private ObjectNode mainValues() {
        this.main.refresh();
        if (!(this.main.node instanceof ObjectNode)) {
            this.main.node = MAPPER.createObjectNode();
        }
        return (ObjectNode) this.main.node;
    }

    private synchronized Object get(final String key, final Method getter) {
        final Slot side = this.sideSlots.get(key);
        if (side != null) {
            side.refresh();
        }
        final JsonNode stored = side != null && side.node != null ? side.node : mainValues().get(key);
        if (stored != null) {
            try {
                return MAPPER.readerFor(StorableObjectMapper.type(getter.getGenericReturnType())).readValue(stored);
            } catch (final IOException | IllegalArgumentException e) {
                LogV3.defaultLogger().exception("Bad value of " + key + " in " + this.main.file + ", using the default", e);
            }
        }
        final JsonNode def = defaultNode(getter);
        if (def.isNull()) {
            return javaDefault(getter.getReturnType());
        }
        return MAPPER.convertValue(def, StorableObjectMapper.type(getter.getGenericReturnType()));
    }

    private synchronized void set(final String key, final Object value) {
        final Slot side = this.sideSlots.get(key);
        if (side != null) {
            side.write(MAPPER.valueToTree(value));
            if (mainValues().remove(key) != null) {
                writeMain(mainValues());
            }
        } else {
            final ObjectNode values = mainValues();
            values.set(key, MAPPER.valueToTree(value));
            writeMain(values);
        }
    }

    private static boolean isSimple(final Class<?> type) {
        final Class<?> t = type.isArray() ? type.getComponentType() : type;
        return t.isPrimitive() || t == String.class || t.isEnum() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Character.class;
    }

    private JsonNode defaultNode(final Method getter) {
        for (final Annotation a : getter.getAnnotations()) {
            if (a instanceof DefaultIntValue) {
                return MAPPER.valueToTree(((DefaultIntValue) a).value());
            } else if (a instanceof DefaultBooleanValue) {
                return MAPPER.valueToTree(((DefaultBooleanValue) a).value());
            } else if (a instanceof DefaultStringValue) {
                return MAPPER.valueToTree(((DefaultStringValue) a).value());
            } else if (a instanceof DefaultStringArrayValue) {
                return MAPPER.valueToTree(((DefaultStringArrayValue) a).value());
            }
        }
        return MAPPER.valueToTree(javaDefault(getter.getReturnType()));
    }

    private static Object javaDefault(final Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /** getFoo/isFoo/setFoo -> foo; null for other names. */
    private static String key(final Method m) {
        final String name = m.getName();
        final int prefix = name.startsWith("get") || name.startsWith("set") ? 3 : name.startsWith("is") ? 2 : -1;
        if (prefix < 0 || name.length() == prefix) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }
}
