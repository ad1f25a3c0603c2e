package example.crankshaft.modern;

public final class HostModsReporter {
	private HostModsReporter() {
	}

	static void register() {
	}
}
