// Stand-in for Mixin's launchwrapper service (MixinServiceLaunchWrapper of the Mixin builds for Forge 1.12): Mixin's view of the launch class loader, over the served sponge-mixin.
package net.minecraft.launchwrapper.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Reads class bytes from the launch class loader (through the registered class transformers when
 * asked), loads classes through it, and logs each mixin applied. The transformer Mixin offers is
 * made once the environment has reached its phase ({@link #transformer()}).
 */
public class MixinServiceLaunch extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, ITransformerProvider,
		IClassTracker, IMixinAuditTrail {
	private IMixinTransformer transformer;

	/** The running service. */
	public static MixinServiceLaunch get() {
		return (MixinServiceLaunch) MixinService.getService();
	}

	@Override
	public String getName() {
		return "LaunchWrapper";
	}

	/** Valid once the launch class loader exists. */
	@Override
	public boolean isValid() {
		return Launch.classLoader != null;
	}

	@Override
	public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
		return MixinEnvironment.CompatibilityLevel.JAVA_21;
	}

	/** The mixin transformer, made from the factory Mixin offered at bootstrap the first time it is asked for. */
	public synchronized IMixinTransformer transformer() {
		if (transformer == null) {
			IMixinTransformerFactory factory = getInternal(IMixinTransformerFactory.class);
			if (factory == null) {
				throw new IllegalStateException("Mixin offered no transformer factory (MixinBootstrap.init() not run)");
			}
			transformer = factory.createTransformer();
		}
		return transformer;
	}

	@Override
	protected ILogger createLogger(String name) {
		return new LoggerAdapterConsole(name);
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return this;
	}

	@Override
	public IClassTracker getClassTracker() {
		return this;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return this;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return Launch.classLoader.getResourceAsStream(name);
	}

	// IClassProvider

	@Override
	public URL[] getClassPath() {
		return Launch.classLoader.getURLs();
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, Launch.classLoader);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, Launch.classLoader);
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, Launch.class.getClassLoader());
	}

	// IClassBytecodeProvider

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	/** The class as the launch class loader would define it before Mixin (the other transformers run when asked). */
	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		String className = name.replace('/', '.');
		byte[] bytes = Launch.classLoader.getClassBytes(className);
		if (runTransformers) {
			for (IClassTransformer classTransformer : Launch.classLoader.getTransformers()) {
				if (!(classTransformer instanceof MixinLaunchTransformer)) {
					// Both names are the class name here; Mixin's launchwrapper service passes the
					// unmapped name first.
					bytes = classTransformer.transform(className, className, bytes);
				}
			}
		}
		if (bytes == null) {
			throw new ClassNotFoundException(className);
		}
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	// ITransformerProvider: the class transformers are the loader's, none is handed to Mixin.

	@Override
	public Collection<ITransformer> getTransformers() {
		// Empty here; Mixin's launchwrapper service returns the launch class loader's
		// transformers.
		return List.of();
	}

	@Override
	public Collection<ITransformer> getDelegatedTransformers() {
		return List.of();
	}

	@Override
	public void addTransformerExclusion(String name) {
		Launch.classLoader.addTransformerExclusion(name);
	}

	// IClassTracker

	@Override
	public void registerInvalidClass(String className) {
		Launch.classLoader.registerInvalidClass(className);
	}

	@Override
	public boolean isClassLoaded(String className) {
		return Launch.classLoader.isClassLoaded(className);
	}

	@Override
	public String getClassRestrictions(String className) {
		// Always empty here; Mixin's launchwrapper service reports class loader and transformer
		// exclusions.
		return "";
	}

	// IMixinAuditTrail

	@Override
	public synchronized void onApply(String className, String mixinName) {
		getLogger("mixin").info("Applied mixin {} to {}", mixinName, className);
	}

	@Override
	public void onPostProcess(String className) {
	}

	@Override
	public void onGenerate(String className, String generatorName) {
		getLogger("mixin").info("Generated {} ({})", className, generatorName);
	}
}
