/*
 * Runs once at client start on Fabric. It logs the configured backend, registers the native Vulkan
 * factories, forces the backend classes to initialize and starts the compat hooks for the mods
 * that are loaded. It then subscribes to level-renderer reloads and to client resource reloads.
 */
package dev.engine_room.flywheel.impl;

import java.lang.invoke.MethodHandles;

import dev.engine_room.flywheel.api.event.ReloadLevelRendererCallback;
import dev.engine_room.flywheel.backend.Backends;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.NativeOitWarmup;
import dev.engine_room.flywheel.impl.compat.CompatMod;
import dev.engine_room.flywheel.impl.compat.DistantHorizonsCompat;
import dev.engine_room.flywheel.impl.compat.VoxyCompat;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;

/**
 * The client entry point on Fabric: registers the backends, reloads the programs with the
 * resources, and chooses the backend again whenever the level renderer reloads.
 */
public final class FabricFlwClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		var backend = FabricFlwConfig.INSTANCE.backend();
		LogManager.getLogger("flywheel").info("Backend from the config: {}", backend == null ? "the best supported" : backend);
		FlwImplXplatImpl.registerNativeVulkanFactories();
		try {
			// ensureInitialized runs the class's static initializer now. The Iris class is looked
			// up by name only when Iris is loaded, so otherwise it is never resolved.
			MethodHandles.lookup().ensureInitialized(Backends.class);
			if (CompatMod.IRIS.isLoaded) {
				MethodHandles.lookup().ensureInitialized(Class.forName("dev.engine_room.flywheel.iris.experimental.ExperimentalBackends"));
			}
		} catch (ReflectiveOperationException e) {
			// A missing class or a failed lookup stops client initialization instead of leaving
			// the backends unregistered.
			throw new IllegalStateException("Could not register the backends", e);
		}
		if (CompatMod.DISTANT_HORIZONS.isLoaded) {
			DistantHorizonsCompat.init();
		}
		if (CompatMod.VOXY.isLoaded) {
			VoxyCompat.init();
		}
		ReloadLevelRendererCallback.EVENT.register(BackendManagerImpl::onReloadLevelRenderer);
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override
			public Identifier getFabricId() {
				return ResourceUtil.rl("programs");
			}

			@Override
			public void onResourceManagerReload(ResourceManager manager) {
				// The order matters: the warmup is invalidated before the programs reload, the
				// backend is chosen again with the new programs in place, and loadingComplete is
				// signalled only after both.
				NativeOitWarmup.invalidate();
				FlwPrograms.reload(manager);
				BackendManagerImpl.reselect();
				NativeOitWarmup.loadingComplete();
			}
		});
	}
}
