package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.GlCompat;

import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryStack;

/**
 * The shared OIT render targets: a depth-range texture, one 2D array texture of wavelet
 * coefficients per coefficient set, and one accumulation texture per contract output, each with
 * its framebuffer. Targets are sized to the world viewport and start at the origin; the world
 * depth is attached so translucent fragments are still tested against opaque geometry.
 */
final class GuestOitTargets {
	/** Every target is created and attached through framebuffer direct state access. */
	static final boolean SUPPORTED = GlCompat.SUPPORTS_DSA;
	/**
	 * 32-bit float so the -1e30 clear and raw view distances are kept; half float cannot hold that
	 * magnitude.
	 */
	private static final int DEPTH_RANGE_FORMAT = GL30.GL_RGBA32F;
	private static final int COEFFICIENT_FORMAT = GL30.GL_RGBA16F;
	/**
	 * Depth range texel: -nearest view distance, farthest view distance, -nearest window depth,
	 * farthest window depth, all resolved with MAX blending. The clear puts the nearest depth at
	 * the far end, so a pixel no translucent fragment reached keeps y at -1e30.
	 */
	private static final float[] DEPTH_RANGE_CLEAR = { -1.0E30F, -1.0E30F, -1.0F, 0.0F };
	private static final float[] ZERO = { 0.0F, 0.0F, 0.0F, 0.0F };

	private final int[] ranks;
	private final int[] formats;
	private final int depthRangeFbo;
	private final int coefficientsFbo;
	private final int accumulateFbo;
	private final int coefficientAttachments;
	private int depthRange;
	private final int[] coefficients;
	private final int[] accumulate;
	/** Own copy of the world depth, used only when the viewport does not start at the origin. */
	private int depthCopy;
	private int depthCopyFormat;
	private int width;
	private int height;

	/**
	 * Copies both inputs. Only framebuffers are created here; textures wait for prepare(), since
	 * width and height start at 0.
	 */
	GuestOitTargets(int[] ranks, int[] formats) {
		this.ranks = ranks.clone();
		this.formats = formats.clone();
		int attachments = 0;
		for (int rank : ranks) {
			attachments += layers(rank);
		}
		coefficientAttachments = attachments;
		coefficients = new int[ranks.length];
		accumulate = new int[formats.length];
		depthRangeFbo = GL45.glCreateFramebuffers();
		coefficientsFbo = GL45.glCreateFramebuffers();
		accumulateFbo = GL45.glCreateFramebuffers();
	}

	/**
	 * Number of RGBA layers (attachments) a coefficient set of the given rank takes: ranks 1, 2
	 * and 3 keep 4, 8 and 16 Haar coefficients.
	 */
	static int layers(int rank) {
		if (rank < 1 || rank > 3) {
			throw new IllegalArgumentException("OIT coefficient rank must be 1..3: " + rank);
		}
		// Subtraction binds tighter than the shift: rank 3 gives 1 << 2 = 4 layers.
		return 1 << rank - 1;
	}

