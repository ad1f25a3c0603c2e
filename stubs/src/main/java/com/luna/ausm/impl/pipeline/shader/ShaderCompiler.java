// Stand-in for ausm's program compiler: finds a program's files in the pack, preprocesses and transforms each stage, compiles and links with GL.
package com.luna.ausm.impl.pipeline.shader;

import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.ShaderProgramSource;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;
import com.luna.ausm.impl.pipeline.pack.ShaderPackDirectives;
import com.luna.ausm.impl.pipeline.pack.ShaderPreprocessor;
import com.luna.ausm.impl.pipeline.pack.ShaderProperties;
import com.luna.ausm.impl.pipeline.pack.ShaderTransformPipeline;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;

public final class ShaderCompiler {
	/** Stage file extensions with their GL types, in attach order. */
	private static final String[] EXTENSIONS = {".vsh", ".tcs", ".tes", ".gsh", ".fsh"};
	private static final int[] TYPES = {GL20.GL_VERTEX_SHADER, GL40.GL_TESS_CONTROL_SHADER, GL40.GL_TESS_EVALUATION_SHADER,
			GL32.GL_GEOMETRY_SHADER, GL20.GL_FRAGMENT_SHADER};

	private ShaderCompiler() {
	}

	/**
	 * Compiles the first candidate the pack has files for (a compute candidate needs {@code .csh}, a graphics
	 * one {@code .vsh} and {@code .fsh}); null when there is none. Every stage is read through
	 * {@code pack}, preprocessed with the properties' options and then transformed.
	 */
	public static ShaderProgram compileSource(ShaderPack pack, ShaderProperties properties, ShaderProgramSource source,
											  RenderPass pass, String name, ShaderPackDirectives directives) {
		String stem = null;
		for (String candidate : source.candidates()) {
			if (source.compute() ? pack.hasResource(candidate + ".csh")
					: pack.hasResource(candidate + ".vsh") && pack.hasResource(candidate + ".fsh")) {
				stem = candidate;
				break;
			}
		}
		if (stem == null) {
			return null;
		}
		ShaderProgram program = new ShaderProgram(name);
		try {
			String fragment = null;
			if (source.compute()) {
				compileStage(pack, properties, program, stem + ".csh", GL43.GL_COMPUTE_SHADER, pass, name, directives);
			} else {
				for (int stage = 0; stage < EXTENSIONS.length; stage++) {
					String path = stem + EXTENSIONS[stage];
					if (pack.hasResource(path)) {
						String compiled = compileStage(pack, properties, program, path, TYPES[stage], pass, name, directives);
						if (TYPES[stage] == GL20.GL_FRAGMENT_SHADER) {
							fragment = compiled;
						}
					}
				}
			}
			program.link();
			program.directives = directives.forProgram(name, fragment);
			return program;
		} catch (IOException e) {
			program.delete();
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			program.delete();
			throw e;
		}
	}

	private static String compileStage(ShaderPack pack, ShaderProperties properties, ShaderProgram program, String path, int type,
									   RenderPass pass, String name, ShaderPackDirectives directives) throws IOException {
		String source = ShaderPreprocessor.processShaderSource(pack, path, properties.options(), pass, type, name, directives);
		source = ShaderTransformPipeline.transform(source, type, pass);
		program.attach(type, source);
		return source;
	}
}
