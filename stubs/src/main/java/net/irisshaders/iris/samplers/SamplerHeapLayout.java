// Stand-in for Iris's SamplerHeapLayout: the kinds of sampler keys a pack's sampler layout holds.
package net.irisshaders.iris.samplers;

public final class SamplerHeapLayout {
	private SamplerHeapLayout() {
	}

	public enum Type {
		SAMPLER2D, ISAMPLERBUFFER, USAMPLERBUFFER
	}
}
