/*
 * Gates mixin configs on mod presence: a nested subclass fixes the mod id, the constructor asks
 * the Fabric loader once, and shouldApplyMixin returns that answer for every mixin of the config.
 * The other hooks do nothing, and getMixins returning null adds no mixins beyond the config's own
 * list.
 */
package dev.engine_room.flywheel.impl.compat;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies a mixin config only when the mod its mixins target is present; each config names the
 * nested plugin of its mod.
 */
public abstract class CompatMixinPlugin implements IMixinConfigPlugin {
	/**
	 * Set once per plugin instance, so shouldApplyMixin does no loader lookup for each mixin.
	 */
	private final boolean present;

	/**
	 * Private, so only the nested subclasses below can make a plugin, each passing its fixed mod
	 * id.
	 */
	private CompatMixinPlugin(String modId) {
		present = FabricLoader.getInstance().isModLoaded(modId);
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return present;
	}

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	public static final class Sodium extends CompatMixinPlugin {
		public Sodium() {
			super("sodium");
		}
	}

	public static final class Iris extends CompatMixinPlugin {
		public Iris() {
			super("iris");
		}
	}

	public static final class DistantHorizons extends CompatMixinPlugin {
		public DistantHorizons() {
			super("distanthorizons");
		}
	}

	public static final class NeoForge extends CompatMixinPlugin {
		public NeoForge() {
			super("neoforge");
		}
	}
}
