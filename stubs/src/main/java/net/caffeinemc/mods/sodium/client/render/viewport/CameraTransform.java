// Stand-in for Sodium's CameraTransform: the camera position split into integer blocks and a float fraction, keeping precision far from the origin.
package net.caffeinemc.mods.sodium.client.render.viewport;

public final class CameraTransform {
	public final int intX;
	public final int intY;
	public final int intZ;
	public final float fracX;
	public final float fracY;
	public final float fracZ;

	public CameraTransform(double x, double y, double z) {
		intX = (int) Math.floor(x);
		intY = (int) Math.floor(y);
		intZ = (int) Math.floor(z);
		fracX = (float) (x - intX);
		fracY = (float) (y - intY);
		fracZ = (float) (z - intZ);
	}
}
