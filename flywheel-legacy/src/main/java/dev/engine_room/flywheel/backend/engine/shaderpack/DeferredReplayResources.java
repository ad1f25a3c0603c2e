package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT16;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT32;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glGetUniformi;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL40.glDrawElementsIndirect;
import static org.lwjgl.opengl.GL42.glMemoryBarrier;
import static org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BARRIER_BIT;
import static org.lwjgl.opengl.GL43.glDispatchCompute;
import static org.lwjgl.opengl.GL43.glCopyImageSubData;
import static org.lwjgl.opengl.GL45.*;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Per-profile side of the deferred replay: saves the native targets before the far layers run,
 * writes each captured layer into them, moves the resolved layer behind the next one and puts the
 * targets back afterwards.
 */
interface DeferredReplayResources extends AutoCloseable {
	int width();

	int height();

	/**
	 * Edge of the square work group of the profile's own per-layer compute, or 0 when it has none;
	 * its indirect group counts then sit after the native ones in each layer's command.
	 */
	default int computeGroupSize() {
		return 0;
	}

	/** Where the commands kernel writes the profile compute's group counts for layer 0. */
	default void replayCommands(int commands, long offset) {
	}

	/** Runs once per frame before the readback of the capture counts (e.g. the layer sort). */
	void prepareCapture();

	/** Saves the native targets the replay overwrites; called once per replayed frame. */
	void snapshot();

	/**
	 * Writes the captured layer into the native targets; the quad and the command buffer are
	 * bound, and {@code command} is the byte offset of the layer's indexed indirect draw.
	 */
	void materialize(int layer, int indexType, long command);

	/** After the stages ran for a far layer: its resolved colour and depth become the background. */
	void advance(int layer, int indexType, long command);

	default void beforePass(DeferredReplayPass pass, int layer) {
	}

	default void afterPass(DeferredReplayPass pass, int layer) {
	}

	/** Binds what a stage's graphics program reads in place of the native resources. */
	default void bindGraphicsResources(DeferredReplayPass pass, int layer) {
	}

	default void bindComputeResources(DeferredReplayPass.Compute compute, int layer) {
	}

	/** The layer count and the fourth count word of a harvested capture. */
	default void observedCapture(int layers, int observed) {
	}

	/** Puts back what snapshot changed once the replayed frame ends. */
	void restore();

	/** Frees the saved copies while nothing is replayed; they are made again on demand. */
	void release();

	@Override
	void close();

	/**
	 * Shared GL work of the resources: saved copies of native textures, fullscreen draws of replay
	 * programs through the layer commands, and sampler overrides on native programs.
	 */
	abstract class Support implements DeferredReplayResources {
		protected final DeferredReplayTargets targets;
		protected final DeferredReplayPass first;
		protected final DeferredReplayPass last;
		private final List<Draw> draws = new ArrayList<>();
		/** The capture's native list sort, when the pack has none of its own. */
		private GlProgram sort;
		/** While set, replayed stages sample the working depth as depthtex1. */
		protected boolean borrowed;

		protected Support(DeferredReplayTargets targets, DeferredReplayPass first, DeferredReplayPass last) {
			this.targets = targets;
			this.first = first;
			this.last = last;
		}

		@Override
		public int width() {
			return targets.width();
		}

		@Override
		public int height() {
			return targets.height();
		}

		/** The bank of a colour target that the first stage reads. */
		protected int color(int index) {
			// The first stage samples whichever bank it reads, so the layer has to be written to
			// that bank.
			return bank(index, first.readAlt().contains(index));
		}

		protected int bank(int index, boolean alternate) {
			var target = targets.get(index);
			return alternate ? target.alt() : target.main();
		}

		/** The texture the last stage writes for a colour target; -1 when it does not write it. */
		protected int resolved(int index) {
			// If the target appears in several draw buffers, the last slot wins.
			int slot = -1;
			var buffers = last.drawBuffers();
			for (int i = 0; i < buffers.length; i++) {
				if (buffers[i] == index) {
					slot = i;
				}
			}
			return slot < 0 ? -1 : last.outputTexture(slot);
		}

		/** The depth replayed stages sample as depthtex1 while the snapshot is borrowed. */
		protected abstract int workingDepth();

		/** Builds the list sort that prepareCapture runs over the capture's heads, nodes and counts. */
		protected void sort(DeferredReplayPlan.Storage storage, Consumer<Compilation> defines) {
			sort = DeferredReplayShaders.compute("layer_resolve.comp", compilation -> {
				compilation.define("FLW_LAYER_HEADS", Integer.toString(storage.headsBinding()));
				compilation.define("FLW_LAYER_NODES", Integer.toString(storage.nodesBinding()));
				compilation.define("FLW_LAYER_COUNTS", Integer.toString(storage.countsBinding()));
				// Caller defines are applied after the binding defines.
				defines.accept(compilation);
			});
		}

