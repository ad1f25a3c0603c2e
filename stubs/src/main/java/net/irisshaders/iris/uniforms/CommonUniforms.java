// Stand-in for Iris's CommonUniforms: the uniforms every world program gets that change per draw: the alpha test reference, fog mode and whether the shadow map is being drawn.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.*;
import net.irisshaders.iris.shadows.ShadowRenderingState;

public final class CommonUniforms {
	private CommonUniforms() {
	}

	public static void addDynamicUniforms(DynamicUniformHolder uniforms, FogMode fogMode) {
		var state = CapturedRenderingState.INSTANCE;
		uniforms.uniform1f(UniformUpdateFrequency.CUSTOM, "alphaTestRef", state::getCurrentAlphaTest);
		uniforms.uniform1i(UniformUpdateFrequency.PER_FRAME, "fogMode", fogMode::ordinal);
		uniforms.uniform1b(UniformUpdateFrequency.CUSTOM, "iris_shadowPass", ShadowRenderingState::areShadowsCurrentlyBeingRendered);
	}
}
