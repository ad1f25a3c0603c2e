// Stand-in for Minecraft 1.12.2's Entity (with Forge's render-pass gate): position, world, eye height, death flag.
package net.minecraft.entity;

import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public class Entity {
	/** world */
	public World field_70170_p;
	/** isDead */
	public boolean field_70128_L;
	/** posX, posY, posZ */
	public double field_70165_t;
	public double field_70163_u;
	public double field_70161_v;
	/** prevPosX, prevPosY, prevPosZ */
	public double field_70169_q;
	public double field_70167_r;
	public double field_70166_s;
	/** height */
	public float field_70131_O = 1.8F;

	public Entity(World world) {
		field_70170_p = world;
	}

	/** getEyeHeight */
	public float func_70047_e() {
		return field_70131_O * 0.85F;
	}

	/** getPositionEyes: the eye position between the previous and current tick. */
	public Vec3d func_174824_e(float partialTicks) {
		double x = field_70169_q + (field_70165_t - field_70169_q) * partialTicks;
		double y = field_70167_r + (field_70163_u - field_70167_r) * partialTicks + func_70047_e();
		double z = field_70166_s + (field_70161_v - field_70166_s) * partialTicks;
		return new Vec3d(x, y, z);
	}

	/** Forge: whether the entity draws in the given render pass (0 = opaque, 1 = translucent). */
	public boolean shouldRenderInPass(int pass) {
		return pass == 0;
	}
}
