/*
 * Adds two int values to each GlTexture, a last base and a last max. Each is read and written
 * through the GlTextureLevelState getters and setters.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.engine_room.flywheel.backend.gl.GlTextureLevelState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(GlTexture.class)
abstract class GlTextureMixin implements GlTextureLevelState {
    @Unique
    private int flywheel$base = 0;
    /**
     * Starts at Integer.MIN_VALUE rather than 0, so it differs from the base's starting value
     * until a setter stores one.
     */
    @Unique
    private int flywheel$max = Integer.MIN_VALUE;

    @Override
    public int flywheel$lastBase() {
        return this.flywheel$base;
    }

    @Override
    public void flywheel$lastBase(int value) {
        this.flywheel$base = value;
    }

    @Override
    public int flywheel$lastMax() {
        return this.flywheel$max;
    }

    @Override
    public void flywheel$lastMax(int value) {
        this.flywheel$max = value;
    }
}
