package example.crankshaft.modern;

public final class NativeOitReporter {
	private NativeOitReporter() {
	}

	static void register() {
	}
}
