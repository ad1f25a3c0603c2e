// Stand-in for Voxy's VoxyConfig: the client settings (rendering on/off, LoD render distance).
package me.cortex.voxy.client.config;

public final class VoxyConfig {
	/** The settings in use; set from the system properties {@code voxy.enableRendering} and {@code voxy.sectionRenderDistance}. */
	public static final VoxyConfig CONFIG = new VoxyConfig();

	public boolean enableRendering = !"false".equals(System.getProperty("voxy.enableRendering"));
	/** LoD render distance in level-4 sections (each 32 cells of 16 blocks). */
	public float sectionRenderDistance = Float.parseFloat(System.getProperty("voxy.sectionRenderDistance", "2"));

	public boolean isRenderingEnabled() {
		return enableRendering;
	}
}
