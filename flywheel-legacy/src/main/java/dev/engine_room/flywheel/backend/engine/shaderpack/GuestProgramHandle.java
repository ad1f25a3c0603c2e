/*
 * Wraps a fixed integer program id, read through the id field or getId.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

class GuestProgramHandle {
	final int id;

	GuestProgramHandle(int id) {
		this.id = id;
	}

	final int getId() {
		return id;
	}
}
