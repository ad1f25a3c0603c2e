// Stand-in for modern Minecraft's ArmorTrim: the trim on a piece of armor: a pattern in a material.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
}
