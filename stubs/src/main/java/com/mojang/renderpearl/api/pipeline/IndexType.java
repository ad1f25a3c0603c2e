// Stand-in for renderpearl's IndexType: 32- or 16-bit indices.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
	INT,
	SHORT
}
