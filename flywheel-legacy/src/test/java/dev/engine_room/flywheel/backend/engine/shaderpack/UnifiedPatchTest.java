package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The diffs of the bundled Colorwheel recipes: ContractPatches.applyDiff needs a recipe resource
 * naming a patch, and the bundled recipes name none, so the patch is tested directly.
 */
class UnifiedPatchTest {
	private static final String DIFF = """
			diff --git a/gbuffers_water.fsh b/gbuffers_water.fsh
			--- a/gbuffers_water.fsh\t2024-01-01 00:00:00
			+++ b/gbuffers_water.fsh
			@@ -2,3 +2,3 @@
			 uniform sampler2D tex;
			-float alpha = 0.5;
			+float alpha = 0.8;
			 void main() {
			""";

	@Test
	void diffAppliesByContextAndIsRefusedWhenContextChanged() {
		var edits = UnifiedPatch.parse(DIFF).files();
		assertEquals(1, edits.size());
		var edit = edits.getFirst();
		assertEquals("gbuffers_water.fsh", edit.path());
		var original = "#version 120\nuniform sampler2D tex;\nfloat alpha = 0.5;\nvoid main() {\n}\n";
		assertEquals(original.replace("0.5", "0.8"), edit.apply(original));
		// The hunk is found by its lines, two lines below where the header says.
		assertEquals(("// a\n// b\n" + original).replace("0.5", "0.8"), edit.apply("// a\n// b\n" + original));
		// A changed context line or removed line refuses the edit.
		assertNull(edit.apply(original.replace("sampler2D tex", "sampler2D texture")));
		// The removed line must match exactly, so a different value refuses the whole edit.
		assertNull(edit.apply(original.replace("0.5", "0.6")));
	}
}
