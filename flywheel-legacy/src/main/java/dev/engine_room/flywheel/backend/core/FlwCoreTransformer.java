/*
 * Launch-time class transformer that sends RenderGlobal to its own rewriter and every other class
 * to the visualizer rewriter. It then runs the call-site rewriter on whichever result comes back.
 */
package dev.engine_room.flywheel.backend.core;

import net.minecraft.launchwrapper.IClassTransformer;

public final class FlwCoreTransformer implements IClassTransformer {
	@Override
	public byte[] transform(String name, String transformedName, byte[] bytes) {
		if (bytes == null || transformedName == null) {
			return bytes;
		}

		// Classes in the backend mixin package skip every rewrite pass.
		if (transformedName.startsWith("dev.engine_room.flywheel.backend.mixin.")) {
			return bytes;
		}

		var transformed = switch (transformedName) {
			case "net.minecraft.client.renderer.RenderGlobal" -> RenderGlobalTransformer.transform(name, transformedName, bytes);
			default -> VisualizerTransformer.transform(transformedName, bytes);
		};
		return ArbCallSiteTransformer.transform(name, transformedName, transformed);
	}
}
