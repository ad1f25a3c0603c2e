package example.crankshaft.modern;

public final class IrisReporter {
	private IrisReporter() {
	}

	static void register() {
	}
}
