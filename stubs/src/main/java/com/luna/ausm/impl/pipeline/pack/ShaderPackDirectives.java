// Stand-in for ausm's pack directives: the pack-wide settings from shaders.properties and from `const` declarations in its sources.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShaderPackDirectives {
	private static final Pattern CONST = Pattern.compile(
			"\\bconst\\s+(?:int|float)\\s+(shadowMapResolution|shadowDistance|shadowDistanceRenderMul)\\s*=\\s*([-0-9.]+)f?\\s*;");
	private static final Pattern OUTPUTS = Pattern.compile("/\\*\\s*(DRAWBUFFERS|RENDERTARGETS)\\s*:\\s*([0-9,\\s]+?)\\s*\\*/");

	/** The evaluated shaders.properties. */
	public final Properties properties;
	public int shadowMapResolution = 1024;
	public float shadowDistance = 160.0f;
	/** Negative: shadow casters are culled at {@link #shadowDistance}. */
	public float shadowDistanceRenderMul = -1.0f;

	public ShaderPackDirectives(Properties properties) {
		this.properties = properties;
	}

	/** Records the shadow settings a preprocessed source declares as constants. */
	public void scanConstants(String source) {
		Matcher matcher = CONST.matcher(source);
		while (matcher.find()) {
			float value = Float.parseFloat(matcher.group(2));
			switch (matcher.group(1)) {
				case "shadowMapResolution" -> shadowMapResolution = (int) value;
				case "shadowDistance" -> shadowDistance = value;
				default -> shadowDistanceRenderMul = value;
			}
		}
	}

	/** Draw buffers from the fragment source's last DRAWBUFFERS/RENDERTARGETS comment, scale and flips from the properties. */
	public ShaderProgramDirectives forProgram(String program, String fragmentSource) {
		List<Attachment> drawBuffers = new ArrayList<>();
		if (fragmentSource != null) {
			Matcher matcher = OUTPUTS.matcher(fragmentSource);
			String kind = null;
			String list = null;
			while (matcher.find()) {
				kind = matcher.group(1);
				list = matcher.group(2);
			}
			if (list != null) {
				if (kind.equals("DRAWBUFFERS")) {
					for (char digit : list.trim().toCharArray()) {
						drawBuffers.add(Attachment.fromColorIndex(digit - '0'));
					}
				} else {
					for (String index : list.split(",")) {
						drawBuffers.add(Attachment.fromColorIndex(Integer.parseInt(index.trim())));
					}
				}
			}
		}
		if (drawBuffers.isEmpty()) {
			drawBuffers.add(Attachment.COLORTEX0);
		}
		ShaderProgramDirectives.ViewportScale scale = ShaderProgramDirectives.ViewportScale.FULL;
		String scaleValue = properties.getProperty("scale." + program);
		if (scaleValue != null) {
			scale = new ShaderProgramDirectives.ViewportScale(Float.parseFloat(scaleValue.trim().split("\\s+")[0]));
		}
		Map<Attachment, Boolean> flips = new EnumMap<>(Attachment.class);
		for (Attachment attachment : Attachment.values()) {
			String flip = properties.getProperty("flip." + program + ".colortex" + attachment.getIndex());
			if (flip != null) {
				flips.put(attachment, Boolean.parseBoolean(flip.trim()));
			}
		}
		return new ShaderProgramDirectives(List.copyOf(drawBuffers), scale, flips);
	}
}
