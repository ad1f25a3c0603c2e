/*
 * Wraps a pack's contract properties and turns blend settings into GL blend state. Keys and values
 * are stripped once at construction, so lookups must use trimmed keys. blend tries a per-buffer
 * key before the program-wide key and uses the caller's fallback when neither is set; a Blend
 * carries four factors and applies them to one draw buffer.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Transparency;

import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;

final class ContractProperties {
	final Properties values = new Properties();

	ContractProperties(Properties raw) {
		raw.forEach((key, value) -> values.setProperty(key.toString().strip(), value.toString().strip()));
	}

	/**
	 * Accepts "off" in any case, or exactly four whitespace-separated factor names in any case,
	 * ordered source RGB, destination RGB, source alpha, destination alpha; e.g. "src_alpha
	 * one_minus_src_alpha one zero" gives an enabled blend with those constants. Any other value
	 * throws.
	 */
	private static Blend parseBlend(String value, Blend fallback) {
		if (value == null) return fallback;
		if (value.strip().equalsIgnoreCase("off")) return Blend.OFF;
		var fields = value.strip().toUpperCase(Locale.ROOT).split("\\s+");
		if (fields.length != 4) throw new IllegalArgumentException("Colorwheel blend needs four factors: " + value);
		var raw = new int[4];
		for (int i = 0; i < fields.length; i++) raw[i] = switch (fields[i]) {
			case "ZERO" -> GL11.GL_ZERO;
			case "ONE" -> GL11.GL_ONE;
			case "SRC_COLOR" -> GL11.GL_SRC_COLOR;
			case "ONE_MINUS_SRC_COLOR" -> GL11.GL_ONE_MINUS_SRC_COLOR;
			case "DST_COLOR" -> GL11.GL_DST_COLOR;
			case "ONE_MINUS_DST_COLOR" -> GL11.GL_ONE_MINUS_DST_COLOR;
			case "SRC_ALPHA" -> GL11.GL_SRC_ALPHA;
			case "ONE_MINUS_SRC_ALPHA" -> GL11.GL_ONE_MINUS_SRC_ALPHA;
			case "DST_ALPHA" -> GL11.GL_DST_ALPHA;
			case "ONE_MINUS_DST_ALPHA" -> GL11.GL_ONE_MINUS_DST_ALPHA;
			case "SRC_ALPHA_SATURATE" -> GL11.GL_SRC_ALPHA_SATURATE;
			case "CONSTANT_COLOR" -> GL14.GL_CONSTANT_COLOR;
			case "ONE_MINUS_CONSTANT_COLOR" -> GL14.GL_ONE_MINUS_CONSTANT_COLOR;
			case "CONSTANT_ALPHA" -> GL14.GL_CONSTANT_ALPHA;
			case "ONE_MINUS_CONSTANT_ALPHA" -> GL14.GL_ONE_MINUS_CONSTANT_ALPHA;
			default -> throw new IllegalArgumentException("Unknown Colorwheel blend factor " + fields[i]);
		};
		return new Blend(true, raw[0], raw[1], raw[2], raw[3]);
	}

	boolean shadowEnabled() {
		// A missing key means enabled; any value other than "true", ignoring case, disables.
		return Boolean.parseBoolean(values.getProperty("shadow.enabled", "true"));
	}

	/**
	 * E.g. GBUFFERS_TRANSLUCENT, buffer 2: tries blend.clrwl_gbuffers_translucent.colortex2, then
	 * blend.clrwl_gbuffers_translucent. Slots whose stem starts with clrwl_shadow use a
	 * .shadowcolorN suffix instead.
	 */
	Blend blend(ContractProgram program, int buffer, Blend fallback) {
		var base = "blend." + program.sourceName;
		var programWide = values.getProperty(base);
		var perBuffer = values.getProperty(base + (program.sourceName.startsWith("clrwl_shadow") ? ".shadowcolor" : ".colortex") + buffer);
		return parseBlend(perBuffer != null ? perBuffer : programWide, fallback);
	}

	record Blend(boolean enabled, int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
		/**
		 * Disabled, with identity factors ONE and ZERO for both colour and alpha.
		 */
		static final Blend OFF = new Blend(false, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO);

		/**
		 * Fixed factors per transparency; translucent and order-independent share one setting.
		 */
		static Blend material(Transparency transparency) {
			return switch (transparency) {
				case OPAQUE -> OFF;
				case TRANSLUCENT, ORDER_INDEPENDENT -> new Blend(true, GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
						GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
				case ADDITIVE -> new Blend(true, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
				case LIGHTNING -> new Blend(true, GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_SRC_ALPHA, GL11.GL_ONE);
				case GLINT -> new Blend(true, GL11.GL_SRC_COLOR, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
				case CRUMBLING -> new Blend(true, GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR, GL11.GL_ONE, GL11.GL_ZERO);
			};
		}

		/**
		 * Reads the current indexed blend state of one draw buffer, so a later apply of the result
		 * puts that state back.
		 */
		static Blend capture(int buffer) {
			return new Blend(
					GL30.glIsEnabledi(GL11.GL_BLEND, buffer),
					GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, buffer),
					GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, buffer),
					GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, buffer),
					GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, buffer)
			);
		}

		/**
		 * Buffer 0 also goes through GlStateManager before the indexed calls. The equation is
		 * always set to add for both RGB and alpha, whatever it was before.
		 */
		void apply(int buffer) {
			if (buffer == 0) {
				if (enabled) GlStateManager.func_179147_l();
				else GlStateManager.func_179084_k();
				GlStateManager.func_179120_a(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
			}
			if (enabled) GL30.glEnablei(GL11.GL_BLEND, buffer);
			else GL30.glDisablei(GL11.GL_BLEND, buffer);
			GL40.glBlendFuncSeparatei(buffer, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
			GL40.glBlendEquationSeparatei(buffer, GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
		}
	}

}
