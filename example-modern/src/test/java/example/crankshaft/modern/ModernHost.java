package example.crankshaft.modern;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the modern program as a player starts it: the Fabric loader's Knot client on the test JVM's
 * class path (stand-ins, CrankShaft, the example mod), in a subprocess, in the example game dir.
 */
public final class ModernHost {
	/** The example game dir, relative to the module (surefire's working directory). */
	public static final Path RUN_DIR = Path.of("run").toAbsolutePath();
	/**
	 * Each run is allowed 300 s before it is killed.
	 */
	private static final long TIMEOUT_SECONDS = 300;

	private ModernHost() {
	}

	/**
	 * Starts {@code KnotClient} with the JVM properties ({@code -D...}) and the arguments (e.g.
	 * {@code --device vulkan --mods sodium}) in {@link #RUN_DIR}; {@code --frames 2} unless named.
	 * Returns the run's stdout; fails with its stderr on a non-zero exit.
	 */
	public static String run(List<String> properties, String... args) throws IOException, InterruptedException {
		// Uses the test JVM's own java. The native-access flag lets class-path code call
		// restricted native methods without warnings.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--enable-native-access=ALL-UNNAMED"));
		// Properties must come before the main class, or the JVM would pass them to the game as
		// arguments.
		command.addAll(properties);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.KnotClient",
				"--gameDir", RUN_DIR.toString()));
		// The default is added only when the exact argument "--frames" is absent.
		if (!Arrays.asList(args).contains("--frames")) {
			command.addAll(List.of("--frames", "2"));
		}
		command.addAll(Arrays.asList(args));
		// Output goes to files, not pipes, so a child writing a lot cannot block on a full pipe.
		Path out = Files.createTempFile("modern-host", ".out");
		Path err = Files.createTempFile("modern-host", ".err");
		try {
			Process process = new ProcessBuilder(command).directory(RUN_DIR.toFile())
					.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				// Waits after the kill so the files are complete before they are read and deleted.
				process.destroyForcibly().waitFor();
				throw new AssertionError("The modern host did not stop within " + TIMEOUT_SECONDS + " s\n"
						+ Files.readString(out, StandardCharsets.UTF_8) + Files.readString(err, StandardCharsets.UTF_8));
			}
			String stdout = Files.readString(out, StandardCharsets.UTF_8);
			// Both streams go into the message, which is what the Voxy test matches against.
			if (process.exitValue() != 0) {
				throw new AssertionError("The modern host exited with " + process.exitValue() + "\n" + stdout
						+ Files.readString(err, StandardCharsets.UTF_8));
			}
			return stdout;
		} finally {
			// The temp files are deleted on every path, including timeouts and failed exits.
			Files.deleteIfExists(out);
			Files.deleteIfExists(err);
		}
	}

	public static String run(String... args) throws IOException, InterruptedException {
		return run(List.of(), args);
	}

	/** The lines of a run's output that start with the job's tag, e.g. {@code lines(out, "M1")}. */
	public static List<String> lines(String stdout, String job) {
		String tag = "[" + job + "] ";
		// The closing bracket in the tag keeps "M1" from matching "[M10] " lines.
		return stdout.lines().filter(line -> line.startsWith(tag)).toList();
	}
}
