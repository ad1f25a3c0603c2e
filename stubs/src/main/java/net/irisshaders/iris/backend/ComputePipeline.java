// Stand-in for Iris's ComputePipeline: a compiled compute program, dispatched through RenderBackend.dispatch.
package net.irisshaders.iris.backend;

public interface ComputePipeline extends AutoCloseable {
	@Override
	void close();
}
