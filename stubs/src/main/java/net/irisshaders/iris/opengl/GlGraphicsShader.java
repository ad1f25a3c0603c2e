// Stand-in for Iris's GlGraphicsShader: a pack program linked as an OpenGL program (graphics or compute), binding its resources at their layout bindings; its Pipeline adds the fixed state of one framebuffer layout.
package net.irisshaders.iris.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.*;

import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout.Kind;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

import org.joml.Vector3i;

public class GlGraphicsShader implements GraphicsShader, ComputePipeline {
	private final TransformPatcher.Patched source;
	private final ProgramResources resources;
	private final BufferUniformHolder uniforms;
	private final int program;

	/** Compiles and links the stages; throws IllegalStateException with the log when that fails. */
	public GlGraphicsShader(String name, TransformPatcher.Patched source, ProgramResources resources, BufferUniformHolder uniforms) {
		this.source = source;
		this.resources = resources;
		this.uniforms = uniforms;
		program = glCreateProgram();
		source.sources().forEach((stage, text) -> {
			int shader = glCreateShader(switch (stage) {
				case VERTEX -> GL_VERTEX_SHADER;
				case FRAGMENT -> GL_FRAGMENT_SHADER;
				case COMPUTE -> GL_COMPUTE_SHADER;
				case GEOMETRY -> GL_GEOMETRY_SHADER;
				case TESS_CONTROL -> GL_TESS_CONTROL_SHADER;
				case TESS_EVAL -> GL_TESS_EVALUATION_SHADER;
			});
			glShaderSource(shader, text);
			glCompileShader(shader);
			if (glGetShaderi(shader, GL_COMPILE_STATUS) != GL_TRUE) {
				String log = glGetShaderInfoLog(shader);
				glDeleteShader(shader);
				glDeleteProgram(program);
				throw new IllegalStateException("Could not compile " + stage + " of " + name + ":\n" + log + "\n" + text);
			}
			glAttachShader(program, shader);
			glDeleteShader(shader);
		});
		glLinkProgram(program);
		if (glGetProgrami(program, GL_LINK_STATUS) != GL_TRUE) {
			String log = glGetProgramInfoLog(program);
			glDeleteProgram(program);
			throw new IllegalStateException("Could not link " + name + ":\n" + log);
		}
	}

	@Override
	public TransformPatcher.Patched getSource() {
		return source;
	}

	@Override
	public GraphicsPipeline createPipeline(PipelineState state) {
		return new Pipeline(this, state);
	}

	/** Uses the program and binds what each descriptor resolves to at its binding. */
	void bind() {
		glUseProgram(program);
		var descriptors = source.layout().descriptors();
		var values = resources.resolve(uniforms);
		for (int i = 0; i < values.length; i++) {
			var descriptor = descriptors.get(i);
			int binding = descriptor.binding();
			switch (values[i]) {
				case ProgramResources.Texture texture -> {
					glBindTextureUnit(binding, ((GlTextureView) texture.view()).glId());
					glBindSampler(binding, texture.sampler().glId());
				}
				case Long texel -> glBindTextureUnit(binding, texel.intValue());
				case ProgramResources.Image image -> glBindImageTexture(binding, ((GlTextureView) image.view().get()).glId(), 0, false, 0,
						GL_READ_WRITE, image.format().getGlFormat());
				case GpuBufferSlice slice -> glBindBufferRange(descriptor.kind() == Kind.STORAGE ? GL_SHADER_STORAGE_BUFFER : GL_UNIFORM_BUFFER, binding,
						((GlBuffer) slice.buffer()).handle(), slice.offset(), slice.length());
				case null, default -> {
				}
			}
		}
	}

