/*
 * Holds one immutable set of eleven material properties made by a mutable Builder. The builder
 * starts from fixed defaults, which setters or copyFrom overwrite, and build() passes the builder
 * to the private constructor to copy every field into a new SimpleMaterial. Equality and hashing
 * cover all eleven properties, so materials built alike compare equal and can serve as map keys.
 * The default shaders and light are small private records that compare by resource location.
 */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.CutoutShader;
import dev.engine_room.flywheel.api.material.FogShader;
import dev.engine_room.flywheel.api.material.LightShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.Objects;

import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.ResourceLocation;

/**
 * An immutable {@link Material}, made with {@link #builder()}. Two materials with equal properties
 * are equal.
 *
 * <p>Defaults: the default material shaders, smooth light when embedded, no cutout, linear fog,
 * the block atlas, opaque, color and depth written, overlay and light map applied, entity cardinal
 * lighting, and ambient occlusion.
 */
public final class SimpleMaterial implements Material {
	/**
	 * Created once and shared by every builder; as a record, it would compare equal to another
	 * Shaders with the same two locations anyway.
	 */
	private static final MaterialShaders DEFAULT_SHADERS = new Shaders(ResourceUtil.rl("material/default.vert"), ResourceUtil.rl("material/default.frag"));
	private static final LightShader DEFAULT_LIGHT = new Light(ResourceUtil.rl("light/smooth_when_embedded.glsl"));

	private final MaterialShaders shaders;
	private final LightShader light;
	private final CutoutShader cutout;
	private final FogShader fog;
	private final ResourceLocation texture;
	private final Transparency transparency;
	private final WriteMask writeMask;
	private final boolean useOverlay;
	private final boolean useLight;
	private final CardinalLightingMode cardinalLightingMode;
	private final boolean ambientOcclusion;

