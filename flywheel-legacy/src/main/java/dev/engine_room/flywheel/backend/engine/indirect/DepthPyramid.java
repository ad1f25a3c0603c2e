package dev.engine_room.flywheel.backend.engine.indirect;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

/**
 * A max-depth mip chain of a depth texture, for occlusion tests in the cull pass. Level 0 is the
 * largest power-of-two size not above the depth texture; each texel holds the farthest depth of
 * the source texels it covers, and each further level the farthest of the level before.
 *
 * <p>The reduction runs as a compute pass. It uses the two highest combined texture units and
 * image unit 0, and puts back what was bound there, so the host's texture state is untouched.
 * {@link #bindForCull()} leaves the pyramid on the highest unit ({@link #CULL_UNIT}).
 */
public final class DepthPyramid {
	/**
	 * Each output texel covers source texels from start up to a rounded-up end, so no source texel
	 * is skipped when the sizes do not divide. From 1920 to 1024 wide, texel 1 reads x 1 to 3.
	 * Neighbouring ranges may overlap, which max tolerates.
	 */
	private static final String REDUCE = """
			#version 430 core
			layout(local_size_x = 8, local_size_y = 8) in;
			uniform sampler2D _flw_depthSource;
			uniform int _flw_sourceLod;
			uniform uvec2 _flw_sourceSize;
			uniform uvec2 _flw_outputSize;
			layout(r32f) uniform writeonly image2D _flw_depthOutput;
			void main() {
			    uvec2 texel = gl_GlobalInvocationID.xy;
			    if (any(greaterThanEqual(texel, _flw_outputSize))) {
			        return;
			    }
			    uvec2 start = texel * _flw_sourceSize / _flw_outputSize;
			    uvec2 end = min(((texel + 1u) * _flw_sourceSize + _flw_outputSize - 1u) / _flw_outputSize, _flw_sourceSize);
			    float depth = 0.0;
			    for (uint y = start.y; y < end.y; y++) {
			        for (uint x = start.x; x < end.x; x++) {
			            depth = max(depth, texelFetch(_flw_depthSource, ivec2(x, y), _flw_sourceLod).r);
			        }
			    }
			    imageStore(_flw_depthOutput, ivec2(texel), vec4(depth));
			}
			""";
	/**
	 * Queried when the class loads, so the class must first be touched with a current GL context.
	 */
	private static final int MAX_UNITS = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
	/** The texture unit {@link #bindForCull()} binds the pyramid to. */
	public static final int CULL_UNIT = MAX_UNITS - 1;
	/**
	 * Kept apart from CULL_UNIT, so regenerating leaves the pyramid bound for culling in place.
	 */
	private static final int SOURCE_UNIT = MAX_UNITS - 2;
	private static final int IMAGE_UNIT = 0;

	private final GlProgram reduce;
	/** Nearest filtering with no depth comparison, so depth textures are read as plain values. */
	private final int sampler = GL33.glGenSamplers();
	private int texture;
	private int width;
	private int height;
	private int levels;

