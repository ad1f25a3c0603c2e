// Stand-in for Minecraft 1.12.2's Item: the item registry (numeric id = index, names from Forge's registry name).
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public class Item {
	/** The item registry: an item's numeric id is its index. */
	public static final List<Item> field_150901_e = new ArrayList<>();

	/** Forge registry name. */
	public ResourceLocation registryName;

	/** getIdFromItem: the registry id, or -1 when not registered (0 for no item). */
	public static int func_150891_b(Item item) {
		return item == null ? 0 : field_150901_e.indexOf(item);
	}

	/** getByNameOrId: by registry name, else by numeric id; null when neither matches. */
	public static Item func_111206_d(String id) {
		var name = new ResourceLocation(id);
		for (Item item : field_150901_e) {
			if (item != null && name.equals(item.registryName)) {
				return item;
			}
		}
		try {
			int numeric = Integer.parseInt(id);
			return numeric >= 0 && numeric < field_150901_e.size() ? field_150901_e.get(numeric) : null;
		} catch (NumberFormatException notNumeric) {
			return null;
		}
	}
}
