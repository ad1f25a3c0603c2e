// Stand-in for Iris's SystemTimeUniforms: the frame counter and the seconds since the pack was loaded.
package net.irisshaders.iris.uniforms;

import java.util.function.IntSupplier;

public final class SystemTimeUniforms {
	public static final FrameCounter COUNTER = new FrameCounter();
	private static final long START = System.nanoTime();

	private SystemTimeUniforms() {
	}

	/** Seconds since start, wrapped at an hour as Iris does. */
	public static float frameTimeCounter() {
		return (System.nanoTime() - START) / 1.0E9F % 3600.0F;
	}

	/** Counts the frames rendered with a pack. */
	public static final class FrameCounter implements IntSupplier {
		private int frame;

		public void beginFrame() {
			// Never wraps, unlike Iris, which resets to 0 after 720719.
			frame++;
		}

		@Override
		public int getAsInt() {
			return frame;
		}
	}
}
