// Stand-in for ausm's render settings: the world-render switches a pack sets in shaders.properties.
package com.luna.ausm.api.pipeline.pack;

import java.util.Properties;

public record ShaderRenderSettings(boolean oldLighting, boolean separateAo, boolean shadowTranslucent,
								   boolean shadowEntities, boolean shadowPlayer, boolean shadowBlockEntities,
								   boolean shadowLightBlockEntities) {
	/** Reads the switches from evaluated shaders.properties, with the hosts' usual defaults. */
	public static ShaderRenderSettings from(Properties properties) {
		return new ShaderRenderSettings(
				flag(properties, "oldLighting", false),
				flag(properties, "separateAo", false),
				flag(properties, "shadowTranslucent", true),
				flag(properties, "shadowEntities", true),
				flag(properties, "shadowPlayer", false),
				flag(properties, "shadowBlockEntities", true),
				flag(properties, "shadowLightBlockEntities", false));
	}

	private static boolean flag(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		return value == null ? fallback : Boolean.parseBoolean(value.trim());
	}
}
