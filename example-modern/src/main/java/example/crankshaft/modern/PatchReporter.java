package example.crankshaft.modern;

public final class PatchReporter {
	private PatchReporter() {
	}

	static void register() {
	}
}
