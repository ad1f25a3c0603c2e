package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed unified diff ({@code diff -u} / {@code git diff} output) over pack-relative paths.
 * Hunks are applied by content: a hunk whose context and removed lines are not found in the file
 * makes the whole edit fail.
 */
final class UnifiedPatch {
	/**
	 * A missing count means 1, as in "@@ -3 +3,2 @@"; only the old-side start is used for
	 * placement.
	 */
	private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*$");
	private final List<Edit> files;

	private UnifiedPatch(List<Edit> files) {
		this.files = files;
	}

	static UnifiedPatch parse(String text) {
		var files = new ArrayList<Edit>();
		// The limit -1 keeps trailing empty lines, which may be context lines whose leading space
		// was stripped.
		String[] lines = text.split("\n", -1);
		int index = 0;
		while (index < lines.length) {
			String line = lines[index];
			// Lines outside a ---/+++ pair, such as git's diff and index headers, are skipped.
			if (!line.startsWith("--- ") || index + 1 >= lines.length || !lines[index + 1].startsWith("+++ ")) {
				index++;
				continue;
			}
			String oldPath = path(line.substring(4));
			String newPath = path(lines[index + 1].substring(4));
			// A deleted file names /dev/null as its new path; the edit then keeps the old one.
			String path = newPath.equals("/dev/null") ? oldPath : newPath;
			index += 2;
			var hunks = new ArrayList<Hunk>();
			while (index < lines.length) {
				Matcher header = HUNK.matcher(lines[index]);
				if (!header.matches()) {
					break;
				}
				int start = Integer.parseInt(header.group(1));
				int oldCount = header.group(2) == null ? 1 : Integer.parseInt(header.group(2));
				int newCount = header.group(4) == null ? 1 : Integer.parseInt(header.group(4));
				index++;
				var before = new ArrayList<String>();
				var after = new ArrayList<String>();
				int seenOld = 0;
				int seenNew = 0;
				// The counts alone decide where a hunk ends, so a body line "--- x" is read as a
				// removal, not as a new file header.
				while (index < lines.length && (seenOld < oldCount || seenNew < newCount)) {
					String body = lines[index];
					if (body.startsWith("\\")) {
						// "\ No newline at end of file" carries no content.
						index++;
						continue;
					}
					// An empty line is taken as an empty context line.
					char kind = body.isEmpty() ? ' ' : body.charAt(0);
					String content = body.isEmpty() ? "" : body.substring(1);
					switch (kind) {
						case ' ' -> {
							before.add(content);
							after.add(content);
							seenOld++;
							seenNew++;
						}
						case '-' -> {
							before.add(content);
							seenOld++;
						}
						case '+' -> {
							after.add(content);
							seenNew++;
						}
						default -> throw new IllegalArgumentException("Malformed hunk line in patch for " + path + ": " + body);
					}
					index++;
				}
				// For example, a header promising three old lines when the text ends after two.
				if (seenOld != oldCount || seenNew != newCount) {
					throw new IllegalArgumentException("Truncated hunk in patch for " + path);
				}
				while (index < lines.length && lines[index].startsWith("\\")) {
					index++;
				}
				hunks.add(new Hunk(start, before, after));
			}
			files.add(new Edit(path, List.copyOf(hunks)));
		}
		return new UnifiedPatch(List.copyOf(files));
	}

	/** Strips a trailing timestamp and git's a/ or b/ prefix. */
	private static String path(String header) {
		int tab = header.indexOf('\t');
		String path = (tab < 0 ? header : header.substring(0, tab)).strip();
		if (path.startsWith("a/") || path.startsWith("b/")) {
			path = path.substring(2);
		}
		return path;
	}

	List<Edit> files() {
		return files;
	}

	static final class Edit {
		private final String path;
		private final List<Hunk> hunks;

		private Edit(String path, List<Hunk> hunks) {
			this.path = path;
			this.hunks = hunks;
		}

		/** The pack-relative path of the file the edit changes. */
		String path() {
			return path;
		}

		/**
		 * Applies every hunk in order, each found at its stated line or else at the nearest place
		 * after the previous hunk where its old lines match exactly. Returns null when a hunk
		 * matches nowhere.
		 */
		String apply(String original) {
			// The trailing newline is stripped before splitting so "a\nb\n" gives [a, b], and it
			// is put back at the end; no-newline markers never change it.
			boolean trailingNewline = original.endsWith("\n");
			var lines = new ArrayList<>(Arrays.asList((trailingNewline ? original.substring(0, original.length() - 1) : original).split("\n", -1)));
			// Splitting "" yields one empty line, which would otherwise remain in front of the
			// inserted text.
			if (original.isEmpty()) {
				lines.clear();
			}
			int offset = 0;
			int floor = 0;
			for (Hunk hunk : hunks) {
				// An empty old side (start 0) inserts before the stated line.
				int expected = Math.max(0, (hunk.before.isEmpty() ? hunk.start : hunk.start - 1) + offset);
				// The floor keeps each hunk at or after the previous hunk's output, so hunks never
				// overlap or change order.
				int at = find(lines, hunk.before, expected, floor);
				if (at < 0) {
					return null;
				}
				for (int i = 0; i < hunk.before.size(); i++) {
					lines.remove(at);
				}
				lines.addAll(at, hunk.after);
				// Both the size change and the drift from the stated line are added: expected 10,
				// found 12, 3 removed and 5 added gives +4.
				offset += hunk.after.size() - hunk.before.size() + at - expected;
				floor = at + hunk.after.size();
			}
			String result = String.join("\n", lines);
			return trailingNewline || original.isEmpty() && !lines.isEmpty() ? result + "\n" : result;
		}

		private static int find(List<String> lines, List<String> expected, int around, int floor) {
			int last = lines.size() - expected.size();
			// Candidates alternate outward from around, the earlier one first at equal distance,
			// bounded below by floor and above by the last start where the old lines still fit.
			for (int distance = 0; around - distance >= floor || around + distance <= last; distance++) {
				if (around - distance >= floor && around - distance <= last && matches(lines, expected, around - distance)) {
					return around - distance;
				}
				if (distance > 0 && around + distance >= floor && around + distance <= last && matches(lines, expected, around + distance)) {
					return around + distance;
				}
			}
			return -1;
		}

		private static boolean matches(List<String> lines, List<String> expected, int at) {
			for (int i = 0; i < expected.size(); i++) {
				// Comparison is exact, whitespace included.
				if (!lines.get(at + i).equals(expected.get(i))) {
					return false;
				}
			}
			return true;
		}
	}

	private record Hunk(int start, List<String> before, List<String> after) {
	}
}
