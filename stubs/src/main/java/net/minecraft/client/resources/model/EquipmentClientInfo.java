// Stand-in for modern Minecraft's EquipmentClientInfo: how a piece of equipment is drawn; here its trim overrides (other textures or palettes for matching trims).
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

public record EquipmentClientInfo(List<TrimOverride> trimOverrides) {
	/** The layers equipment is drawn in; each takes its trim textures from its own folder. */
	public enum LayerType {
		HUMANOID("trims/entity/humanoid"),
		HUMANOID_LEGGINGS("trims/entity/humanoid_leggings");

		private final String trimAssetPrefix;

		LayerType(String trimAssetPrefix) {
			this.trimAssetPrefix = trimAssetPrefix;
		}

		public String trimAssetPrefix() {
			return trimAssetPrefix;
		}
	}

	/** Which trims an override applies to. */
	@FunctionalInterface
	public interface TrimPredicate {
		boolean matches(ArmorTrim trim);
	}

	/** For the trims the predicate matches: the texture instead of the pattern's, and the palette to paint it with (none: unpaletted). */
	public record TrimOverride(TrimPredicate predicate, Optional<Identifier> textureId, Optional<Identifier> paletteId) {
	}
}
