/*
 * Runs against a live game client and GL context. It checks that NativeChunkProgram.create merges
 * a natively linked terrain program with each PipelineCompiler.OitMode and refuses fragment
 * shaders outside what it accepts. Each test links small programs through GuestPrograms.compile,
 * passes them to create, deletes what comes back, and then deletes its own programs.
 */
package dev.engine_room.flywheel.backend.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestPrograms;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

class NativeChunkShaderTest {
	private static final String VERTEX = """
			#version 330 core
			in vec3 a_Pos;
			in vec2 a_TexCoord;
			uniform mat4 u_ModelViewProjectionMatrix;
			out vec2 v_TexCoord;
			void main() {
			    v_TexCoord = a_TexCoord;
			    gl_Position = u_ModelViewProjectionMatrix * vec4(a_Pos, 1.0);
			}
			""";
	private static final String FRAGMENT = """
			#version 330 core
			uniform sampler2D u_BlockTex;
			in vec2 v_TexCoord;
			out vec4 fragColor;
			void main() {
			    fragColor = texture(u_BlockTex, v_TexCoord);
			}
			""";

	@BeforeAll
	static void startGame() {
		// Starts a client only when none exists yet, so test classes sharing one JVM reuse the
		// first client.
		if (Minecraft.func_71410_x() == null) {
			new Minecraft().func_71384_a();
		}
	}

	@Test
	void nativeTerrainFragmentMergesWithEveryChunkOitPass() {
		// A null chunk OIT program set fails the test here, before any program is made.
		assertNotNull(FlwPrograms.chunkOitPrograms());
		int original = nativeProgram(VERTEX, FRAGMENT);
		// Each merged program is deleted at once, so this test checks creation only, not drawing.
		for (var mode : PipelineCompiler.OitMode.values()) {
			NativeChunkProgram.create(original, mode).delete();
		}
		GL20.glDeleteProgram(original);
	}

	@Test
	void legacyColourOutputMergesAndUncheckedShadersAreRefused() {
		// A #version 120 pair that writes gl_FragColor and uses attribute and varying, checked
		// against every mode like the core-profile pair above.
		int legacy = nativeProgram("""
				#version 120
				attribute vec3 a_Pos;
				attribute vec2 a_TexCoord;
				varying vec2 v_TexCoord;
				void main() {
				    v_TexCoord = a_TexCoord;
				    gl_Position = gl_ModelViewProjectionMatrix * vec4(a_Pos, 1.0);
				}
				""", """
				#version 120
				uniform sampler2D u_BlockTex;
				varying vec2 v_TexCoord;
				void main() {
				    gl_FragColor = texture2D(u_BlockTex, v_TexCoord);
				}
				""");
		for (var mode : PipelineCompiler.OitMode.values()) {
			NativeChunkProgram.create(legacy, mode).delete();
		}
		GL20.glDeleteProgram(legacy);

		// No block texture, a depth write, a second colour output.
		for (var fragment : new String[] {
				FRAGMENT.replace("u_BlockTex", "u_Texture"),
				FRAGMENT.replace("fragColor = ", "gl_FragDepth = 0.5;\n    fragColor = "),
				FRAGMENT.replace("out vec4 fragColor;", "out vec4 fragColor;\nout vec4 extra;").replace("fragColor = ", "extra = vec4(1.0);\n    fragColor = ") }) {
			// Each variant changes the accepted FRAGMENT in one way only, so a refusal points to
			// that change; only EVALUATE mode is tried.
			int refused = nativeProgram(VERTEX, fragment);
			assertThrows(UnsupportedOperationException.class, () -> NativeChunkProgram.create(refused, PipelineCompiler.OitMode.EVALUATE));
			GL20.glDeleteProgram(refused);
		}
	}

	private static int nativeProgram(String vertex, String fragment) {
		int program = GL20.glCreateProgram();
		int vertexShader = GuestPrograms.compile(GL20.GL_VERTEX_SHADER, vertex);
		int fragmentShader = GuestPrograms.compile(GL20.GL_FRAGMENT_SHADER, fragment);
		GL20.glAttachShader(program, vertexShader);
		GL20.glAttachShader(program, fragmentShader);
		GL20.glLinkProgram(program);
		// Attached shaders live on with the program, as NativeChunkProgram reads them back.
		GL20.glDeleteShader(vertexShader);
		GL20.glDeleteShader(fragmentShader);
		// Runs after the shaders are deleted; a failed link shows the program's info log as the
		// assertion message.
		assertEquals(GL20.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), GL20.glGetProgramInfoLog(program));
		return program;
	}
}
