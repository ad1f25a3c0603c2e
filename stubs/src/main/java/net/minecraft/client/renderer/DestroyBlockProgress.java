// Stand-in for Minecraft 1.12.2's DestroyBlockProgress: how far one block has been broken (stage 0..9), kept by RenderGlobal per breaking entity.
package net.minecraft.client.renderer;

import net.minecraft.util.math.BlockPos;

public class DestroyBlockProgress {
	/** miningPlayerEntId */
	public final int field_73115_a;
	/** position */
	public final BlockPos field_180247_b;
	/** partialBlockProgress */
	public int field_73113_c;

	public DestroyBlockProgress(int miningPlayerEntId, BlockPos position) {
		field_73115_a = miningPlayerEntId;
		field_180247_b = position;
	}

	/** getPosition */
	public BlockPos func_180246_b() {
		return field_180247_b;
	}

	/** setPartialBlockDamage: values above 10 are taken as 10. */
	public void func_73107_a(int damage) {
		field_73113_c = Math.min(damage, 10);
	}

	/** getPartialBlockDamage */
	public int func_73106_e() {
		return field_73113_c;
	}
}
