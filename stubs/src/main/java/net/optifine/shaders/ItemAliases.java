// Stand-in for OptiFine 1.12.2's ItemAliases: the pack's item.properties ("item.<alias>=<name or id> ...").
package net.optifine.shaders;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.item.Item;

public final class ItemAliases {
	private static Map<Integer, Integer> aliases = Map.of();

	private ItemAliases() {
	}

	/** The alias of the item id, or -1 when the pack gives it none. */
	public static int getItemAliasId(int itemId) {
		return aliases.getOrDefault(itemId, -1);
	}

	/** Reads the aliases from processed item.properties; null clears them. Unknown items are skipped. */
	static void update(Properties properties) {
		var result = new HashMap<Integer, Integer>();
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				if (!key.startsWith("item.")) {
					continue;
				}
				int alias;
				try {
					alias = Integer.parseInt(key.substring("item.".length()).trim());
				} catch (NumberFormatException error) {
					continue;
				}
				for (String entry : properties.getProperty(key).trim().split("\\s+")) {
					Item item = entry.isEmpty() ? null : Item.func_111206_d(entry);
					if (item != null) {
						result.put(Item.func_150891_b(item), alias);
					}
				}
			}
		}
		aliases = result;
	}
}
