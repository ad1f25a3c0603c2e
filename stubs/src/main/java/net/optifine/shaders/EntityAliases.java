// Stand-in for OptiFine 1.12.2's EntityAliases: the pack's entity.properties ("entity.<alias>=<entity name> ...").
package net.optifine.shaders;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.entity.EntityList;

public final class EntityAliases {
	private static Map<Integer, Integer> aliases = Map.of();

	private EntityAliases() {
	}

	/** The alias of the entity type id, or -1 when the pack gives it none. */
	public static int getEntityAliasId(int entityId) {
		return aliases.getOrDefault(entityId, -1);
	}

	/** Reads the aliases from processed entity.properties; null clears them. Names without a domain are read as "minecraft:". */
	static void update(Properties properties) {
		var result = new HashMap<Integer, Integer>();
		if (properties != null) {
			var ids = new HashMap<String, Integer>();
			for (var key : EntityList.func_180124_b()) {
				ids.put(key.toString(), EntityList.getID(EntityList.getClass(key)));
			}
			for (String key : properties.stringPropertyNames()) {
				if (!key.startsWith("entity.")) {
					continue;
				}
				int alias;
				try {
					alias = Integer.parseInt(key.substring("entity.".length()).trim());
				} catch (NumberFormatException error) {
					continue;
				}
				for (String name : properties.getProperty(key).trim().split("\\s+")) {
					Integer id = ids.get(name.contains(":") ? name : "minecraft:" + name);
					if (id != null) {
						result.put(id, alias);
					}
				}
			}
		}
		aliases = result;
	}
}
