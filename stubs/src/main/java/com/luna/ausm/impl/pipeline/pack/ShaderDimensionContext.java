// Stand-in for ausm's dimension context: the id of the dimension the client world is in.
package com.luna.ausm.impl.pipeline.pack;

import net.minecraft.client.Minecraft;

public final class ShaderDimensionContext {
	private ShaderDimensionContext() {
	}

	/** 0 without a world. */
	public static int currentDimensionId() {
		var world = Minecraft.func_71410_x().field_71441_e;
		return world == null ? 0 : world.field_73011_w.func_186058_p().func_186068_a();
	}
}