	/**
	 * Sizes the targets to the viewport, attaches the world depth and clears every target: the
	 * depth range to "nothing seen, nearest at far", coefficients and accumulators to zero.
	 */
	void prepare(int worldFbo, int depthTex, int x, int y, int w, int h) {
		if (w != width || h != height) {
			releaseTextures();
			width = w;
			height = h;
			allocate();
		}
		attachDepth(worldFbo, depthTex, x, y);
		// Clears obey the scissor test and the colour write masks, so both are lifted and then
		// put back as they were.
		boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		// One saved mask per colour attachment of the widest framebuffer, and at least one for the
		// single depth-range attachment.
		int masked = Math.max(1, Math.max(coefficientAttachments, formats.length));
		try (var stack = MemoryStack.stackPush()) {
			var masks = stack.malloc(4 * masked);
			for (int i = 0; i < masked; i++) {
				// Each slot's saved mask takes four bytes starting at offset i * 4.
				GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, masks.position(i * 4));
				GL30.glColorMaski(i, true, true, true, true);
			}
			masks.position(0);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL45.glClearNamedFramebufferfv(depthRangeFbo, GL11.GL_COLOR, 0, DEPTH_RANGE_CLEAR);
			for (int i = 0; i < coefficientAttachments; i++) {
				GL45.glClearNamedFramebufferfv(coefficientsFbo, GL11.GL_COLOR, i, ZERO);
			}
			for (int i = 0; i < formats.length; i++) {
				GL45.glClearNamedFramebufferfv(accumulateFbo, GL11.GL_COLOR, i, ZERO);
			}
			for (int i = 0; i < masked; i++) {
				GL30.glColorMaski(i, masks.get(i * 4) != 0, masks.get(i * 4 + 1) != 0, masks.get(i * 4 + 2) != 0, masks.get(i * 4 + 3) != 0);
			}
		}
		if (scissor) {
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
		}
	}

	private void allocate() {
		depthRange = texture(DEPTH_RANGE_FORMAT);
		GL45.glNamedFramebufferTexture(depthRangeFbo, GL30.GL_COLOR_ATTACHMENT0, depthRange, 0);
		drawBuffers(depthRangeFbo, 1);
		int attachment = 0;
		for (int set = 0; set < ranks.length; set++) {
			int layers = layers(ranks[set]);
			int texture = GL45.glCreateTextures(GL30.GL_TEXTURE_2D_ARRAY);
			GL45.glTextureStorage3D(texture, 1, COEFFICIENT_FORMAT, width, height, layers);
			parameters(texture);
			coefficients[set] = texture;
			for (int layer = 0; layer < layers; layer++) {
				GL45.glNamedFramebufferTextureLayer(coefficientsFbo, GL30.GL_COLOR_ATTACHMENT0 + attachment++, texture, 0, layer);
			}
		}
		drawBuffers(coefficientsFbo, coefficientAttachments);
		for (int slot = 0; slot < formats.length; slot++) {
			accumulate[slot] = texture(formats[slot]);
			GL45.glNamedFramebufferTexture(accumulateFbo, GL30.GL_COLOR_ATTACHMENT0 + slot, accumulate[slot], 0);
		}
		drawBuffers(accumulateFbo, formats.length);
	}

	/**
	 * With the viewport at the origin the world depth texture itself is attached; otherwise the
	 * viewport's part of it is blitted into an own depth texture of the same format, so that OIT
	 * pixel (0, 0) meets world pixel (x, y).
	 */
	private void attachDepth(int worldFbo, int depthTex, int x, int y) {
		int depth = depthTex;
		if (x != 0 || y != 0) {
			int format = GL45.glGetTextureLevelParameteri(depthTex, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
			// Recreated when the world depth format changes; a size change has already dropped it
			// in releaseTextures().
			if (depthCopy == 0 || depthCopyFormat != format) {
				if (depthCopy != 0) {
					GL11.glDeleteTextures(depthCopy);
				}
				depthCopy = texture(format);
				depthCopyFormat = format;
			}
			depth = depthCopy;
		}
		// All three framebuffers share one depth attachment, so every OIT pass tests against the
		// same opaque depth.
		for (int fbo : new int[] { depthRangeFbo, coefficientsFbo, accumulateFbo }) {
			GL45.glNamedFramebufferTexture(fbo, GL30.GL_DEPTH_ATTACHMENT, depth, 0);
		}
		if (depth == depthCopy) {
			// A depth blit needs matching depth formats and NEAREST filtering, hence the copy
			// mirrors the world format. Only the viewport rectangle is copied, landing at the
			// origin.
			GL45.glBlitNamedFramebuffer(worldFbo, depthRangeFbo, x, y, x + width, y + height, 0, 0, width, height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
		}
	}

	private int texture(int format) {
		int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(texture, 1, format, width, height);
		parameters(texture);
		return texture;
	}

	private static void parameters(int texture) {
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
	}

	private static void drawBuffers(int fbo, int count) {
		// A contract with no coefficient sets gives zero attachments, and the framebuffer then
		// draws to nothing.
		if (count == 0) {
			GL45.glNamedFramebufferDrawBuffer(fbo, GL11.GL_NONE);
			return;
		}
		int[] buffers = new int[count];
		for (int i = 0; i < count; i++) {
			buffers[i] = GL30.GL_COLOR_ATTACHMENT0 + i;
		}
		GL45.glNamedFramebufferDrawBuffers(fbo, buffers);
	}

	int depthRangeFbo() {
		return depthRangeFbo;
	}

	int coefficientsFbo() {
		return coefficientsFbo;
	}

	int accumulateFbo() {
		return accumulateFbo;
	}

	/** Colour attachments the given pass draws to. */
	int attachmentCount(OitPass pass) {
		return switch (pass) {
			case DEPTH_RANGE -> 1;
			case COEFFICIENTS -> coefficientAttachments;
			case EVALUATE -> formats.length;
		};
	}

	int depthRange() {
		return depthRange;
	}

	/** The 2D array texture holding coefficient set {@code set}, one RGBA layer per 4 coefficients. */
	int coefficients(int set) {
		return coefficients[set];
	}

	int accumulate(int slot) {
		return accumulate[slot];
	}

	private void releaseTextures() {
		if (depthRange != 0) {
			GL11.glDeleteTextures(depthRange);
		}
		for (int texture : coefficients) {
			if (texture != 0) {
				GL11.glDeleteTextures(texture);
			}
		}
		for (int texture : accumulate) {
			if (texture != 0) {
				GL11.glDeleteTextures(texture);
			}
		}
		if (depthCopy != 0) {
			GL11.glDeleteTextures(depthCopy);
		}
		// Zeroed handles let a later release skip them and make attachDepth() rebuild the copy.
		depthRange = 0;
		Arrays.fill(coefficients, 0);
		Arrays.fill(accumulate, 0);
		depthCopy = 0;
		depthCopyFormat = 0;
	}

	void delete() {
		releaseTextures();
		GL30.glDeleteFramebuffers(depthRangeFbo);
		GL30.glDeleteFramebuffers(coefficientsFbo);
		GL30.glDeleteFramebuffers(accumulateFbo);
	}
}
