// Stand-in for Forge/FML's IFMLLoadingPlugin: a coremod's entry point, naming the class transformers the launch class loader runs.
package net.minecraftforge.fml.relauncher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public interface IFMLLoadingPlugin {
	/** Class names of the IClassTransformers to register. */
	String[] getASMTransformerClass();

	String getModContainerClass();

	String getSetupClass();

	void injectData(Map<String, Object> data);

	String getAccessTransformerClass();

	/**
	 * Orders the plugins' transformers: lower values run first. FML's deobfuscation to SRG names
	 * runs at 1000, so a plugin that matches SRG names sorts above it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface SortingIndex {
		int value();
	}
}
