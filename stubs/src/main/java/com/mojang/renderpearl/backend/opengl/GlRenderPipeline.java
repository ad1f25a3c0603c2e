// Stand-in for renderpearl's compiled OpenGL pipeline: the linked program, its uniforms' binding points and units, a vertex array of the pipeline's vertex formats, and the fixed-function state set when a pass uses it.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.ShaderDefines;

import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL45C;

import static org.lwjgl.opengl.GL20C.*;

public final class GlRenderPipeline implements CompiledRenderPipeline {
	/** Uniform blocks of the layouts bind from here on; binding 0 is left to push-constant blocks (GlProgram.pushConstant). */
	private static final int FIRST_BLOCK_BINDING = 1;
	/** The uniform block push constants are read from on OpenGL. */
	private static final String PUSH_CONSTANTS = "_push_constants";
	private static final Pattern VERSION_LINE = Pattern.compile("(?m)^[ \\t]*#version[^\\n]*(\\n|$)");

	private final RenderPipeline pipeline;
	private final GlProgram program;
	private final int vao;
	private final Map<String, Uniform> uniforms;

	private GlRenderPipeline(RenderPipeline pipeline, GlProgram program, int vao, Map<String, Uniform> uniforms) {
		this.pipeline = pipeline;
		this.program = program;
		this.vao = vao;
		this.uniforms = uniforms;
	}

	/** Compiles and links the pipeline's shaders (with its defines) from the source; throws IllegalStateException with the log if that fails. */
	static GlRenderPipeline compile(RenderPipeline pipeline, ShaderSource source) {
		String label = String.valueOf(pipeline.getLocation());
		int handle = glCreateProgram();
		try {
			for (var entry : pipeline.getShaders().entrySet()) {
				String text = source.getShader(entry.getValue(), entry.getKey());
				if (text == null) {
					throw new IllegalStateException("No " + entry.getKey() + " shader " + entry.getValue() + " for " + label);
				}
				int shader = glCreateShader(entry.getKey() == ShaderType.VERTEX ? GL_VERTEX_SHADER : GL_FRAGMENT_SHADER);
				glShaderSource(shader, withDefines(text, pipeline.getShaderDefines()));
				glCompileShader(shader);
				String log = glGetShaderInfoLog(shader);
				boolean compiled = glGetShaderi(shader, GL_COMPILE_STATUS) == GL_TRUE;
				glAttachShader(handle, shader);
				// Flagged only: freed once the program is deleted.
				glDeleteShader(shader);
				if (!compiled) {
					throw new IllegalStateException("Could not compile " + entry.getKey() + " shader " + entry.getValue() + " of " + label + ":\n" + log);
				}
			}
			glLinkProgram(handle);
			if (glGetProgrami(handle, GL_LINK_STATUS) != GL_TRUE) {
				throw new IllegalStateException("Could not link " + label + ":\n" + glGetProgramInfoLog(handle));
			}
			var program = GlProgram.create(pipeline, handle);
			return new GlRenderPipeline(pipeline, program, vertexArray(pipeline, handle), uniforms(pipeline, program));
		} catch (RuntimeException e) {
			glDeleteProgram(handle);
			throw e;
		}
	}

	/** The source with a #define line per valued define and flag, right after its #version line. */
	private static String withDefines(String source, ShaderDefines defines) {
		var lines = new StringBuilder();
		defines.values().forEach((name, value) -> lines.append("#define ").append(name).append(' ').append(value).append('\n'));
		defines.flags().forEach(flag -> lines.append("#define ").append(flag).append('\n'));
		var version = VERSION_LINE.matcher(source);
		if (!version.find()) {
			return lines + source;
		}
		return source.substring(0, version.end()) + (version.group(1).isEmpty() ? "\n" : "") + lines + source.substring(version.end());
	}

