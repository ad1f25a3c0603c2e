package dev.engine_room.flywheel.impl.extension;

public interface VulkanStencilPipelineAccess {

    /**
     * Stores the opaque and transparent pipeline handles under one stencil token.
     */
    void flywheel$stencilPipelines(long opaquePipeline, long transparentPipeline, int stencilToken);

    boolean flywheel$hasStencilPipelines();

    long flywheel$stencilPipeline(int stencilToken);

}
