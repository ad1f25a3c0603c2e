/*
 * Tests the GLSL path a pack shader takes. GlslPreprocessor expands macros and conditionals, and
 * GuestGlslRewriter renames the entry point and built-ins and collects attribute variables.
 * GuestShaderTemplates joins header, prelude and body, and ShaderCompatibility.normalize adapts
 * in, out and varying to the declared version. GlslInterface reads vertex inputs and fragment
 * outputs from a GlslAst and refuses forms it cannot handle. One test compiles the joined source
 * with GL; the others check version rules, preprocessing and interface rejections without GL
 * calls.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

import net.minecraft.client.Minecraft;

class GuestGlslTest {
	/**
	 * mc_Entity is multiplied by zero so the attribute is used without changing the result;
	 * gl_MultiTexCoord0 and ftransform are the built-ins the rewriter replaces.
	 */
	private static final String PACK_VERTEX = """
			#version 120
			attribute vec4 mc_Entity;
			varying vec2 texcoord;
			void main() {
			    texcoord = gl_MultiTexCoord0.xy + mc_Entity.xy * 0.0;
			    gl_Position = ftransform();
			}
			""";

	@BeforeAll
	static void startGame() {
		if (Minecraft.func_71410_x() == null) {
			new Minecraft().func_71384_a();
		}
	}

	@Test
	void packVertexShaderIsRewrittenAndCompiles() {
		var rewritten = GuestGlslRewriter.rewrite(GlslPreprocessor.preprocess(PACK_VERTEX));
		// variables maps each attribute name to its type; the source declares only mc_Entity.
		assertEquals(Map.of("mc_Entity", "vec4"), rewritten.variables());
		var body = rewritten.source();
		assertTrue(body.contains("_flw_shader_main()") && !body.contains("void main"), body);
		assertTrue(body.contains("_flw_ftransform()") && !body.contains(" ftransform()"), body);
		assertTrue(body.contains("flw_texCoord0.xy") && !body.contains("attribute"), body);

		// Joined as the guest programs join it: the header, the prelude, the pack body, an entry point.
		var source = GuestShaderTemplates.HEADER
				+ GuestShaderTemplates.vertexPrelude(rewritten.variables(), null)
				+ GuestShaderTemplates.stripPackDirectives(body)
				+ "void main() {\n_flw_shader_main();\n}\n";
		// For the vertex stage the pack's varying output must come out as out, as the next
		// assertion checks.
		var normalized = ShaderCompatibility.normalize(source, GL20.GL_VERTEX_SHADER);
		assertTrue(normalized.contains("out vec2 texcoord") && !normalized.contains("varying"), normalized);

		// The shader is only compiled, not linked; the info log and the normalized source together
		// form the failure message.
		int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
		GL20.glShaderSource(shader, normalized);
		GL20.glCompileShader(shader);
		assertEquals(GL20.GL_TRUE, GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS), GL20.glGetShaderInfoLog(shader) + normalized);
		GL20.glDeleteShader(shader);
	}

	@Test
	void belowVersion130OutputsBecomeVarying() {
		// At version 120 a fragment input declared with in is turned into varying.
		var normalized = ShaderCompatibility.normalize("#version 120\nin vec2 uv;\nvoid main() { gl_FragColor = vec4(uv, 0.0, 1.0); }\n", GL20.GL_FRAGMENT_SHADER);
		assertTrue(normalized.contains("varying vec2 uv"), normalized);
	}

	@Test
	void preprocessorExpandsMacrosAndKeepsDirectivesFirst() {
		var out = GlslPreprocessor.preprocess("""
				#version 330
				#pragma optionNV(unroll all)
				#define SHADOWS
				#define STRENGTH 2.0
				#ifdef SHADOWS
				float shade = STRENGTH;
				#else
				float shade = 0.0;
				#endif
				#if __VERSION__ >= 330
				float modern = 1.0;
				#endif
				""");
		// The #version directive stays on the first line after preprocessing.
		assertTrue(out.startsWith("#version 330"), out);
		// SHADOWS is defined, so the #ifdef branch is kept with STRENGTH replaced by 2.0, and the
		// #else branch's 0.0 is dropped.
		assertTrue(out.contains("float shade = 2.0;") && !out.contains("0.0;"), out);
		// __VERSION__ evaluates to 330 from the directive, so the #if branch is kept.
		assertTrue(out.contains("float modern = 1.0;"), out);
		assertFalse(out.contains("#define"), out);
		// An #error directive makes preprocessing throw.
		assertThrows(IllegalStateException.class, () -> GlslPreprocessor.preprocess("#version 330\n#error no pack\n"));
	}

	@Test
	void interfaceFindsInputsAndRejectsUnsupportedForms() {
		var ast = GlslAst.parse("""
				#version 330
				in vec4 mc_Entity, position;
				in vec2 mc_midTexCoord;
				void main() { gl_Position = position + mc_Entity; }
				""");
		// Only the mc_ names are returned; position stays out of the map.
		assertEquals(Map.of("mc_Entity", "vec4", "mc_midTexCoord", "vec2"), GlslInterface.vertexInputs(ast));
		// vertexInputs edits the tree's source: the combined declaration is split so position
		// keeps its own line, and mc_midTexCoord's declaration is removed.
		assertTrue(ast.source().contains("in vec4 position;") && !ast.source().contains("mc_midTexCoord"), ast.source());

		// An array input is refused.
		assertThrows(UnsupportedOperationException.class, () -> GlslInterface.vertexInputs(GlslAst.parse("#version 330\nin vec4 at_tangent[2];\nvoid main() {}\n")));
		// Two outputs share location 1, which fragmentOutputs refuses.
		var outputs = GlslAst.parse("#version 330\nlayout(location = 1) out vec4 color;\nlayout(location = 1) out vec4 normal;\nvoid main() {}\n");
		assertThrows(UnsupportedOperationException.class, () -> GlslInterface.fragmentOutputs(outputs));
	}
}
