// Stand-in for modern Minecraft's Vec3i: an immutable integer position.
package net.minecraft.core;

public class Vec3i {
	private final int x;
	private final int y;
	private final int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		// This stub prints "[1, 2, 3]", unlike the game's Vec3i, which prints "Vec3i{x=1, y=2,
		// z=3}".
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
