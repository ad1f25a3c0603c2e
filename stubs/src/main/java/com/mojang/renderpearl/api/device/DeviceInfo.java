// Stand-in for renderpearl's DeviceInfo: what the device in use offers: its depth range, features, workarounds and limits.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(boolean isZZeroToOne, Features features, HintsAndWorkarounds hintsAndWorkarounds, Limits limits) {
	public record Features(boolean shaderDrawParameters) {
	}

	public record HintsAndWorkarounds(boolean isExplicitDepthRequired) {
	}

	public record Limits(int maxColorAttachments, int minUniformOffsetAlignment) {
	}
}
