// Stand-in for renderpearl's GpuFormat: the texel and vertex attribute formats, with their component type and count.
package com.mojang.renderpearl.api;

public enum GpuFormat {
	D32_FLOAT(ComponentType.FLOAT_32, 1, true),
	D24_UNORM_S8_UINT(ComponentType.UNORM_8, 4, true),
	D32_FLOAT_S8_UINT(ComponentType.FLOAT_32, 2, true),
	R32_FLOAT(ComponentType.FLOAT_32, 1, false),
	R32_SINT(ComponentType.SINT_32, 1, false),
	R32_UINT(ComponentType.UINT_32, 1, false),
	RG16_SINT(ComponentType.SINT_16, 2, false),
	RG16_UINT(ComponentType.UINT_16, 2, false),
	RG32_FLOAT(ComponentType.FLOAT_32, 2, false),
	RGB32_FLOAT(ComponentType.FLOAT_32, 3, false),
	RGB8_SNORM(ComponentType.SNORM_8, 3, false),
	RGBA16_FLOAT(ComponentType.FLOAT_16, 4, false),
	RGBA32_FLOAT(ComponentType.FLOAT_32, 4, false),
	RGBA8_SNORM(ComponentType.SNORM_8, 4, false),
	RGBA8_UNORM(ComponentType.UNORM_8, 4, false);

	private final ComponentType componentType;
	private final int componentCount;
	private final boolean depth;

	GpuFormat(ComponentType componentType, int componentCount, boolean depth) {
		this.componentType = componentType;
		this.componentCount = componentCount;
		this.depth = depth;
	}

	public ComponentType componentType() {
		return componentType;
	}

	public int componentCount() {
		return componentCount;
	}

	public boolean hasDepthAspect() {
		return depth;
	}

	/** How one component is stored. */
	public enum ComponentType {
		UNORM_8, SNORM_8, UNORM_16, SNORM_16, FLOAT_16, FLOAT_32, UINT_8, UINT_16, UINT_32, SINT_8, SINT_16, SINT_32
	}
}
