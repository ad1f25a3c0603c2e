// Stand-in for Iris's GraphicsShader: a program's patched stages compiled on the device in use, from which pipelines for framebuffer layouts are made.
package net.irisshaders.iris.backend;

import net.irisshaders.iris.pipeline.transform.TransformPatcher;

public interface GraphicsShader extends AutoCloseable {
	/** The patched sources and their resource layout. */
	TransformPatcher.Patched getSource();

	GraphicsPipeline createPipeline(PipelineState state);

	@Override
	void close();
}
