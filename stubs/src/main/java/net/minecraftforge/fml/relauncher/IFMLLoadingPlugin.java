// Stand-in for Forge/FML's IFMLLoadingPlugin: a coremod's entry point, naming the class transformers the launch class loader runs.
package net.minecraftforge.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
	/** Class names of the IClassTransformers to register. */
	String[] getASMTransformerClass();

	String getModContainerClass();

	String getSetupClass();

	void injectData(Map<String, Object> data);

	String getAccessTransformerClass();
}