	/** Gives each layout uniform the program uses a block binding point or a texture unit. */
	private static Map<String, Uniform> uniforms(RenderPipeline pipeline, GlProgram program) {
		int handle = program.handle();
		var uniforms = new HashMap<String, Uniform>();
		int block = FIRST_BLOCK_BINDING;
		int unit = 0;
		for (var uniform : BindGroupLayout.flattenUniforms(pipeline.getBindGroupLayouts())) {
			String name = uniform.name();
			if (uniforms.containsKey(name)) {
				continue;
			}
			if (uniform.type() == UniformType.UNIFORM_BUFFER) {
				int index = GL31C.glGetUniformBlockIndex(handle, name);
				if (index != GL31C.GL_INVALID_INDEX) {
					GL31C.glUniformBlockBinding(handle, index, block);
					uniforms.put(name, new Uniform.Ubo(block++));
				}
				continue;
			}
			int location = glGetUniformLocation(handle, name);
			if (location < 0) {
				continue;
			}
			GL45C.glProgramUniform1i(handle, location, unit);
			uniforms.put(name, uniform.type() == UniformType.COMBINED_IMAGE_SAMPLER ? new Uniform.Sampler(unit++)
					: new Uniform.TexelBuffer(unit++, GL45C.glCreateTextures(GL31C.GL_TEXTURE_BUFFER), texelFormat(handle, name)));
		}
		if (program.pushConstant() != null) {
			uniforms.putIfAbsent(PUSH_CONSTANTS, program.pushConstant());
		}
		return uniforms;
	}

	/** The texel format a buffer sampler reads: R32UI for usamplerBuffer, R32I for isamplerBuffer, else R32F. */
	private static int texelFormat(int program, String name) {
		int type = GL31C.glGetActiveUniformsi(program, GL31C.glGetUniformIndices(program, name), GL31C.GL_UNIFORM_TYPE);
		return switch (type) {
			case GL31C.GL_UNSIGNED_INT_SAMPLER_BUFFER -> GL30C.GL_R32UI;
			case GL31C.GL_INT_SAMPLER_BUFFER -> GL30C.GL_R32I;
			default -> GL30C.GL_R32F;
		};
	}

	/** A vertex array with each binding slot's attributes at the program's locations for their names. */
	private static int vertexArray(RenderPipeline pipeline, int program) {
		int vao = GL45C.glCreateVertexArrays();
		var bindings = pipeline.getVertexFormatBindings();
		for (int slot = 0; slot < bindings.size(); slot++) {
			var format = bindings.get(slot);
			if (format == null) {
				continue;
			}
			GL45C.glVertexArrayBindingDivisor(vao, slot, format.getStepRate());
			for (var element : format.getElements()) {
				int location = glGetAttribLocation(program, element.name());
				if (location < 0) {
					continue;
				}
				GpuFormat attribute = element.format();
				int type = GlConst.toGlType(attribute.componentType());
				GL45C.glEnableVertexArrayAttrib(vao, location);
				GL45C.glVertexArrayAttribBinding(vao, location, slot);
				if (GlConst.isInteger(attribute)) {
					GL45C.glVertexArrayAttribIFormat(vao, location, attribute.componentCount(), type, element.offset());
				} else {
					boolean normalized = switch (attribute.componentType()) {
						case UNORM_8, SNORM_8, UNORM_16, SNORM_16 -> true;
						default -> false;
					};
					GL45C.glVertexArrayAttribFormat(vao, location, attribute.componentCount(), type, normalized, element.offset());
				}
			}
		}
		return vao;
	}

	RenderPipeline pipeline() {
		return pipeline;
	}

	int vao() {
		return vao;
	}

