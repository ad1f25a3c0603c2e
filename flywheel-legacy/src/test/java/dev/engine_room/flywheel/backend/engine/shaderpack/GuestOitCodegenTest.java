package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Loader;

/** The shared OIT programs of a contract, joined as GuestPipelines and GuestShaders.fragment join them, build with GL. */
class GuestOitCodegenTest {
	/** A pack translucent fragment writing draw buffers 0 and 2 through declared outputs. */
	private static final String PACK_FRAGMENT = """
			#version 330 compatibility
			/* RENDERTARGETS: 0,2 */
			layout(location = 0) out vec4 color;
			layout(location = 1) out vec4 data;
			void main() {
			    color = vec4(gl_FragCoord.xy * 0.001, 0.5, 0.6);
			    data = vec4(0.2, 0.3, 0.4, 0.5);
			}
			""";

	/**
	 * With optifine marked present, GuestHost.current() gives the OptiFine host. stop undoes this.
	 */
	@BeforeAll
	static void startGame() {
		if (Minecraft.func_71410_x() == null) new Minecraft().func_71384_a();
		Loader.PRESENT_MODS.add("optifine");
	}

	@AfterAll
	static void stop() {
		OptifineHost.invalidate();
		Loader.PRESENT_MODS.remove("optifine");
	}

	/**
	 * A contract as capture makes it for buffers 0 and 2: buffer 0 accumulates into one rank-2
	 * coefficient set (clamped, straight alpha), buffer 2 is frontmost. capture needs a live pass,
	 * so the contract is built with its own constructor.
	 */
	private static GuestOitContract contract(int[] ranks) throws ReflectiveOperationException {
		// The private constructor takes draw buffers, ranks, per-buffer outputs, a flag per buffer
		// and the blend factors, in that order.
		var constructor = GuestOitContract.class.getDeclaredConstructor(int[].class, int[].class,
				GuestOitContract.Accumulate[].class, boolean[].class, int[].class);
		constructor.setAccessible(true);
		// One entry per draw buffer. Buffer 0 accumulates into RGBA32F, and buffer 2 keeps only
		// the frontmost value in RGBA8.
		var outputs = new GuestOitContract.Accumulate[] {
				new GuestOitContract.Accumulate(0, GL30.GL_RGBA32F, false, true),
				new GuestOitContract.Accumulate(GuestOitContract.FRONTMOST, GL11.GL_RGBA8, true, false) };
		// Four factors per buffer, giving eight for buffers 0 and 2.
		var factors = new int[] { GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
				GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO };
		return constructor.newInstance(new int[] { 0, 2 }, ranks, outputs, new boolean[] { true, false }, factors);
	}

	private static void assertLinked(String fragment) {
		var program = GuestPrograms.fullscreen(fragment);
		// The program is deleted even when the assertion fails, so a failure leaks no GL object.
		try {
			assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program.handle(), GL20.GL_LINK_STATUS), fragment);
		} finally {
			program.delete();
		}
	}

	@Test
	void compositeAndProducersCompileAndLink() throws ReflectiveOperationException {
		var contract = contract(new int[] { 2 });
		var host = GuestHost.current();
		// The composite, as GuestPipelines.begin builds it for the EVALUATE spec.
		assertLinked(GuestOitCodegen.compositeFragment(new GuestShaders.OitSpec(OitPass.EVALUATE, contract, contract.drawBuffers(), false)));
		// The producer of each pass around the pack's renamed main.
		for (var pass : OitPass.values()) {
			var fragment = GuestShaders.fragment(PACK_FRAGMENT, new GuestShaders.OitSpec(pass, contract, new int[] { 0, 2 }, false), host);
			assertTrue(fragment.contains("_flw_irisMain()"), fragment);
			assertLinked(fragment);
		}
		// Two layers of the rank-2 set are written in the coefficients pass.
		var coefficients = GuestShaders.fragment(PACK_FRAGMENT, new GuestShaders.OitSpec(OitPass.COEFFICIENTS, contract, new int[] { 0, 2 }, false), host);
		// Rank 2 gives two coefficient outputs, _flw_oitOut0 and _flw_oitOut1, and no third.
		assertTrue(coefficients.contains("_flw_oitOut1") && !coefficients.contains("_flw_oitOut2"), coefficients);
	}

	@Test
	void fragmentsWithoutUsableOutputsAreRefused() throws ReflectiveOperationException {
		// A rank of 1 is enough here: the refusal comes from the fragment sources, not from the
		// contract.
		var spec = new GuestShaders.OitSpec(OitPass.EVALUATE, contract(new int[] { 1 }), new int[] { 0, 2 }, false);
		var host = GuestHost.current();
		// Depth writes, a computed gl_FragData index, and mixing legacy and declared outputs in one slot.
		for (var source : new String[] {
				"#version 330 compatibility\nvoid main() { gl_FragColor = vec4(1.0); gl_FragDepth = 0.5; }\n",
				"#version 330 compatibility\nuniform int i;\nvoid main() { gl_FragData[i] = vec4(1.0); }\n",
				"#version 330 compatibility\nlayout(location = 0) out vec4 c;\nvoid main() { c = vec4(1.0); gl_FragData[0] = vec4(0.0); }\n" })
			assertThrows(UnsupportedOperationException.class, () -> GuestShaders.fragment(source, spec, host), source);
	}
}
