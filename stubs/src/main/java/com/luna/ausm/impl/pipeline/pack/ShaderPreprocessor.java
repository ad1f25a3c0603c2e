// Stand-in for ausm's source preprocessor: resolves #include, applies option values to #define lines, and hands macros and #if to jcpp.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.shader.RenderPass;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.anarres.cpp.DefaultPreprocessorListener;
import org.anarres.cpp.Feature;
import org.anarres.cpp.LexerException;
import org.anarres.cpp.Preprocessor;
import org.anarres.cpp.Source;
import org.anarres.cpp.StringLexerSource;
import org.anarres.cpp.Token;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class ShaderPreprocessor {
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s+[\"<]([^\">]+)[\">].*$");
	private static final Pattern GLSL_DIRECTIVE = Pattern.compile("^\\s*#\\s*(version|extension)\\b.*$");
	/** {@code [//]#define NAME [value] [// comment]} */
	static final Pattern DEFINE = Pattern.compile("^(\\s*)(//\\s*)?#define\\s+(\\w+)(?:[ \\t]+([^\\s/][^\\s]*))?(.*)$");

	private ShaderPreprocessor() {
	}

	/**
	 * Reads {@code path} from the pack with its includes, applies {@code options} and runs the C preprocessor.
	 * {@code #version} and {@code #extension} lines come first in the result; the shadow constants the
	 * source declares are recorded in {@code directives}.
	 */
	public static String processShaderSource(ShaderPack pack, String path, Map<String, String> options, RenderPass pass,
											 int type, String programName, ShaderPackDirectives directives) throws IOException {
		ShaderPackLayout layout = ShaderPackLayout.detect(pack);
		StringBuilder expanded = new StringBuilder();
		expand(pack, layout, path, options, expanded, new HashSet<>());

		// The first #version goes first and the extensions follow it; each lifted line leaves a blank line.
		String version = null;
		StringBuilder extensions = new StringBuilder();
		StringBuilder body = new StringBuilder(expanded.length());
		for (String line : expanded.toString().split("\n", -1)) {
			Matcher glsl = GLSL_DIRECTIVE.matcher(line);
			if (glsl.matches()) {
				if (glsl.group(1).equals("extension")) {
					extensions.append(line.trim()).append('\n');
				} else if (version == null) {
					version = line.trim() + "\n";
				}
				body.append('\n');
			} else {
				body.append(line).append('\n');
			}
		}
		Map<String, String> macros = standardMacros();
		Matcher number = Pattern.compile("#\\s*version\\s+(\\d+)").matcher(version == null ? "" : version);
		macros.put("__VERSION__", number.find() ? number.group(1) : "110");
		String result = (version == null ? "" : version) + extensions + run(body.toString(), macros);
		directives.scanConstants(result);
		return result;
	}

	private static void expand(ShaderPack pack, ShaderPackLayout layout, String path, Map<String, String> options,
							   StringBuilder out, Set<String> chain) throws IOException {
		if (!chain.add(path)) {
			throw new IOException("Include cycle through " + path);
		}
		String text = ShaderPack.readString(pack, path);
		if (text == null) {
			throw new IOException("Missing shader file " + path + " in " + pack.getName());
		}
		String directory = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
		for (String line : text.split("\n", -1)) {
			Matcher include = INCLUDE.matcher(line);
			if (include.matches()) {
				String target = resolveInclude(layout, directory, include.group(1));
				if (pack.hasResource(target)) {
					expand(pack, layout, target, options, out, chain);
				} else {
					// Fails only when the include is in an active branch.
					out.append("#error \"missing include ").append(target).append("\"\n");
				}
			} else {
				out.append(applyOption(line, options)).append('\n');
			}
		}
		chain.remove(path);
	}

	static String resolveInclude(ShaderPackLayout layout, String directory, String target) {
		String joined = target.startsWith("/") ? layout.rootPath(target.substring(1)) : directory.isEmpty() ? target : directory + "/" + target;
		return Path.of(joined).normalize().toString().replace('\\', '/');
	}

	/** Sets a #define's value, or comments a toggle in or out, as the option map says. */
	static String applyOption(String line, Map<String, String> options) {
		Matcher define = DEFINE.matcher(line);
		if (!define.matches() || !options.containsKey(define.group(3))) {
			return line;
		}
		String value = options.get(define.group(3));
		boolean commented = define.group(2) != null;
		if (define.group(4) == null) {
			if (value.equals("false") && !commented) {
				return define.group(1) + "//#define " + define.group(3) + define.group(5);
			}
			if (value.equals("true") && commented) {
				return define.group(1) + "#define " + define.group(3) + define.group(5);
			}
			return line;
		}
		return commented ? line : define.group(1) + "#define " + define.group(3) + " " + value + define.group(5);
	}

	/** The macros the host defines for every source and property file, and one per extension of the context. */
	static Map<String, String> standardMacros() {
		Map<String, String> macros = new LinkedHashMap<>();
		int extensions = GL11.glGetInteger(GL30.GL_NUM_EXTENSIONS);
		for (int i = 0; i < extensions; i++) {
			macros.put(GL30.glGetStringi(GL11.GL_EXTENSIONS, i), "1");
		}
		macros.put("MC_VERSION", "11202");
		String gl = GL11.glGetString(GL11.GL_VERSION);
		String glsl = GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION);
		macros.put("MC_GL_VERSION", versionNumber(gl, 2));
		macros.put("MC_GLSL_VERSION", versionNumber(glsl, 1));
		macros.put("MC_RENDER_QUALITY", "1.0");
		macros.put("MC_SHADOW_QUALITY", "1.0");
		return macros;
	}

	/** "4.5 (Compatibility...)" gives 450 for GL and GLSL. */
	private static String versionNumber(String version, int minorDigits) {
		Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version == null ? "" : version);
		if (!matcher.find()) {
			return "0";
		}
		String minor = matcher.group(2);
		return matcher.group(1) + (minor + "0").substring(0, 2);
	}

	/** Whether a #if expression holds under {@code macros}. */
	static boolean evaluate(String expression, Map<String, String> macros) throws IOException {
		return run("#if " + expression + "\n1\n#else\n0\n#endif\n", macros).trim().equals("1");
	}

	/** Runs jcpp over {@code source}, keeping comments; warnings pass, errors throw. */
	static String run(String source, Map<String, String> macros) throws IOException {
		try (Preprocessor preprocessor = new Preprocessor()) {
			preprocessor.addFeature(Feature.KEEPCOMMENTS);
			preprocessor.setListener(new DefaultPreprocessorListener() {
				@Override
				public void handleWarning(Source source, int line, int column, String msg) {
				}

				@Override
				public void handleError(Source source, int line, int column, String msg) throws LexerException {
					throw new LexerException("Error at " + line + ":" + column + ": " + msg);
				}
			});
			for (Map.Entry<String, String> macro : macros.entrySet()) {
				preprocessor.addMacro(macro.getKey(), macro.getValue());
			}
			preprocessor.addInput(new StringLexerSource(source, true));
			StringBuilder out = new StringBuilder(source.length());
			for (Token token = preprocessor.token(); token.getType() != Token.EOF; token = preprocessor.token()) {
				out.append(token.getText());
			}
			return out.toString();
		} catch (LexerException e) {
			throw new IOException("Could not preprocess shader source: " + e.getMessage(), e);
		}
	}
}
