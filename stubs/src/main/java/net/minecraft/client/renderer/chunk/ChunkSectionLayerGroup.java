// Stand-in for modern Minecraft's ChunkSectionLayerGroup: the groups of layers drawn together: opaque in the main pass, translucent through Improved Transparency.
package net.minecraft.client.renderer.chunk;

import java.util.List;

public enum ChunkSectionLayerGroup {
	OPAQUE(ChunkSectionLayer.SOLID),
	TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

	private final List<ChunkSectionLayer> layers;

	ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
		this.layers = List.of(layers);
	}

	public List<ChunkSectionLayer> layers() {
		return layers;
	}
}
