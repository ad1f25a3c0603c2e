// Stand-in for ausm's shadow culling of block entities: which block entities the shadow pass draws.
package com.luna.ausm.impl.pipeline;

import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class PipelineShadowEntityCulling {
	/**
	 * A block entity casts a shadow when it is in the world being drawn and no farther from the shadow
	 * camera than the shadow render distance ({@code distanceSquared} is its squared distance).
	 */
	public boolean shouldRenderBlockEntityInShadowMap(World world, TileEntity tileEntity, BlockPos pos, ICamera culling,
													  double shadowCameraX, double shadowCameraY, double shadowCameraZ,
													  double distanceSquared) {
		if (tileEntity.field_145850_b != world) {
			return false;
		}
		double limit = PipelineContext.getInstance().shadowRenderCullDistance();
		return distanceSquared <= limit * limit;
	}
}