	/** Uses the program and vertex array and sets blending, write masks, depth test, depth bias and culling. */
	void apply() {
		glUseProgram(program.handle());
		GL30C.glBindVertexArray(vao);
		var targets = pipeline.getColorTargetStates();
		if (targets.stream().map(ColorTargetState::blendFunction).distinct().count() <= 1) {
			blend(-1, targets.isEmpty() ? Optional.empty() : targets.get(0).blendFunction());
		} else {
			for (int i = 0; i < targets.size(); i++) {
				blend(i, targets.get(i).blendFunction());
			}
		}
		for (int i = 0; i < targets.size(); i++) {
			int mask = targets.get(i).writeMask();
			GL30C.glColorMaski(i, (mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
		}
		applyDepth(pipeline.getDepthStencilState());
		if (pipeline.isCull()) {
			glEnable(GL_CULL_FACE);
		} else {
			glDisable(GL_CULL_FACE);
		}
		// PolygonMode has FILL only.
		glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
	}

	/** Blending of draw buffer i, or of all of them for i < 0. */
	private static void blend(int i, Optional<BlendFunction> blend) {
		if (blend.isEmpty()) {
			if (i < 0) {
				glDisable(GL_BLEND);
			} else {
				GL30C.glDisablei(GL_BLEND, i);
			}
			return;
		}
		var color = blend.get().color();
		var alpha = blend.get().alpha();
		if (i < 0) {
			glEnable(GL_BLEND);
			glBlendFuncSeparate(GlConst.toGl(color.sourceFactor()), GlConst.toGl(color.destFactor()), GlConst.toGl(alpha.sourceFactor()), GlConst.toGl(alpha.destFactor()));
			GlStateManager._blendEquationSeparate(GlConst.toGl(color.op()), GlConst.toGl(alpha.op()));
		} else {
			GL30C.glEnablei(GL_BLEND, i);
			GL40C.glBlendFuncSeparatei(i, GlConst.toGl(color.sourceFactor()), GlConst.toGl(color.destFactor()), GlConst.toGl(alpha.sourceFactor()), GlConst.toGl(alpha.destFactor()));
			GL40C.glBlendEquationSeparatei(i, GlConst.toGl(color.op()), GlConst.toGl(alpha.op()));
		}
	}

	/** Binds the slice to the named uniform block or texel buffer; names the program lacks are ignored. */
	void bind(String name, GpuBufferSlice slice) {
		int buffer = ((GlBuffer) slice.buffer()).handle();
		switch (uniforms.get(name)) {
			case Uniform.Ubo ubo -> GL30C.glBindBufferRange(GL31C.GL_UNIFORM_BUFFER, ubo.blockBinding(), buffer, slice.offset(), slice.length());
			case Uniform.TexelBuffer texel -> {
				GL45C.glTextureBufferRange(texel.texture(), texel.internalFormat(), buffer, slice.offset(), slice.length());
				GL45C.glBindTextureUnit(texel.unit(), texel.texture());
			}
			case null, default -> {
			}
		}
	}

	/** Binds the view and sampler to the named sampler's unit; names the program lacks are ignored. */
	void bind(String name, GlTextureView view, GlDevice.GlSampler sampler) {
		if (uniforms.get(name) instanceof Uniform.Sampler s) {
			view.bind(s.unit());
			GL45C.glBindSampler(s.unit(), sampler.id());
		}
	}

	/** The depth test, depth writes and polygon offset of a depth state; null turns depth off. */
	public static void applyDepth(DepthStencilState depth) {
		if (depth == null) {
			glDisable(GL_DEPTH_TEST);
			glDepthMask(false);
		} else {
			glEnable(GL_DEPTH_TEST);
			glDepthFunc(GlConst.toGl(depth.depthTest()));
			glDepthMask(depth.writeDepth());
		}
		if (depth != null && (depth.depthBiasConstant() != 0.0F || depth.depthBiasScaleFactor() != 0.0F)) {
			glEnable(GL_POLYGON_OFFSET_FILL);
			glPolygonOffset(depth.depthBiasScaleFactor(), depth.depthBiasConstant());
		} else {
			glDisable(GL_POLYGON_OFFSET_FILL);
		}
	}
}