	/** Runs the compute program over the groups, or the counts read from the pointer, then makes its writes visible. */
	public void dispatch(Vector3i groups, FilledIndirectPointer indirect) {
		bind();
		if (indirect != null) {
			GlStateManager._glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, ((GlBuffer) indirect.buffer()).handle());
			glDispatchComputeIndirect(indirect.offset());
			GlStateManager._glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, 0);
		} else {
			glDispatchCompute(groups.x, groups.y, groups.z);
		}
		glMemoryBarrier(GL_ALL_BARRIER_BITS);
		glUseProgram(0);
	}

	@Override
	public void close() {
		glDeleteProgram(program);
	}

	/** The program with one framebuffer layout's state: a vertex array of the attributes, blending per target, the vanilla pipeline's depth, cull and write mask. */
	public static final class Pipeline implements GraphicsPipeline {
		private final GlGraphicsShader shader;
		private final PipelineState state;
		private final int vao;

		Pipeline(GlGraphicsShader shader, PipelineState state) {
			this.shader = shader;
			this.state = state;
			vao = glCreateVertexArrays();
			var formats = state.vertexFormats();
			for (int slot = 0; slot < formats.size(); slot++) {
				if (formats.get(slot) != null) {
					glVertexArrayBindingDivisor(vao, slot, formats.get(slot).getStepRate());
				}
			}
			// Inputs no format has are left disabled: they read (0, 0, 0, 1).
			for (var attribute : state.attributes()) {
				if (attribute.binding() >= formats.size()) {
					continue;
				}
				int location = attribute.location();
				GpuFormat format = attribute.format();
				glEnableVertexArrayAttrib(vao, location);
				glVertexArrayAttribBinding(vao, location, attribute.binding());
				int type = GlConst.toGlType(format.componentType());
				String component = format.componentType().name();
				if (component.contains("INT")) {
					glVertexArrayAttribIFormat(vao, location, format.componentCount(), type, attribute.offset());
				} else {
					glVertexArrayAttribFormat(vao, location, format.componentCount(), type, component.contains("NORM"), attribute.offset());
				}
			}
		}

		int vao() {
			return vao;
		}

		/** The element stride of the binding slot's format (0 for none). */
		int stride(int slot) {
			var formats = state.vertexFormats();
			return slot < formats.size() && formats.get(slot) != null ? formats.get(slot).getVertexSize() : 0;
		}

		PipelineState state() {
			return state;
		}

		/** Uses the program with its resources and sets blending, blend equations, depth, culling and write masks. */
		void applyState() {
			shader.bind();
			var blends = state.blends();
			for (int i = 0; i < blends.size(); i++) {
				var blend = blends.get(i);
				if (blend == null) {
					glDisablei(GL_BLEND, i);
				} else {
					glEnablei(GL_BLEND, i);
					glBlendFuncSeparatei(i, blend.srcRgb(), blend.dstRgb(), blend.srcAlpha(), blend.dstAlpha());
				}
			}
			GlStateManager._blendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
			var vanilla = state.vanillaPipeline();
			var depth = state.framebuffer().depthFormat() == null ? null : PipelineState.depthState(vanilla, state.shadow());
			GlRenderPipeline.applyDepth(depth);
			if (vanilla != null && vanilla.isCull()) {
				glEnable(GL_CULL_FACE);
			} else {
				glDisable(GL_CULL_FACE);
			}
			int mask = vanilla == null || vanilla.getColorTargetStates().isEmpty() ? 15 : vanilla.getColorTargetStates().getFirst().writeMask();
			for (int i = 0; i < state.framebuffer().colorFormats().size(); i++) {
				glColorMaski(i, (mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
			}
			if (state.patchVertices() > 0) {
				glPatchParameteri(GL_PATCH_VERTICES, state.patchVertices());
			}
		}

		/** GL_PATCHES for tessellated programs, else GL_TRIANGLES. */
		public int getTopology() {
			return state.patchVertices() > 0 ? GL_PATCHES : GL_TRIANGLES;
		}

		@Override
		public FramebufferDescription framebuffer() {
			return state.framebuffer();
		}

		@Override
		public void close() {
			glDeleteVertexArrays(vao);
		}
	}
}
