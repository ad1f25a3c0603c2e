// Stand-in for modern Minecraft's TrimPattern: an armor trim's pattern: its texture asset and whether it is a decal drawn over the armor.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, boolean decal) {
}