		@Override
		public void prepareCapture() {
			if (sort != null) {
				sort.bind();
				sort.setUVec2("screenSize", width(), height());
				// Work groups of 8x8 rounded up, e.g. 1920x1080 gives 240x135 groups, and a width
				// of 1921 gives 241.
				glDispatchCompute((width() + 7) / 8, (height() + 7) / 8, 1);
				// Makes the sorted lists visible to later storage-buffer reads such as the count
				// readback.
				glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);
			}
		}

		@Override
		public void bindGraphicsResources(DeferredReplayPass pass, int layer) {
			if (borrowed) {
				// Outside a borrowed snapshot the native depthtex1 stays bound.
				override(pass.program(), new String[]{"depthtex1"}, new int[]{workingDepth()});
			}
		}

		@Override
		public void restore() {
			borrowed = false;
		}

		protected Draw draw(String fragment, Consumer<Compilation> defines) {
			var draw = new Draw(DeferredReplayShaders.graphics(fragment, defines));
			draws.add(draw);
			return draw;
		}

		protected Draw draw(String fragment) {
			return draw(fragment, compilation -> {
			});
		}

		/** A texture of the source's size and format; the old one is kept when it still matches. */
		static int ensure(int old, int source) {
			int width = glGetTextureLevelParameteri(source, 0, GL_TEXTURE_WIDTH);
			int height = glGetTextureLevelParameteri(source, 0, GL_TEXTURE_HEIGHT);
			int format = glGetTextureLevelParameteri(source, 0, GL_TEXTURE_INTERNAL_FORMAT);
			if (old != 0 && glGetTextureLevelParameteri(old, 0, GL_TEXTURE_WIDTH) == width
					&& glGetTextureLevelParameteri(old, 0, GL_TEXTURE_HEIGHT) == height
					&& glGetTextureLevelParameteri(old, 0, GL_TEXTURE_INTERNAL_FORMAT) == format) {
				// Callers must keep the returned handle; a mismatched old texture is deleted
				// below.
				return old;
			}
			if (old != 0) {
				glDeleteTextures(old);
			}
			int texture = glCreateTextures(GL_TEXTURE_2D);
			// glTextureStorage2D accepts only sized formats, hence sized(); one level matches the
			// level 0 that snapshot copies.
			glTextureStorage2D(texture, 1, sized(format), width, height);
			glTextureParameteri(texture, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTextureParameteri(texture, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
			glTextureParameteri(texture, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTextureParameteri(texture, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			return texture;
		}

		/** Unsized formats reported by old targets get the sized format they are stored in. */
		private static int sized(int format) {
			return switch (format) {
				case GL_RGBA -> GL_RGBA8;
				case GL_RGB -> GL_RGB8;
				case GL_DEPTH_COMPONENT -> GL_DEPTH_COMPONENT24;
				default -> format;
			};
		}

		/** Copies level 0 of the source into a matching saved texture and returns that texture. */
		static int snapshot(int old, int source) {
			// ensure yields a texture of identical size and format, which glCopyImageSubData
			// needs.
			int copy = ensure(old, source);
			int width = glGetTextureLevelParameteri(source, 0, GL_TEXTURE_WIDTH);
			int height = glGetTextureLevelParameteri(source, 0, GL_TEXTURE_HEIGHT);
			glCopyImageSubData(source, GL_TEXTURE_2D, 0, 0, 0, 0, copy, GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
			return copy;
		}

		static boolean isDepth(int texture) {
			int format = glGetTextureLevelParameteri(texture, 0, GL_TEXTURE_INTERNAL_FORMAT);
			return format == GL_DEPTH_COMPONENT || format == GL_DEPTH_COMPONENT16 || format == GL_DEPTH_COMPONENT24
					|| format == GL_DEPTH_COMPONENT32 || format == GL_DEPTH_COMPONENT32F || format == GL_DEPTH24_STENCIL8
					|| format == GL_DEPTH32F_STENCIL8;
		}

		static int delete(int texture) {
			if (texture != 0) {
				glDeleteTextures(texture);
			}
			// Returns 0 so callers can write handle = delete(handle).
			return 0;
		}

		/**
		 * Binds the textures in place of the native ones on the units the program's samplers of
		 * those names use; names the program does not sample are skipped.
		 */
		static void override(int program, String[] samplers, int[] textures) {
			for (int i = 0; i < samplers.length; i++) {
				int location = glGetUniformLocation(program, samplers[i]);
				// A texture of 0 leaves the native binding in place.
				if (location >= 0 && textures[i] != 0) {
					// Uses the unit the sampler already points at, so the program's uniforms stay
					// untouched; this binding is not put back here.
					glBindTextureUnit(glGetUniformi(program, location), textures[i]);
				}
			}
		}

		@Override
		public void close() {
			for (var draw : draws) {
				draw.close();
			}
			draws.clear();
			// release runs inside try so the sort program is still deleted if release throws.
			try {
				release();
			} finally {
				if (sort != null) {
					sort.delete();
					sort = null;
				}
			}
		}

		/**
		 * A replay program drawn over the screen through a layer's indirect command into its own
		 * framebuffer, with its samplers on units 0 and up in the order given.
		 */
		static final class Draw implements AutoCloseable {
			private final GlProgram program;
			/**
			 * Created together with the Draw, so a GL context must be current at construction.
			 */
			private final int framebuffer = glCreateFramebuffers();
			private int[] colors = new int[0];
			private int depth;

			private Draw(GlProgram program) {
				this.program = program;
			}

			void draw(int[] colors, int depth, String[] samplers, int[] textures, int layer, int indexType, long command) {
				// Attachments are rebuilt only when the set of targets changes.
				if (!Arrays.equals(this.colors, colors) || this.depth != depth) {
					// The old colour attachments are detached first so none beyond the new count
					// stay attached.
					for (int i = 0; i < this.colors.length; i++) {
						glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, 0, 0);
					}
					var buffers = new int[colors.length];
					for (int i = 0; i < colors.length; i++) {
						glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, colors[i], 0);
						buffers[i] = GL_COLOR_ATTACHMENT0 + i;
					}
					glNamedFramebufferTexture(framebuffer, GL_DEPTH_ATTACHMENT, depth, 0);
					// With no colour attachments the framebuffer draws to no colour buffer.
					if (colors.length == 0) {
						glNamedFramebufferDrawBuffer(framebuffer, GL_NONE);
					} else {
						glNamedFramebufferDrawBuffers(framebuffer, buffers);
					}
					// On failure colors and depth are not recorded, so the next call attaches
					// again.
					if (glCheckNamedFramebufferStatus(framebuffer, GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
						throw new IllegalStateException("Incomplete deferred replay framebuffer");
					}
					// Cloned so a caller that reuses its array cannot make a later comparison
					// match wrongly.
					this.colors = colors.clone();
					this.depth = depth;
				}
				// The viewport comes from the first colour target, or from the depth when there is
				// none; all attachments are taken to share that size.
				int reference = colors.length == 0 ? depth : colors[0];
				int width = glGetTextureLevelParameteri(reference, 0, GL_TEXTURE_WIDTH);
				int height = glGetTextureLevelParameteri(reference, 0, GL_TEXTURE_HEIGHT);

				// The draw runs in the middle of native rendering, so the state it changes is
				// saved here and put back in finally.
				int previousFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
				int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
				int[] previousTextures = new int[samplers.length];
				for (int i = 0; i < samplers.length; i++) {
					// Each unit must be made active to read its 2D binding; the active unit is
					// restored afterwards.
					glActiveTexture(GL_TEXTURE0 + i);
					previousTextures[i] = glGetInteger(GL_TEXTURE_BINDING_2D);
				}
				boolean depthTest = glIsEnabled(GL_DEPTH_TEST);
				boolean depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
				int depthFunc = glGetInteger(GL_DEPTH_FUNC);
				boolean blend = glIsEnabled(GL_BLEND);
				boolean stencil = glIsEnabled(GL_STENCIL_TEST);
				boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
				boolean cull = glIsEnabled(GL_CULL_FACE);
				try {
					glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
					glViewport(0, 0, width, height);
					glDisable(GL_BLEND);
					glDisable(GL_STENCIL_TEST);
					glDisable(GL_SCISSOR_TEST);
					glDisable(GL_CULL_FACE);
					glColorMask(true, true, true, true);
					if (depth != 0) {
						// Depth writes go through gl_FragDepth; the test itself always passes.
						glEnable(GL_DEPTH_TEST);
						glDepthFunc(GL_ALWAYS);
						glDepthMask(true);
					} else {
						glDisable(GL_DEPTH_TEST);
					}
					program.bind();
					program.setInt("layerIndex", layer);
					program.setVec2("screenSize", width, height);
					program.setInt("flw_oitActive", 1);
					for (int i = 0; i < samplers.length; i++) {
						glBindTextureUnit(i, textures[i]);
						int location = program.getUniformLocation(samplers[i]);
						if (location >= 0) {
							glUniform1i(location, i);
						}
					}
					// command is a byte offset into the bound indirect buffer, read with the bound
					// quad's index buffer.
					glDrawElementsIndirect(GL_TRIANGLES, indexType, command);
				} finally {
					glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousFramebuffer);
					for (int i = 0; i < samplers.length; i++) {
						glBindTextureUnit(i, previousTextures[i]);
					}
					glActiveTexture(activeTexture);
					toggle(GL_DEPTH_TEST, depthTest);
					toggle(GL_BLEND, blend);
					toggle(GL_STENCIL_TEST, stencil);
					toggle(GL_SCISSOR_TEST, scissor);
					toggle(GL_CULL_FACE, cull);
					glDepthMask(depthWrite);
					glDepthFunc(depthFunc);
				}
			}

			private static void toggle(int capability, boolean enabled) {
				if (enabled) {
					glEnable(capability);
				} else {
					glDisable(capability);
				}
			}

			@Override
			public void close() {
				program.delete();
				glDeleteFramebuffers(framebuffer);
			}
		}
	}
}
