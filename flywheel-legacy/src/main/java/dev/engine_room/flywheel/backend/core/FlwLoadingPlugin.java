package dev.engine_room.flywheel.backend.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import org.spongepowered.asm.mixin.Mixins;

/**
 * The coremod: registers {@link FlwCoreTransformer} with the launch class loader and the mod's
 * mixin configuration with Mixin (which the loader has started before it makes the plugin). It
 * has no mod container, setup class or access transformer of its own. Its transformers match
 * SRG names, so they run after FML's deobfuscation.
 */
@IFMLLoadingPlugin.SortingIndex(1001)
public final class FlwLoadingPlugin implements IFMLLoadingPlugin {
	/**
	 * Adding the configuration in the constructor registers it at the earliest point this plugin
	 * runs.
	 */
	public FlwLoadingPlugin() {
		Mixins.addConfiguration("mixins.flywheel.json");
	}

	@Override
	public String[] getASMTransformerClass() {
		return new String[] {FlwCoreTransformer.class.getName()};
	}

	@Override
	public String getModContainerClass() {
		return null;
	}

	@Override
	public String getSetupClass() {
		return null;
	}

	/**
	 * Nothing from the loader's data is needed.
	 */
	@Override
	public void injectData(Map<String, Object> data) {
	}

	@Override
	public String getAccessTransformerClass() {
		return null;
	}
}
