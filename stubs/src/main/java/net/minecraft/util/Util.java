// Stand-in for modern Minecraft's Util: the game's shared executors.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
	/** Daemon threads for file and other blocking work that may be slow or fail. */
	private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(task -> {
		var thread = new Thread(task, "IO-Worker");
		thread.setDaemon(true);
		return thread;
	});

	private Util() {
	}

	public static Executor nonCriticalIoPool() {
		return NON_CRITICAL_IO;
	}
}