	/**
	 * Built while the owner holds {@code programs}; the reduction program is this pyramid's own.
	 */
	public DepthPyramid(IndirectPrograms programs) {
		// The shader object is released even when linking throws.
		int shader = Compilation.compile(GL43.GL_COMPUTE_SHADER, "depth_pyramid.glsl", REDUCE);
		try {
			reduce = new GlProgram(Compilation.link("depth_pyramid.glsl", shader));
		} finally {
			GL20.glDeleteShader(shader);
		}
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
		GL33.glSamplerParameteri(sampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
	}

	/**
	 * Rebuilds the pyramid from {@code depthTexture} (a 2D texture of the given level-0 size). A
	 * missing or non-2D texture leaves the pyramid as it was.
	 */
	public void regenerate(int depthTexture, int depthWidth, int depthHeight) {
		if (depthTexture == 0 || depthWidth <= 0 || depthHeight <= 0 || !GL11.glIsTexture(depthTexture)
				// TEXTURE_TARGET is not queryable in a compatibility context (Mesa): a 2D texture has one layer.
				|| GL45.glGetTextureLevelParameteri(depthTexture, 0, GL12.GL_TEXTURE_DEPTH) != 1) {
			return;
		}
		// Each side is rounded down to a power of two: a 1920x1080 depth texture gives a 1024x1024
		// pyramid with 11 levels.
		resize(Integer.highestOneBit(depthWidth), Integer.highestOneBit(depthHeight));

		// Texture and sampler bindings are read for the active unit, so the source unit is made
		// active only for the query and the previous unit is put back.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + SOURCE_UNIT);
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int previousSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
		GL13.glActiveTexture(active);
		var image = ImageBinding.read(IMAGE_UNIT);

		reduce.bind();
		reduce.setInt("_flw_depthSource", SOURCE_UNIT);
		GL33.glBindSampler(SOURCE_UNIT, sampler);
		int sourceWidth = depthWidth;
		int sourceHeight = depthHeight;
		// Level 0 reduces the depth texture itself. Every later level reads the level before from
		// the pyramid's own texture, since the level read and the level written always differ.
		for (int level = 0; level < levels; level++) {
			int outputWidth = Math.max(1, width >> level);
			int outputHeight = Math.max(1, height >> level);
			GL45.glBindTextureUnit(SOURCE_UNIT, level == 0 ? depthTexture : texture);
			reduce.setInt("_flw_sourceLod", level == 0 ? 0 : level - 1);
			reduce.setUVec2("_flw_sourceSize", sourceWidth, sourceHeight);
			reduce.setUVec2("_flw_outputSize", outputWidth, outputHeight);
			GL42.glBindImageTexture(IMAGE_UNIT, texture, level, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32F);
			// Rounds up to whole 8x8 groups: 1024 wide needs 128 groups, 1 wide needs 1. The
			// shader returns early for texels past the output size.
			GL43.glDispatchCompute((outputWidth + 7) / 8, (outputHeight + 7) / 8, 1);
			// The next level reads this one through a texture fetch.
			GL42.glMemoryBarrier(GL42.GL_TEXTURE_FETCH_BARRIER_BIT | GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
			sourceWidth = outputWidth;
			sourceHeight = outputHeight;
		}

		image.restore(IMAGE_UNIT);
		GL45.glBindTextureUnit(SOURCE_UNIT, previousTexture);
		GL33.glBindSampler(SOURCE_UNIT, previousSampler);
	}

	/**
	 * Binds the pyramid, with the nearest-filtering sampler, to {@link #CULL_UNIT}.
	 */
	public void bindForCull() {
		GL45.glBindTextureUnit(CULL_UNIT, texture);
		GL33.glBindSampler(CULL_UNIT, sampler);
	}

	private void resize(int newWidth, int newHeight) {
		if (texture != 0 && newWidth == width && newHeight == height) {
			return;
		}
		if (texture != 0) {
			GL11.glDeleteTextures(texture);
		}
		width = newWidth;
		height = newHeight;
		// The bit length of the larger side counts the levels down to 1x1: 1024 gives 11.
		levels = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
		texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		// The storage is immutable, so a new size needs a new texture, hence the delete above.
		GL45.glTextureStorage2D(texture, levels, GL30.GL_R32F, width, height);
	}

	public void delete() {
		if (texture != 0) {
			GL11.glDeleteTextures(texture);
			texture = 0;
		}
		GL33.glDeleteSamplers(sampler);
		reduce.delete();
	}

	/**
	 * What an image unit had bound, so the reduction can put it back.
	 */
	private record ImageBinding(int texture, int level, boolean layered, int layer, int access, int format) {
		static ImageBinding read(int unit) {
			return new ImageBinding(GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_NAME, unit), GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LEVEL, unit),
					GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYERED, unit) != 0, GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYER, unit),
					GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_ACCESS, unit), GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_FORMAT, unit));
		}

		void restore(int unit) {
			GL42.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		}
	}
}
