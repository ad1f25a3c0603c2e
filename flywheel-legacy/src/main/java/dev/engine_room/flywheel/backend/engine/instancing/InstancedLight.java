package dev.engine_room.flywheel.backend.engine.instancing;

import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import org.lwjgl.opengl.GL13;

/**
 * The engine's light on the GPU as the two R32UI buffer textures {@code _flw_lightLut} and
 * {@code _flw_lightSections} read (see {@code internal/instancing/light.glsl}).
 */
public final class InstancedLight {
	/**
	 * Both buffers are written with DYNAMIC_DRAW because flush re-uploads them whenever the
	 * storage version changes.
	 */
	private final GlBuffer lut = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW);
	private final GlBuffer sections = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW);
	private final TextureBuffer lutTexture = new TextureBuffer();
	private final TextureBuffer sectionsTexture = new TextureBuffer();
	private long version = Long.MIN_VALUE;

	public InstancedLight() {
		// An empty box until the first flush, so the textures are never read without storage.
		var empty = MemoryBlock.calloc(LightStorage.LUT_HEADER_WORDS + 1, Integer.BYTES);
		try {
			lut.upload(empty);
			// One zeroed block serves both buffers and is freed only after both uploads, including
			// when one of them throws.
			sections.upload(empty);
		} finally {
			empty.free();
		}
	}

	/** Uploads the storage's light when it changed since the last flush. */
	public void flush(LightStorage storage) {
		// Version starts at Long.MIN_VALUE, so the first flush uploads unless the storage reports
		// that same value.
		if (storage.version() == version) {
			return;
		}
		version = storage.version();
		var lutData = storage.lut();
		try {
			lut.upload(lutData);
		} finally {
			// Each block handed out by the storage is owned here and freed even when the upload
			// throws.
			lutData.free();
		}
		var sectionData = storage.sectionData();
		try {
			sections.upload(sectionData);
		} finally {
			sectionData.free();
		}
	}

	/**
	 * Binds the light textures on the given texture units; a negative unit (sampler unused by the
	 * program) is skipped. Leaves the last bound unit active.
	 */
	public void bind(int lutUnit, int sectionsUnit) {
		if (lutUnit >= 0) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + lutUnit);
			lutTexture.bind(lut.handle());
		}
		if (sectionsUnit >= 0) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + sectionsUnit);
			sectionsTexture.bind(sections.handle());
		}
	}

	public void delete() {
		lut.delete();
		sections.delete();
		lutTexture.delete();
		sectionsTexture.delete();
	}
}
