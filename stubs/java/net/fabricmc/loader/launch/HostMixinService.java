/*
 * Stand-in for Fabric Loader's Mixin service (not the real loader): hands the real Mixin library
 * the classes and resources of this class path.
 */
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.helpers.MessageFormatter;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** The Mixin service of the host: its own class and bytecode provider. */
public final class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static IMixinTransformerFactory transformerFactory;
    static ClassLoader gameLoader;

    static IMixinTransformerFactory transformerFactory() {
        return transformerFactory;
    }

    /** The unmodified bytes of a class on the class path, or null. */
    static byte[] classBytes(String name) {
        try (InputStream input = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
        super.offer(internal);
    }

    @Override public String getName() { return "RenderLib UI host"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new ConsoleLogger(name);
    }

    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, gameLoader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
        // Both runTransformers and any class-loader transformation are ignored here: the bytes
        // always come unmodified from the system class path, and a missing class throws
        // ClassNotFoundException. The real Fabric Loader service instead asks its launcher for the
        // class bytes and honours the runTransformers flag, so it can hand Mixin
        // already-transformed bytecode.
        byte[] bytes = classBytes(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    /** Global properties kept in this JVM. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey { }

        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public synchronized void setProperty(IPropertyKey key, Object value) { values.put(key, value); }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }

    /** Prints Mixin's warnings and errors, which the default logger drops. */
    private static final class ConsoleLogger extends LoggerAdapterAbstract {
        ConsoleLogger(String name) { super(name); }

        @Override public String getType() { return "console"; }
        @Override public void catching(Level level, Throwable error) { log(level, "Catching", error); }
        @Override public <T extends Throwable> T throwing(T error) { log(Level.WARN, "Throwing", error); return error; }

        @Override
        public void log(Level level, String message, Object... parameters) {
            if (level.compareTo(Level.INFO) <= 0) {
                System.err.println("[mixin/" + level + "] " + MessageFormatter.arrayFormat(message, parameters).getMessage());
            }
        }

        @Override
        public void log(Level level, String message, Throwable error) {
            log(level, message);
            if (level.compareTo(Level.INFO) <= 0) {
                error.printStackTrace();
            }
        }
    }
}
