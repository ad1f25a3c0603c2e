// Stand-in for OptiFine 1.12.2's MacroProcessor: evaluates the #define/#if/#ifdef blocks of a pack's .properties files (through jcpp).
package net.optifine.shaders.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.anarres.cpp.LexerException;
import org.anarres.cpp.Preprocessor;
import org.anarres.cpp.PreprocessorListener;
import org.anarres.cpp.Source;
import org.anarres.cpp.StringLexerSource;
import org.anarres.cpp.Token;

public final class MacroProcessor {
	private static final Pattern DIRECTIVE = Pattern.compile("^#\\s*(define|undef|ifdef|ifndef|if|elif|else|endif)\\b.*");
	private static final Pattern MARKER = Pattern.compile("__MACRO_LINE_(\\d+)__");

	private MacroProcessor() {
	}

	/**
	 * Keeps the property lines of the active branches. Directive lines go to the preprocessor;
	 * every other line is replaced by a marker token, so property text is never tokenized or
	 * macro-expanded, and the markers that come out name the lines to keep. Other "#" lines are
	 * property comments and are dropped.
	 */
	public static InputStream process(InputStream in, String path) throws IOException {
		// ISO-8859-1 round-trips every byte, and is what Properties.load reads.
		String[] lines = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r?\n", -1);
		var input = new StringBuilder();
		for (int index = 0; index < lines.length; index++) {
			String line = lines[index].strip();
			if (DIRECTIVE.matcher(line).matches()) {
				input.append(line);
			} else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("!")) {
				input.append("__MACRO_LINE_").append(index).append("__");
			}
			input.append('\n');
		}
		var output = new StringBuilder();
		try (var preprocessor = new Preprocessor()) {
			preprocessor.setListener(new Failing(path));
			// Only MC_VERSION is defined here; OptiFine also defines its other standard macros for
			// these files.
			preprocessor.addMacro("MC_VERSION", "11202");
			preprocessor.addInput(new StringLexerSource(input.toString(), true));
			for (Token token = preprocessor.token(); token.getType() != Token.EOF; token = preprocessor.token()) {
				if (token.getType() == Token.IDENTIFIER) {
					Matcher marker = MARKER.matcher(token.getText());
					if (marker.matches()) {
						output.append(lines[Integer.parseInt(marker.group(1))]).append('\n');
					}
				}
			}
		} catch (LexerException error) {
			throw new IOException("Invalid macro in " + path + ": " + error.getMessage(), error);
		}
		return new ByteArrayInputStream(output.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Turns preprocessor errors (such as an unbalanced #endif or #error) into exceptions; warnings are ignored. */
	private record Failing(String path) implements PreprocessorListener {
		@Override
		public void handleWarning(Source source, int line, int column, String message) {
		}

		@Override
		public void handleError(Source source, int line, int column, String message) throws LexerException {
			throw new LexerException(path + ":" + line + ": " + message);
		}

		@Override
		public void handleSourceChange(Source source, SourceChangeEvent event) {
		}
	}
}