	/**
	 * Each field takes the builder's current value, and later setter calls only reassign builder
	 * fields, so a builder used again after build() leaves earlier materials unchanged.
	 */
	private SimpleMaterial(Builder builder) {
		this.shaders = builder.shaders;
		this.light = builder.light;
		this.cutout = builder.cutout;
		this.fog = builder.fog;
		this.texture = builder.texture;
		this.transparency = builder.transparency;
		this.writeMask = builder.writeMask;
		this.useOverlay = builder.useOverlay;
		this.useLight = builder.useLight;
		this.cardinalLightingMode = builder.cardinalLightingMode;
		this.ambientOcclusion = builder.ambientOcclusion;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public MaterialShaders shaders() {
		return shaders;
	}

	@Override
	public LightShader light() {
		return light;
	}

	@Override
	public CutoutShader cutout() {
		return cutout;
	}

	@Override
	public FogShader fog() {
		return fog;
	}

	@Override
	public ResourceLocation texture() {
		return texture;
	}

	@Override
	public Transparency transparency() {
		return transparency;
	}

	@Override
	public WriteMask writeMask() {
		return writeMask;
	}

	@Override
	public boolean useOverlay() {
		return useOverlay;
	}

	@Override
	public boolean useLight() {
		return useLight;
	}

	@Override
	public CardinalLightingMode cardinalLightingMode() {
		return cardinalLightingMode;
	}

	@Override
	public boolean ambientOcclusion() {
		return ambientOcclusion;
	}

	@Override
	public boolean equals(Object o) {
		// Booleans are compared first, before the equals calls on shader, texture and other object
		// properties; a null among those, which only copyFrom can let in, would throw
		// NullPointerException here.
		return this == o || o instanceof SimpleMaterial that
				&& useOverlay == that.useOverlay
				&& useLight == that.useLight
				&& ambientOcclusion == that.ambientOcclusion
				&& shaders.equals(that.shaders)
				&& light.equals(that.light)
				&& cutout.equals(that.cutout)
				&& fog.equals(that.fog)
				&& texture.equals(that.texture)
				&& transparency == that.transparency
				&& writeMask == that.writeMask
				&& cardinalLightingMode == that.cardinalLightingMode;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the properties equals compares, so equal materials always get equal
		// hashes.
		return Objects.hash(shaders, light, cutout, fog, texture, transparency, writeMask, useOverlay, useLight, cardinalLightingMode, ambientOcclusion);
	}

	@Override
	public String toString() {
		return "SimpleMaterial{shaders=" + shaders + ", light=" + light + ", cutout=" + cutout + ", fog=" + fog
				+ ", texture=" + texture + ", transparency=" + transparency + ", writeMask=" + writeMask
				+ ", useOverlay=" + useOverlay + ", useLight=" + useLight + ", cardinalLightingMode="
				+ cardinalLightingMode + ", ambientOcclusion=" + ambientOcclusion + "}";
	}

	/**
	 * Shaders, light, cutout and texture have no setters here, so only copyFrom can move them off
	 * their defaults.
	 */
	public static final class Builder {
		private MaterialShaders shaders = DEFAULT_SHADERS;
		private LightShader light = DEFAULT_LIGHT;
		private CutoutShader cutout = CutoutShaders.OFF;
		private FogShader fog = FogShaders.LINEAR;
		private ResourceLocation texture = TextureMap.field_110575_b;
		private Transparency transparency = Transparency.OPAQUE;
		private WriteMask writeMask = WriteMask.COLOR_DEPTH;
		private boolean useOverlay = true;
		private boolean useLight = true;
		private CardinalLightingMode cardinalLightingMode = CardinalLightingMode.ENTITY;
		private boolean ambientOcclusion = true;

		private Builder() {
		}

		/**
		 * Takes every property from {@code material}.
		 */
		public Builder copyFrom(Material material) {
			// Assigns without null checks, unlike the fog, transparency, writeMask and
			// cardinalLightingMode setters, so a null returned by the source material is carried
			// into build().
			shaders = material.shaders();
			light = material.light();
			cutout = material.cutout();
			fog = material.fog();
			texture = material.texture();
			transparency = material.transparency();
			writeMask = material.writeMask();
			useOverlay = material.useOverlay();
			useLight = material.useLight();
			cardinalLightingMode = material.cardinalLightingMode();
			ambientOcclusion = material.ambientOcclusion();
			return this;
		}

		public Builder fog(FogShader fog) {
			// Null is rejected at once, so a fog set here never reaches equals or hashCode as
			// null.
			this.fog = Objects.requireNonNull(fog);
			return this;
		}

		public Builder transparency(Transparency transparency) {
			this.transparency = Objects.requireNonNull(transparency);
			return this;
		}

		public Builder writeMask(WriteMask writeMask) {
			this.writeMask = Objects.requireNonNull(writeMask);
			return this;
		}

		public Builder useOverlay(boolean useOverlay) {
			this.useOverlay = useOverlay;
			return this;
		}

		public Builder useLight(boolean useLight) {
			this.useLight = useLight;
			return this;
		}

		public Builder cardinalLightingMode(CardinalLightingMode cardinalLightingMode) {
			this.cardinalLightingMode = Objects.requireNonNull(cardinalLightingMode);
			return this;
		}

		public Builder ambientOcclusion(boolean ambientOcclusion) {
			this.ambientOcclusion = ambientOcclusion;
			return this;
		}

		/**
		 * Every call makes a new material from the values at that moment, so one builder can build
		 * several variants one after another.
		 */
		public SimpleMaterial build() {
			return new SimpleMaterial(this);
		}
	}

	/**
	 * Record equality by both locations is what the shaders comparison in SimpleMaterial.equals
	 * relies on.
	 */
	private record Shaders(ResourceLocation vertexSource, ResourceLocation fragmentSource) implements MaterialShaders {
	}

	private record Light(ResourceLocation source) implements LightShader {
	}
}
