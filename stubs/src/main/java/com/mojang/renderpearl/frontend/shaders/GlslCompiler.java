// Stand-in for renderpearl's GlslCompiler: compiles the game's GLSL to Vulkan SPIR-V with shaderc, defines as macros, includes from the shader source, bindings and locations assigned automatically.
package com.mojang.renderpearl.frontend.shaders;

import static org.lwjgl.system.MemoryUtil.memUTF8;
import static org.lwjgl.util.shaderc.Shaderc.*;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.util.ShaderCompileException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResolve;
import org.lwjgl.util.shaderc.ShadercIncludeResultRelease;

public class GlslCompiler implements AutoCloseable {
	/** OpenGL's vertex and instance indices, which Vulkan GLSL names differently. */
	private static final Pattern VERTEX_ID = Pattern.compile("\\bgl_VertexID\\b");
	private static final Pattern INSTANCE_ID = Pattern.compile("\\bgl_InstanceID\\b");

	private final long compiler;
	private final boolean zZeroToOne;
	private final boolean shaderDrawParameters;

	/** Shaders see RENDERPEARL_DEPTH_IS_ZERO_TO_ONE and RENDERPEARL_INSTANCE_INDEX_INCLUDES_BASE_INSTANCE as the flags say. */
	public GlslCompiler(boolean zZeroToOne, boolean shaderDrawParameters) {
		this.zZeroToOne = zZeroToOne;
		this.shaderDrawParameters = shaderDrawParameters;
		compiler = shaderc_compiler_initialize();
		if (compiler == 0) {
			throw new IllegalStateException("Could not start shaderc");
		}
	}

	/**
	 * Preprocesses the source with the defines (valued ones, then bare flags) and the device's
	 * macros, resolving each #include through the shader source, renames gl_VertexID and
	 * gl_InstanceID to their Vulkan names, and compiles the result to SPIR-V for Vulkan 1.3.
	 */
	public SpvModule compileToSpv(String label, String source, ShaderType type, ShaderDefines defines, ShaderSource includes)
			throws ShaderCompileException {
		int kind = switch (type) {
			case VERTEX -> shaderc_glsl_vertex_shader;
			case FRAGMENT -> shaderc_glsl_fragment_shader;
		};
		List<ShaderSource.CachedIncludeSource> errors = new ArrayList<>();
		var resolve = ShadercIncludeResolve.create((userData, requested, includeType, requester, depth) -> {
			String name = memUTF8(requested);
			ShaderSource.CachedIncludeSource include;
			try {
				include = includes.getInclude(Identifier.parse(name));
			} catch (RuntimeException e) {
				include = null;
			}
			if (include == null) {
				include = ShaderSource.CachedIncludeSource.createError("Could not find include " + name);
				errors.add(include);
			}
			return include.includeResultPtr();
		});
		// The include results belong to the shader source (or to the error list), not to shaderc.
		var release = ShadercIncludeResultRelease.create((userData, result) -> {
		});
		long preprocessOptions = options();
		long compileOptions = options();
		try {
			defines.values().forEach((name, value) -> shaderc_compile_options_add_macro_definition(preprocessOptions, name, value));
			defines.flags().forEach(flag -> shaderc_compile_options_add_macro_definition(preprocessOptions, flag, ""));
			if (zZeroToOne) {
				shaderc_compile_options_add_macro_definition(preprocessOptions, "RENDERPEARL_DEPTH_IS_ZERO_TO_ONE", "");
			}
			if (shaderDrawParameters) {
				shaderc_compile_options_add_macro_definition(preprocessOptions, "RENDERPEARL_INSTANCE_INDEX_INCLUDES_BASE_INSTANCE", "");
			}
			shaderc_compile_options_set_include_callbacks(preprocessOptions, resolve, release, 0);
			ByteBuffer preprocessed = run(shaderc_compile_into_preprocessed_text(compiler, source, kind, label, "main", preprocessOptions), label);
			String text = memUTF8(preprocessed);
			MemoryUtil.memFree(preprocessed);
			text = INSTANCE_ID.matcher(VERTEX_ID.matcher(text).replaceAll("gl_VertexIndex")).replaceAll("gl_InstanceIndex");
			return new SpvModule(run(shaderc_compile_into_spv(compiler, text, kind, label, "main", compileOptions), label));
		} finally {
			shaderc_compile_options_release(preprocessOptions);
			shaderc_compile_options_release(compileOptions);
			resolve.free();
			release.free();
			errors.forEach(ShaderSource.CachedIncludeSource::close);
		}
	}

	private static long options() {
		long options = shaderc_compile_options_initialize();
		shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_3);
		shaderc_compile_options_set_auto_bind_uniforms(options, true);
		shaderc_compile_options_set_auto_map_locations(options, true);
		return options;
	}

	/** The result's bytes (SPIR-V words in native order) copied to native memory, or its errors thrown. */
	private static ByteBuffer run(long result, String label) throws ShaderCompileException {
		try {
			if (result == 0 || shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
				throw new ShaderCompileException("Could not compile " + label + ": "
						+ (result == 0 ? "shaderc failed" : shaderc_result_get_error_message(result)));
			}
			ByteBuffer bytes = shaderc_result_get_bytes(result);
			ByteBuffer copy = MemoryUtil.memAlloc(bytes.remaining());
			MemoryUtil.memCopy(bytes, copy);
			return copy;
		} finally {
			if (result != 0) {
				shaderc_result_release(result);
			}
		}
	}

	@Override
	public void close() {
		shaderc_compiler_release(compiler);
	}
}
