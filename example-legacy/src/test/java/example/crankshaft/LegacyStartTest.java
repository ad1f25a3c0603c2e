package example.crankshaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs L1-L4 from one start of the legacy program as a player starts it: OptiFine with the example
 * pack, and VintageFix, whose RenderGlobal mixin merges a render gate of its own.
 */
class LegacyStartTest {
	private static String out;

	@BeforeAll
	static void start() throws Exception {
		// Both mods are given as one comma-separated value.
		out = ExampleHost.run("--mods", "optifine,vintagefix", "--shaderpack", "example");
	}

	/** L1: the coremod's transformer is registered, the mod's mixins applied, the backends registered. */
	@Test
	void startRegistersTransformerMixinsAndBackends() {
		// The lines are joined so that each contains can match anywhere in the L1 output.
		String l1 = String.join("\n", ExampleHost.lines(out, "L1"));
		assertTrue(l1.contains("class transformers: [FlwCoreTransformer, MixinLaunchTransformer]"), l1);
		assertTrue(l1.contains("flywheel mixins merged: RenderGlobal [MixinRenderGlobal], EntityRenderer [MixinEntityRenderer]"), l1);
		assertTrue(l1.contains("backends registered: [flywheel:ausm_indirect, flywheel:ausm_instancing, "
				+ "flywheel:instancing, flywheel:optifine_indirect, flywheel:optifine_instancing]"), l1);
	}

	/** L2: entities and tile entities carry the extensions, RenderGlobal's gates call the helper. */
	@Test
	void classLoadPatchesApply() {
		assertEquals(List.of(
				"[L2] Entity implements EntityExtension: true, TileEntity implements TileEntityExtension: true",
				"[L2] canVisualize: ExampleEntity true, Entity false, ExampleTileEntity true, TileEntity false",
				"[L2] FlwCoreTransformer on RenderGlobal: {func_180446_a=[VisualizationHelper.shouldRenderInPass, VisualizationHelper.shouldRender]}"),
				ExampleHost.lines(out, "L2"));
	}

	/** L3: VintageFix's merged pass gate is redirected, so it leaves out the two visualized entities. */
	@Test
	void mergedRenderGateIsRedirected() {
		// 5 of 7: the two visualized entities are left out by the redirected gate.
		assertEquals(List.of(
				"[L3] vintagefix MixinRenderGlobal merged into RenderGlobal: 1 method(s)",
				"[L3] vintagefix pass gate (pass 0) let through 5 of 7 loaded entities; visualizers skip vanilla for 2"),
				ExampleHost.lines(out, "L3"));
	}

	/** L4: the visuals' instances are drawn into the pack and show on screen in their own colours; vanilla skips their objects. */
	@Test
	void visualsAreDrawnAsInstances() {
		List<String> l4 = ExampleHost.lines(out, "L4");
		assertTrue(l4.contains("[L4] backend flywheel:optifine_indirect, shader pack example; visuals: 2 entity, 2 tile entity; instances: 4"), l4::toString);
		assertTrue(l4.contains("[L4] vanilla entity pass 0 drew 5 of 7 loaded entities; visualizers skip vanilla for 2 entities, 2 tile entities"), l4::toString);
		List<String> pixels = l4.stream().filter(line -> line.contains(" pixels around ")).toList();
		assertEquals(4, pixels.size(), l4::toString);
		for (String line : pixels) {
			// Pulls out the count of differing pixels. Each object must have more than 20.
			int differing = Integer.parseInt(line.replaceAll(".*: (\\d+) of \\d+ pixels around.*", "$1"));
			assertTrue(differing > 20, line);
		}
		// Each cube shows its own colour (entity 0xFF2020E0, tile entity 0xFF20C0F0, ABGR) through the
		// magenta and black missing texture, which keeps red and blue: the tile entities' red is brighter.
		assertTrue(brightestRed(pixels, "ExampleTileEntity") > brightestRed(pixels, "ExampleEntity"), l4::toString);
	}

	/** The red of the brightest pixel around each object of the class, the same for all of them. */
	private static int brightestRed(List<String> pixels, String what) {
		// distinct() must leave one value, so every object of the class has the same brightest
		// red.
		List<Integer> reds = pixels.stream().filter(line -> line.startsWith("[L4] " + what + " at "))
				.map(line -> Integer.parseInt(line.replaceAll(".*brightest rgb (\\d+) .*", "$1"))).distinct().toList();
		assertEquals(1, reds.size(), pixels::toString);
		return reds.getFirst();
	}
}
