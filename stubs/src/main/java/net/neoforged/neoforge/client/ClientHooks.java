// Stand-in for NeoForge's ClientHooks: the client-side values NeoForge decides; here the depth-stencil format of the main render target.
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.GpuFormat;

public final class ClientHooks {
	/** NeoForge's config choice, here a system property naming a {@link GpuFormat} with a stencil aspect. */
	private static final String STENCIL_FORMAT_PROPERTY = "neoforge.stencilFormat";

	private ClientHooks() {
	}

	/** The depth-stencil format of the main target: D24_UNORM_S8_UINT unless configured as D32_FLOAT_S8_UINT. */
	public static GpuFormat getStencilFormat() {
		GpuFormat format = GpuFormat.valueOf(System.getProperty(STENCIL_FORMAT_PROPERTY, GpuFormat.D24_UNORM_S8_UINT.name()));
		if (format != GpuFormat.D24_UNORM_S8_UINT && format != GpuFormat.D32_FLOAT_S8_UINT) {
			throw new IllegalArgumentException(STENCIL_FORMAT_PROPERTY + "=" + format + " has no stencil aspect");
		}
		return format;
	}
}
