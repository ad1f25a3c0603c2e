package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Loader;
import net.optifine.shaders.Shaders;

/** A pack's Colorwheel programs loaded through the OptiFine host and resolved per draw, with their blends. */
class ContractProgramSetTest {
	/**
	 * Multiplying mc_Entity by 0.0 keeps the attribute in use without moving the vertex, so
	 * readsMcEntity is true. The "0.0;" text is also the marker the dimension-folder copies
	 * replace, which tells the tests which file was picked.
	 */
	private static final String VERTEX = """
			#version 120
			attribute vec4 mc_Entity;
			void main() { gl_Position = ftransform() + mc_Entity * 0.0; }
			""";
	/**
	 * Reads no mc_Entity, so the GBUFFERS program resolves with a vertex that reads no entity id.
	 * Kind 5 opaque draws are dropped because of this.
	 */
	private static final String PLAIN_VERTEX = """
			#version 120
			void main() { gl_Position = ftransform(); }
			""";
	/**
	 * DRAWBUFFERS:0 gives drawBuffers {0}. The translucent copy swaps it for RENDERTARGETS: 0,2.
	 */
	private static final String FRAGMENT = """
			#version 120
			/* DRAWBUFFERS:0 */
			void main() { gl_FragData[0] = vec4(1.0); }
			""";

	@TempDir
	static Path game;
	private static File savedGameDir;

	@BeforeAll
	static void loadPack() throws IOException {
		// The game instance is started once and shared with the other test classes that make the
		// same check.
		if (Minecraft.func_71410_x() == null) new Minecraft().func_71384_a();
		var shaders = game.resolve("shaderpacks/pack/shaders");
		// Files.writeString creates no parent directories, so world0 must exist before its files
		// are written.
		Files.createDirectories(shaders.resolve("world0"));
		// Factor names are given in lower and upper case. colortex2 = off turns blending off for
		// buffer 2 only. The shadow key has two factors where four are read, so
		// blendPropertiesFallBackOrFail expects it to throw.
		var files = Map.of(
				"clrwl_gbuffers.vsh", PLAIN_VERTEX,
				"clrwl_gbuffers.fsh", FRAGMENT,
				"clrwl_gbuffers_translucent.vsh", VERTEX,
				"clrwl_gbuffers_translucent.fsh", FRAGMENT.replace("/* DRAWBUFFERS:0 */", "/* RENDERTARGETS: 0,2 */"),
				// Only the vertex stage in the dimension folder: the root pair is taken instead.
				"world0/clrwl_gbuffers_translucent.vsh", VERTEX.replace("0.0;", "2.0;"),
				"clrwl_shadow.vsh", VERTEX,
				"clrwl_shadow.fsh", FRAGMENT,
				// A full pair in the dimension folder wins over the root pair.
				"world0/clrwl_shadow.vsh", VERTEX.replace("0.0;", "3.0;"),
				"world0/clrwl_shadow.fsh", FRAGMENT,
				"colorwheel.properties", """
						blend.clrwl_gbuffers_translucent = one one_minus_src_alpha ONE ONE_MINUS_SRC_ALPHA
						blend.clrwl_gbuffers_translucent.colortex2 = off
						blend.clrwl_shadow = ONE ONE
						""");
		for (var file : files.entrySet()) Files.writeString(shaders.resolve(file.getKey()), file.getValue());
		// Saved so unloadPack can put the real game directory back.
		savedGameDir = Minecraft.func_71410_x().field_71412_D;
		Minecraft.func_71410_x().field_71412_D = game.toFile();
		// Marked present before the pack is set, so the OptiFine host is the one in use.
		Loader.PRESENT_MODS.add("optifine");
		Shaders.setShaderPack("pack");
	}

	@AfterAll
	static void unloadPack() {
		// Undone in the reverse order of loadPack.
		Shaders.setShaderPack("OFF");
		OptifineHost.invalidate();
		Loader.PRESENT_MODS.remove("optifine");
		Minecraft.func_71410_x().field_71412_D = savedGameDir;
	}

	private static Material material(Transparency transparency) {
		return SimpleMaterial.builder().transparency(transparency).build();
	}

