/*
 * Stores a Material's nine render properties as record components, so equality and hashing cover
 * all of them. A mutable Builder starts from the defaults, can load everything from any Material,
 * and takes single overrides. build() snapshots the current values into a new record.
 */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CutoutShader;
import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;

import java.util.Objects;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * An immutable {@link Material}, made with {@link #builder()}; materials with equal properties are
 * equal. Defaults: the block atlas with mipmaps, no cutout, opaque, LEQUAL, colour and depth
 * written, back faces culled, no polygon offset, the overlay applied.
 */
public record SimpleMaterial(Identifier texture, boolean mipmap, CutoutShader cutout, Transparency transparency,
		DepthTest depthTest, WriteMask writeMask, boolean backfaceCulling, boolean polygonOffset,
		boolean useOverlay) implements Material {
	/**
	 * Each call returns a fresh builder holding the defaults.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A builder is not reset by build(), so it can build several related materials one after
	 * another.
	 */
	public static final class Builder {
		private Identifier texture = TextureAtlas.LOCATION_BLOCKS;
		private boolean mipmap = true;
		private CutoutShader cutout = CutoutShaders.OFF;
		private Transparency transparency = Transparency.OPAQUE;
		private DepthTest depthTest = DepthTest.LEQUAL;
		private WriteMask writeMask = WriteMask.COLOR_DEPTH;
		private boolean backfaceCulling = true;
		/**
		 * Defaults to false.
		 */
		private boolean polygonOffset;
		private boolean useOverlay = true;

		private Builder() {
		}

		/**
		 * Takes every property from the material, e.g. to derive a variant of it.
		 */
		public Builder copyFrom(Material material) {
			// Values are copied as the source material returns them, without the null checks the
			// setters apply.
			texture = material.texture();
			mipmap = material.mipmap();
			cutout = material.cutout();
			transparency = material.transparency();
			depthTest = material.depthTest();
			writeMask = material.writeMask();
			backfaceCulling = material.backfaceCulling();
			polygonOffset = material.polygonOffset();
			useOverlay = material.useOverlay();
			return this;
		}

		public Builder texture(Identifier texture) {
			// Rejecting null here, in each object setter, means build() needs no checks of its
			// own.
			this.texture = Objects.requireNonNull(texture);
			return this;
		}

		public Builder mipmap(boolean mipmap) {
			this.mipmap = mipmap;
			return this;
		}

		public Builder cutout(CutoutShader cutout) {
			this.cutout = Objects.requireNonNull(cutout);
			return this;
		}

		public Builder transparency(Transparency transparency) {
			this.transparency = Objects.requireNonNull(transparency);
			return this;
		}

		public Builder depthTest(DepthTest depthTest) {
			this.depthTest = Objects.requireNonNull(depthTest);
			return this;
		}

		public Builder writeMask(WriteMask writeMask) {
			this.writeMask = Objects.requireNonNull(writeMask);
			return this;
		}

		public Builder backfaceCulling(boolean backfaceCulling) {
			this.backfaceCulling = backfaceCulling;
			return this;
		}

		public Builder polygonOffset(boolean polygonOffset) {
			this.polygonOffset = polygonOffset;
			return this;
		}

		public Builder useOverlay(boolean useOverlay) {
			this.useOverlay = useOverlay;
			return this;
		}

		/**
		 * Materials built from equal values are equal records, so they work as map keys.
		 */
		public SimpleMaterial build() {
			return new SimpleMaterial(texture, mipmap, cutout, transparency, depthTest, writeMask, backfaceCulling, polygonOffset, useOverlay);
		}
	}
}
