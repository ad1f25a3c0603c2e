// Stand-in for Iris's GraphicsPipeline: a shader with its fixed state for one framebuffer layout.
package net.irisshaders.iris.backend;

public interface GraphicsPipeline extends AutoCloseable {
	FramebufferDescription framebuffer();

	@Override
	void close();
}
