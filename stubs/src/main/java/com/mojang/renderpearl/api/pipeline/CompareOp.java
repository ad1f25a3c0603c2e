// Stand-in for renderpearl's CompareOp: the depth comparisons.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
	ALWAYS_PASS,
	GREATER_THAN_OR_EQUAL,
	LESS_THAN_OR_EQUAL
}
