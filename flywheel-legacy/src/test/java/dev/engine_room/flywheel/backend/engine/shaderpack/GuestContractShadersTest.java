/*
 * Checks, with a live GL context, that the fragment shaders GuestContractShaders.fragment builds
 * around a pack's contract fragment link against the contract vertex shader. The vertex source is
 * built once through GuestTessellation.prepare. Two fragment variants are built with different
 * flag sets, and each is compiled and linked with the vertex shader. The link status is asserted
 * before the GL objects are deleted.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

class GuestContractShadersTest {
	/** A pack's contract program, as a clrwl_gbuffers_* pair hands it over. */
	private static final String PACK_VERTEX = """
			#version 150 compatibility
			out vec2 texcoord;
			void main() {
			    texcoord = flw_vertexTexCoord;
			    gl_Position = gl_ModelViewProjectionMatrix * flw_vertexPos;
			}
			""";
	/**
	 * The source calls clrwl_computeFragment without declaring it, so the link only succeeds if
	 * the fragment GuestContractShaders.fragment builds supplies that function; the output goes to
	 * draw buffer 0.
	 */
	private static final String PACK_FRAGMENT = """
			#version 150 compatibility
			uniform sampler2D gtexture;
			in vec2 texcoord;
			void main() {
			    vec4 color, overlay;
			    vec2 light;
			    float ao;
			    clrwl_computeFragment(texture(gtexture, texcoord), color, light, ao, overlay);
			    /* DRAWBUFFERS:0 */
			    gl_FragData[0] = vec4(mix(overlay.rgb, color.rgb, overlay.a) * ao, color.a);
			}
			""";

	@BeforeAll
	static void startGame() {
		// Runs once before all tests: a new Minecraft is made and func_71384_a called only when
		// func_71410_x returns null, so an instance an earlier test class set up is reused rather
		// than replaced.
		if (Minecraft.func_71410_x() == null) {
			new Minecraft().func_71384_a();
		}
	}

	@Test
	void contractFragmentCompilesAndLinksWithTheContractVertex() {
		// A default material whose fragment, light and cutout sources feed both fragment builds.
		var material = SimpleMaterial.builder().build();
		// The vertex side as the authored terrain program builds it.
		var vertex = GuestTessellation.prepare(GuestContractShaders.terrainVertex(PACK_VERTEX), null, null, null, true).vertex();
		// The terrain call (no light shader, borrowed block) and an instanced one (light shader, embedded).
		var fragments = new String[] {
				GuestContractShaders.fragment(PACK_FRAGMENT, material.shaders().fragmentSource(), null,
						material.cutout().source(), false, true, false, true, false),
				GuestContractShaders.fragment(PACK_FRAGMENT, material.shaders().fragmentSource(), material.light().source(),
						material.cutout().source(), true, false, true, false, true) };
		// Each variant gets its own program and its own freshly compiled vertex and fragment
		// shaders.
		for (var fragment : fragments) {
			int program = GL20.glCreateProgram();
			int vertexShader = GuestPrograms.compile(GL20.GL_VERTEX_SHADER, vertex);
			int fragmentShader = GuestPrograms.compile(GL20.GL_FRAGMENT_SHADER, fragment);
			GL20.glAttachShader(program, vertexShader);
			GL20.glAttachShader(program, fragmentShader);
			GL20.glLinkProgram(program);
			// The program info log is the failure message, so a failed link shows the compiler's
			// reason.
			assertEquals(GL20.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), GL20.glGetProgramInfoLog(program));
			GL20.glDeleteProgram(program);
			GL20.glDeleteShader(vertexShader);
			GL20.glDeleteShader(fragmentShader);
		}
	}
}
