// Stand-in for VintageFix's shared state: what its entity_disappearing fix did in the last entity pass.
package org.embeddedt.vintagefix;

public final class VintageFix {
	/** Entities the fix's own pass gate let through in the last entity pass, by render pass (0, 1). */
	public static final int[] entitiesPassed = new int[2];

	private VintageFix() {
	}
}
