/*
 * Redirects the fifth scanShaderFile call inside AUSM's option scan. That file is still scanned as
 * before, and then the guest's options are scanned into the same slider, property-option, option
 * and scanned-shader collections that the scan is filling.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.impl.pipeline.pack.ShaderOptionScanner;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmShaderPack;

import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Folds the guest's option declarations into the options AUSM scans for the pack menu.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.pack.ShaderOptionScanner", remap = false)
public abstract class ShaderOptionScannerMixin {
    /**
     * Runs the original fifth file scan, then scans the guest's options into the same collections.
     */
    @Redirect(
            method = "scan",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/luna/ausm/impl/pipeline/pack/ShaderOptionScanner;scanShaderFile" +
                            "(Lcom/luna/ausm/impl/pipeline/pack/ShaderPack;Ljava/lang/String;" +
                            "Ljava/util/Set;Ljava/util/Set;Ljava/util/Map;Ljava/util/Set;)V",
                    ordinal = 4
            ),
            require = 1
    )
    private static void flw$guestOptions(
            ShaderPack pack, String path, Set<String> sliders, Set<String> propertyOptions,
            Map<String, ShaderOption> options, Set<String> scannedShaders
    ) {
        // A redirect replaces the call, so the original scan must be made here or that file's
        // options would be lost.
        ShaderOptionScanner.scanShaderFile(pack, path, sliders, propertyOptions, options, scannedShaders);
        // Guest options are added after that file's entries and before any later scans, and they
        // share the scanned-shader set with those scans.
        AusmShaderPack.scanGuestOptions(pack, sliders, propertyOptions, options, scannedShaders);
    }
}
