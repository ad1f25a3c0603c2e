package dev.engine_room.flywheel.impl.extension;

public interface VulkanStencilPipelineAccess {

    /**
     * Stores the D24_UNORM_S8_UINT and D32_SFLOAT_S8_UINT pipeline handles, with the preferred
     * Vulkan stencil format.
     */
    void flywheel$stencilPipelines(long d24Pipeline, long d32Pipeline, int preferredFormat);

    boolean flywheel$hasStencilPipelines();

    long flywheel$stencilPipeline(int depthFormat);

}
