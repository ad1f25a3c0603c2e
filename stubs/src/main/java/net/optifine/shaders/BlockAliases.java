// Stand-in for OptiFine 1.12.2's BlockAliases: the pack's block.properties ("block.<alias>=<id>[:<meta>...] ..."), numeric ids only.
package net.optifine.shaders;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class BlockAliases {
	/** Alias per block id, then per metadata 0 to 15; -1 where none is set. */
	private static Map<Integer, int[]> aliases = Map.of();

	private BlockAliases() {
	}

	/** The alias of the block state, or -1 when the pack gives it none. */
	public static int getBlockAliasId(int blockId, int metadata) {
		int[] byMeta = aliases.get(blockId);
		return byMeta == null || metadata < 0 || metadata >= byMeta.length ? -1 : byMeta[metadata];
	}

	/** Reads the aliases from processed block.properties; null clears them. Names need a block registry and are skipped. */
	static void update(Properties properties) {
		var result = new HashMap<Integer, int[]>();
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				if (!key.startsWith("block.")) {
					continue;
				}
				int alias = parseInt(key.substring("block.".length()));
				if (alias < 0) {
					continue;
				}
				for (String entry : properties.getProperty(key).trim().split("\\s+")) {
					String[] parts = entry.split(":");
					int block = parseInt(parts[0]);
					if (block < 0) {
						continue;
					}
					int[] byMeta = result.computeIfAbsent(block, id -> {
						int[] metas = new int[16];
						Arrays.fill(metas, -1);
						return metas;
					});
					if (parts.length == 1) {
						Arrays.fill(byMeta, alias);
					}
					for (int index = 1; index < parts.length; index++) {
						int meta = parseInt(parts[index]);
						if (meta >= 0 && meta < 16) {
							byMeta[meta] = alias;
						}
					}
				}
			}
		}
		aliases = result;
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException error) {
			return -1;
		}
	}
}
