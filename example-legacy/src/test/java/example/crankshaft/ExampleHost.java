package example.crankshaft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the legacy program as a player starts it: the launch wrapper with the CrankShaft coremod,
 * on the test JVM's class path (stand-ins, CrankShaft, the example mod), in a subprocess.
 */
public final class ExampleHost {
	/** The example game dir, relative to the module (surefire's working directory). */
	public static final Path RUN_DIR = Path.of("run").toAbsolutePath();
	private static final long TIMEOUT_SECONDS = 300;

	private ExampleHost() {
	}

	/**
	 * Starts {@code net.minecraft.launchwrapper.Launch} with the arguments (e.g.
	 * {@code --mods optifine --shaderpack example}); {@code --gameDir} is {@link #RUN_DIR} unless
	 * the arguments name one. Returns the run's stdout; fails with its stderr on a non-zero exit.
	 */
	public static String run(String... launchArgs) throws IOException, InterruptedException {
		// The child runs with the test JVM's own java binary and class path.
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--enable-native-access=ALL-UNNAMED",
				"-Dfml.coreMods.load=dev.engine_room.flywheel.backend.core.FlwLoadingPlugin",
				"-cp", System.getProperty("java.class.path"),
				"net.minecraft.launchwrapper.Launch"));
		command.addAll(Arrays.asList(launchArgs));
		Path gameDir = RUN_DIR;
		// This checks the whole command, launch args included. When a dir is named, the element
		// after it becomes the working directory.
		if (!command.contains("--gameDir")) {
			command.add("--gameDir");
			command.add(RUN_DIR.toString());
		} else {
			gameDir = Path.of(command.get(command.indexOf("--gameDir") + 1));
		}
		// Output goes to temp files rather than pipes, so the child never blocks on an unread
		// pipe.
		Path out = Files.createTempFile("example-host", ".out");
		Path err = Files.createTempFile("example-host", ".err");
		try {
			Process process = new ProcessBuilder(command)
					.directory(gameDir.toFile())
					.redirectOutput(out.toFile())
					.redirectError(err.toFile())
					.start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				// The second waitFor makes sure the process has ended before its output is read
				// and the files are deleted.
				process.destroyForcibly().waitFor();
				throw new AssertionError("The example host did not stop within " + TIMEOUT_SECONDS + " s\n"
						+ Files.readString(out, StandardCharsets.UTF_8) + Files.readString(err, StandardCharsets.UTF_8));
			}
			String stdout = Files.readString(out, StandardCharsets.UTF_8);
			// exitValue is only called once waitFor has returned true, so the process has ended.
			if (process.exitValue() != 0) {
				throw new AssertionError("The example host exited with " + process.exitValue() + "\n" + stdout
						+ Files.readString(err, StandardCharsets.UTF_8));
			}
			return stdout;
		} finally {
			// The temp files are deleted on every path, including the assertion failures.
			Files.deleteIfExists(out);
			Files.deleteIfExists(err);
		}
	}

	/** The lines of a run's output that start with the job's tag, e.g. {@code lines(out, "L4")}. */
	public static List<String> lines(String stdout, String job) {
		// The brackets and trailing space keep "L1" from matching "[L18] " lines.
		String tag = "[" + job + "] ";
		return stdout.lines().filter(line -> line.startsWith(tag)).toList();
	}

	/** The example game dir copied into {@code target}, for runs that write files. */
	public static Path copyRunDir(Path target) throws IOException {
		// Files.walk visits a directory before its entries, so each directory is created before
		// its files are copied. The root resolves to target itself.
		try (var files = Files.walk(RUN_DIR)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The separator is turned into '/' before resolving against target.
				Path copy = target.resolve(RUN_DIR.relativize(file).toString().replace(File.separatorChar, '/'));
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// Files.copy fails on an existing file, so target must not already hold the
					// run dir.
					Files.copy(file, copy);
				}
			}
		}
		return target;
	}
}
