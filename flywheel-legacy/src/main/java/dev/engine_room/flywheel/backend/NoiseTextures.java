package dev.engine_room.flywheel.backend;

import java.util.Random;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Noise textures generated at startup. */
public final class NoiseTextures {
	/**
	 * 64 * 64 = 4096 texels, so each of the 256 grey levels appears 4096 / 256 = 16 times.
	 */
	private static final int SIZE = 64;

	/**
	 * A 64x64 tileable blue-noise threshold map from void-and-cluster: every grey level from 0 to
	 * 255 appears 16 times, spread so that nearby texels differ. Sampled with nearest filtering and
	 * repeat wrapping.
	 */
	public static final DynamicTexture BLUE_NOISE = blueNoise();

	private NoiseTextures() {
	}

	private static DynamicTexture blueNoise() {
		// The fixed seed makes the texture identical on every start. Sigma is in texels.
		int[] rank = VoidAndCluster.ranks(SIZE, 1.9, new Random(0x5EEDL));
		// The upload binds through the host's per-unit cache, which covers only the low units (the
		// first use may come with a high guest unit active), so it is done on unit 0.
		int unit = GlStateManager.field_179162_o;
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
		// Saved before the upload rebinds unit 0, and restored after it together with the active
		// unit.
		int previous = GlStateManager.field_179174_p[0].field_179059_b;
		var texture = new DynamicTexture(SIZE, SIZE);
		int[] pixels = texture.func_110565_c();
		for (int i = 0; i < pixels.length; i++) {
			// The rank runs from 0 to 4095, so grey = rank / 16: rank 15 gives 0 and rank 4095
			// gives 255. Alpha is always opaque.
			int grey = rank[i] * 256 / pixels.length;
			pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
		}
		texture.func_110564_a();
		// The texture is bound by the upload; it tiles over the screen, so it wraps.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
		GlStateManager.func_179144_i(previous);
		// Reselects whichever unit was active on entry.
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0 + unit);
		return texture;
	}

	/** Ulichney's void-and-cluster method on a torus, with a Gaussian energy filter. */
	private static final class VoidAndCluster {
		private final int size;
		private final double[] filter;
		private final double[] energy;
		private final boolean[] points;

		private VoidAndCluster(int size, double sigma) {
			this.size = size;
			filter = new double[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Torus distance: x = 63 is 1 away from 0, so the filter is centred on index 0
					// and wraps seamlessly.
					int dx = Math.min(x, size - x);
					int dy = Math.min(y, size - y);
					filter[y * size + x] = Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
				}
			}
			energy = new double[size * size];
			points = new boolean[size * size];
		}

		/** The rank (0 to size*size-1) of every texel, row by row. */
		static int[] ranks(int size, double sigma, Random random) {
			var state = new VoidAndCluster(size, sigma);
			int count = size * size;
			// A tenth of the texels start set: 4096 / 10 = 409.
			int initial = count / 10;
			// Random initial points, then swapped from the tightest cluster into the largest void
			// until the swap would put the point back where it came from.
			for (int placed = 0; placed < initial; ) {
				// A texel drawn twice is simply drawn again, so exactly `initial` distinct points
				// are placed.
				int i = random.nextInt(count);
				if (!state.points[i]) {
					state.set(i, true);
					placed++;
				}
			}
			// The guard caps the swaps at four per texel in case the pattern never settles.
			for (int guard = 0; guard < count * 4; guard++) {
				int cluster = state.extreme(true);
				state.set(cluster, false);
				int hole = state.extreme(false);
				state.set(hole, true);
				// When the void found is the very texel just removed, no swap improves the
				// pattern.
				if (hole == cluster) {
					break;
				}
			}
			// Phase 1 empties the pattern, so it is snapshotted here for phases 2 and 3.
			boolean[] start = state.points.clone();
			double[] startEnergy = state.energy.clone();
			int[] rank = new int[count];
			// Phase 1: the initial points, ranked downwards by removing the tightest cluster.
			for (int r = initial - 1; r >= 0; r--) {
				int cluster = state.extreme(true);
				state.set(cluster, false);
				// The removed points take ranks initial - 1 down to 0.
				rank[cluster] = r;
			}
			// Phases 2 and 3: the rest, ranked upwards by filling the largest void.
			System.arraycopy(start, 0, state.points, 0, count);
			// Energy is restored too, since it must match the restored points. The copy goes into
			// place because the arrays are final.
			System.arraycopy(startEnergy, 0, state.energy, 0, count);
			for (int r = initial; r < count; r++) {
				int hole = state.extreme(false);
				state.set(hole, true);
				// The remaining ranks run from `initial` up to count - 1, so every texel gets
				// exactly one rank.
				rank[hole] = r;
			}
			return rank;
		}

		/** Highest-energy set texel (tightest cluster), or lowest-energy empty texel (largest void). */
		private int extreme(boolean cluster) {
			// Returns -1 only when no texel is in the wanted state; the callers above never ask
			// for more than exist.
			int best = -1;
			for (int i = 0; i < points.length; i++) {
				if (points[i] != cluster) {
					continue;
				}
				// The comparison is strict, so ties keep the lowest index and the result is
				// deterministic.
				if (best < 0 || (cluster ? energy[i] > energy[best] : energy[i] < energy[best])) {
					best = i;
				}
			}
			return best;
		}

		private void set(int index, boolean value) {
			points[index] = value;
			// Adding or subtracting the wrapped filter keeps energy equal to the filter summed
			// over all set points.
			double sign = value ? 1 : -1;
			int px = index % size;
			int py = index / size;
			for (int y = 0; y < size; y++) {
				// Adding size before taking the remainder keeps the offset non-negative.
				int row = ((y - py + size) % size) * size;
				for (int x = 0; x < size; x++) {
					energy[y * size + x] += sign * filter[row + (x - px + size) % size];
				}
			}
		}
	}
}
