// Stand-in for Voxy's VoxyInstance: the running Voxy; builds the WorldEngine of the level the client enters and lets go of it when it leaves.
package me.cortex.voxy.commonImpl;

import me.cortex.voxy.common.world.WorldEngine;
import net.minecraft.world.level.Level;

public final class VoxyInstance {
	public static final VoxyInstance INSTANCE = new VoxyInstance();

	private volatile boolean running = true;
	private WorldIdentifier current;

	/** False once Voxy shuts down; long reads stop then. */
	public boolean isRunning() {
		return running;
	}

	/** The client enters a level (null: none): the old level's engine is released, the new one built from its blocks. */
	public synchronized void setLevel(Level level) {
		if (current != null && current.engine != null) {
			current.engine.releaseRef();
			current.engine = null;
		}
		current = WorldIdentifier.of(level);
		if (current != null) {
			var engine = new WorldEngine(this);
			engine.ingest(level);
			current.engine = engine;
			System.out.println("[Voxy] Built " + engine);
		}
	}

	public void shutdown() {
		running = false;
		setLevel(null);
	}
}
