// Stand-in for Minecraft 1.12.2's Vec3d: an immutable double vector.
package net.minecraft.util.math;

/**
 * No equals here, so identity; the game's compares the coordinates.
 */
public class Vec3d {
	/** x */
	public final double field_72450_a;
	/** y */
	public final double field_72448_b;
	/** z */
	public final double field_72449_c;

	public Vec3d(double x, double y, double z) {
		field_72450_a = x;
		field_72448_b = y;
		field_72449_c = z;
	}
}
