// Stand-in for Minecraft 1.12.2's EntityList: the entity registry (name -> class, class -> numeric id), filled by whoever registers entities.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public final class EntityList {
	/** Registered entity classes by name. */
	public static final Map<ResourceLocation, Class<? extends Entity>> REGISTRY = new LinkedHashMap<>();
	/** Numeric ids of the registered classes. */
	public static final Map<Class<? extends Entity>, Integer> IDS = new LinkedHashMap<>();

	private EntityList() {
	}

	/** Registers an entity class under a numeric id and a name. */
	public static void register(int id, ResourceLocation name, Class<? extends Entity> type) {
		REGISTRY.put(name, type);
		IDS.put(type, id);
	}

	/** getEntityNameList */
	public static Set<ResourceLocation> func_180124_b() {
		return REGISTRY.keySet();
	}

	public static Class<? extends Entity> getClass(ResourceLocation key) {
		return REGISTRY.get(key);
	}

	/** The numeric id of a registered class, or -1. */
	public static int getID(Class<? extends Entity> type) {
		Integer id = IDS.get(type);
		return id == null ? -1 : id;
	}
}
