// Stand-in for modern Minecraft's TrimMaterial: an armor trim's material: the colour palette its pattern is painted with.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimMaterial(Identifier paletteId) {
}
