// Stand-in for modern Minecraft's LevelRenderState: the level as one frame draws it: camera, cloud colour, world border and weather.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
	/** 0xAARRGGBB; clouds are drawn only with a non-zero alpha. */
	public int cloudColor;
	public final WorldBorderRenderState worldBorderRenderState = new WorldBorderRenderState();
	public final WeatherRenderState weatherRenderState = new WeatherRenderState();

	/** Where the camera is and how it turns the world (rotation only; positions are drawn relative to pos). */
	public static final class CameraRenderState {
		public final Vector3d pos = new Vector3d();
		public final Matrix4f viewRotation = new Matrix4f();
	}

	/** The border's walls, axis-aligned, and their colour (0xAARRGGBB). */
	public static final class WorldBorderRenderState {
		public double minX;
		public double maxX;
		public double minZ;
		public double maxZ;
		public int color;
	}

	/** The columns rain falls in near the camera (x, z, bottom y, top y) and its strength. */
	public static final class WeatherRenderState {
		public final List<float[]> rainColumns = new ArrayList<>();
		public float intensity;
	}
}
