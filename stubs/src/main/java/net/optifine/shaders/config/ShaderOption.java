// Stand-in for OptiFine 1.12.2's ShaderOption: a pack option declared by a "#define" line in its sources.
package net.optifine.shaders.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShaderOption {
	/** "#define NAME" (on) or "//#define NAME" (off), with an optional trailing comment. */
	private static final Pattern SWITCH = Pattern.compile("^\\s*(//)?\\s*#define\\s+([A-Za-z0-9_]+)\\s*(//.*)?$");
	/** "#define NAME VALUE", with an optional trailing comment. */
	private static final Pattern VARIABLE = Pattern.compile("^\\s*#define\\s+([A-Za-z0-9_]+)\\s+(-?[A-Za-z0-9_.]+)\\s*(//.*)?$");

	private final String name;
	private final String defaultValue;
	private final boolean isSwitch;
	private String value;

	private ShaderOption(String name, String defaultValue, boolean isSwitch) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.isSwitch = isSwitch;
		value = defaultValue;
	}

	/** The option a source line declares, or null when it declares none. */
	static ShaderOption parse(String line) {
		Matcher matcher = SWITCH.matcher(line);
		if (matcher.matches()) {
			return new ShaderOption(matcher.group(2), matcher.group(1) == null ? "true" : "false", true);
		}
		matcher = VARIABLE.matcher(line);
		if (matcher.matches()) {
			return new ShaderOption(matcher.group(1), matcher.group(2), false);
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isChanged() {
		return !value.equals(defaultValue);
	}

	/** True when the line declares this option, in either of its switch states. */
	public boolean matchesLine(String line) {
		ShaderOption declared = parse(line);
		return declared != null && declared.isSwitch == isSwitch && declared.name.equals(name);
	}

	/** The declaration with the current value: "#define NAME", "//#define NAME" or "#define NAME VALUE". */
	public String getSourceLine() {
		if (isSwitch) {
			return ("true".equals(value) ? "" : "//") + "#define " + name;
		}
		return "#define " + name + " " + value;
	}
}
