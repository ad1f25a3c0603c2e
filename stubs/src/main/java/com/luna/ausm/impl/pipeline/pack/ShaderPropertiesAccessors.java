// Stand-in for ausm's properties loader: evaluates a pack's shaders/block/item/entity .properties with the option values.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.pack.ShaderOption;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import net.minecraft.util.ResourceLocation;

public final class ShaderPropertiesAccessors {
	private ShaderPropertiesAccessors() {
	}

	/**
	 * Scans the pack's options (for the pack menu and their defaults), then evaluates the properties with the
	 * defaults overridden by {@code userValues}.
	 */
	public static ShaderProperties load(ShaderPack pack, Map<String, String> userValues) throws IOException {
		Map<String, ShaderOption> scanned = ShaderOptionScanner.scan(pack);
		Map<String, String> options = new HashMap<>();
		scanned.forEach((name, option) -> options.put(name, option.defaultValue()));
		options.putAll(userValues);
		ShaderPackLayout layout = ShaderPackLayout.detect(pack);
		Properties shaders = evaluate(pack, layout, "shaders.properties", options);
		Map<String, Integer> blocks = ids(evaluate(pack, layout, "block.properties", options), "block.");
		Map<String, Integer> items = ids(evaluate(pack, layout, "item.properties", options), "item.");
		Map<ResourceLocation, Integer> entities = new HashMap<>();
		for (Map.Entry<String, Integer> entry : ids(evaluate(pack, layout, "entity.properties", options), "entity.").entrySet()) {
			entities.put(new ResourceLocation(entry.getKey()), entry.getValue());
		}
		return new ShaderProperties(Map.copyOf(options), scanned, shaders, new ShaderPackDirectives(shaders),
				new ShaderProperties.IdMap(blocks), new ShaderProperties.IdMap(items), entities);
	}

	private static Properties evaluate(ShaderPack pack, ShaderPackLayout layout, String name, Map<String, String> options) throws IOException {
		StringBuilder text = new StringBuilder();
		ShaderPropertiesPreprocessor.appendActiveProperties(pack, layout, layout.rootPath(name), options, text, new HashSet<>());
		Properties properties = new Properties();
		properties.load(new StringReader(text.toString()));
		return properties;
	}

	/** {@code <prefix><id>=<entry> <entry> ...} to entry -> id. */
	private static Map<String, Integer> ids(Properties properties, String prefix) {
		Map<String, Integer> ids = new HashMap<>();
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			int id;
			try {
				id = Integer.parseInt(key.substring(prefix.length()).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			for (String entry : properties.getProperty(key).trim().split("\\s+")) {
				if (!entry.isEmpty()) {
					ids.put(entry, id);
				}
			}
		}
		return ids;
	}
}