	/** Only {@code shadow} of a pass is read by resolve; the pass is made without its GL-capturing constructor. */
	private static GuestRenderPass pass(boolean shadow) throws ReflectiveOperationException {
		// allocateInstance runs no constructor. Every field but shadow keeps its default of null,
		// zero or false.
		var unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		var unsafe = unsafeField.get(null);
		var pass = (GuestRenderPass) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GuestRenderPass.class);
		var field = GuestRenderPass.class.getField("shadow");
		field.setAccessible(true);
		field.setBoolean(pass, shadow);
		return pass;
	}

	@Test
	void packProgramsResolvePerDrawWithTheirBlends() throws ReflectiveOperationException {
		var contracts = GuestHost.current().contracts();
		var colour = pass(false);

		var translucent = contracts.resolve(colour, material(Transparency.TRANSLUCENT), false, 0, false);
		assertEquals(ContractProgram.GBUFFERS_TRANSLUCENT, translucent.program);
		assertArrayEquals(new int[] { 0, 2 }, translucent.drawBuffers);
		assertTrue(translucent.readsMcEntity);
		// A lone vertex stage in world0 does not replace the root pair, so the "2.0" copy is not
		// read.
		assertFalse(translucent.vertex.contains("2.0"), translucent.vertex);
		// Blends as the guest programs apply them: one per authored draw buffer, the slot index as GL buffer.
		for (int slot = 0; slot < translucent.drawBuffers.length; slot++)
			contracts.properties.blend(translucent.program, translucent.drawBuffers[slot],
					ContractProperties.Blend.material(Transparency.TRANSLUCENT)).apply(slot);
		// Slot 0 carries buffer 0's four factors from the program-wide key. Slot 1 carries buffer
		// 2, which colortex2 = off leaves unblended.
		assertTrue(GL30.glIsEnabledi(GL11.GL_BLEND, 0));
		assertEquals(GL11.GL_ONE, GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, 0));
		assertEquals(GL11.GL_ONE_MINUS_SRC_ALPHA, GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, 0));
		assertEquals(GL11.GL_ONE, GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, 0));
		assertFalse(GL30.glIsEnabledi(GL11.GL_BLEND, 1));
		assertEquals(ContractProperties.Blend.OFF, ContractProperties.Blend.capture(1));

		// Opaque falls back along GBUFFERS_BLOCK to GBUFFERS; the shadow pass takes the dimension folder's pair.
		var opaque = contracts.resolve(colour, material(Transparency.OPAQUE), false, 0, false);
		assertEquals(ContractProgram.GBUFFERS, opaque.program);
		assertArrayEquals(new int[] { 0 }, opaque.drawBuffers);
		var shadow = contracts.resolve(pass(true), material(Transparency.TRANSLUCENT), false, 0, false);
		assertEquals(ContractProgram.SHADOW, shadow.program);
		assertTrue(shadow.vertex.contains("3.0"), shadow.vertex);
		// The shadow translucent resolution is the same instance resolve returned, not an equal
		// copy.
		assertSame(shadow, contracts.translucent(true));
	}

	@Test
	void resolveDropsOrRedirectsDraws() throws ReflectiveOperationException {
		var contracts = GuestHost.current().contracts();
		var colour = pass(false);
		// Routed kinds are skipped in colour passes but drawn in shadow passes.
		assertNull(contracts.resolve(colour, material(Transparency.OPAQUE), false, 6, false));
		assertEquals(ContractProgram.SHADOW, contracts.resolve(pass(true), material(Transparency.OPAQUE), false, 6, false).program);
		// Glint, additive and lightning never fall back to GBUFFERS.
		assertNull(contracts.resolve(colour, material(Transparency.GLINT), false, 0, false));
		assertNull(contracts.resolve(colour, material(Transparency.ADDITIVE), false, 0, false));
		assertNull(contracts.resolve(colour, material(Transparency.LIGHTNING), false, 0, false));
		// Crumbling reaches GBUFFERS through GBUFFERS_DAMAGEDBLOCK whatever the blend.
		assertEquals(ContractProgram.GBUFFERS, contracts.resolve(colour, material(Transparency.GLINT), true, 0, false).program);
		// Kind 5 opaque on a GBUFFERS vertex that reads no entity id is dropped; kind 2 is not.
		assertNull(contracts.resolve(colour, material(Transparency.OPAQUE), false, 5, false));
		assertEquals(ContractProgram.GBUFFERS, contracts.resolve(colour, material(Transparency.OPAQUE), false, 2, false).program);
		// An unlit, fogless translucent keeps GBUFFERS_TRANSLUCENT while the pack has no unlit program.
		var unlit = SimpleMaterial.builder().transparency(Transparency.TRANSLUCENT).useLight(false).fog(FogShaders.NONE).build();
		assertEquals(ContractProgram.GBUFFERS_TRANSLUCENT, contracts.resolve(colour, unlit, false, 0, false).program);
		assertFalse(contracts.tessellated());
	}

	@Test
	void blendPropertiesFallBackOrFail() {
		var fallback = ContractProperties.Blend.material(Transparency.ADDITIVE);
		var properties = GuestHost.current().contracts().properties;
		// No key for the program: the material's own blend.
		assertSame(fallback, properties.blend(ContractProgram.GBUFFERS, 0, fallback));
		// Shadow programs read the program-wide key, which here has two factors only.
		assertThrows(IllegalArgumentException.class, () -> properties.blend(ContractProgram.SHADOW, 0, fallback));
		var bad = new ContractProperties(new java.util.Properties());
		// Four factors with one unknown name are refused, not partly applied.
		bad.values.setProperty("blend.clrwl_gbuffers", "ONE ONE ONE BOGUS");
		assertThrows(IllegalArgumentException.class, () -> bad.blend(ContractProgram.GBUFFERS, 0, fallback));
	}
}
