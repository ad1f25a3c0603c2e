// Stand-in for Iris's PackSamplers: the sampler keys a loaded pack's programs bind (its targets' and those others register), in registration order.
package net.irisshaders.iris.samplers;

import java.util.LinkedHashMap;
import java.util.Map;

public class PackSamplers {
	private final Map<String, SamplerHeapLayout.Type> keys = new LinkedHashMap<>();

	/** The pack's own keys: colortex0.., depth and shadow textures. */
	public PackSamplers(int colorTargets) {
		for (int i = 0; i < colorTargets; i++) {
			register(SamplerHeapLayout.Type.SAMPLER2D, "colortex" + i, true);
		}
		for (var key : new String[] {"depthtex0", "depthtex1", "shadowtex0", "shadowtex1", "shadowcolor0", "shadowcolor1"}) {
			register(SamplerHeapLayout.Type.SAMPLER2D, key, true);
		}
	}

	/** Adds a key (guaranteed: bound in every program declaring it, as every key is here). */
	public void register(SamplerHeapLayout.Type type, String key, boolean guaranteed) {
		keys.putIfAbsent(key, type);
	}
}
