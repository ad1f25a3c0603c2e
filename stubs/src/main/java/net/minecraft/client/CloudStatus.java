// Stand-in for modern Minecraft's CloudStatus: whether clouds are drawn, and how (flat or as boxes).
package net.minecraft.client;

public enum CloudStatus {
	OFF,
	FAST,
	FANCY
}
