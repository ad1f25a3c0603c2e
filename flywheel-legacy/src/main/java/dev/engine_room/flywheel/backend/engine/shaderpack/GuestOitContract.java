/*
 * Captures how one translucent guest render pass should feed order-independent transparency: which
 * draw buffers take part, how many coefficient layers each coefficient set gets, the per-slot GL
 * blend state, and whether each output accumulates into a coefficient set or keeps a frontmost
 * value. capture reads the pack properties and the current GL state, rejects setups it cannot
 * handle, and builds an instance. The accessors then answer lookups either by slot or by
 * draw-buffer number. Slot order is the order of drawBuffers, and outputs, blending and the
 * four-wide blendFactors blocks all use that same slot index.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;

final class GuestOitContract {
    /**
     * Coefficient value for an output that keeps a single frontmost value instead of accumulating
     * into a coefficient set; the range check in capture accepts it alongside 0 up to ranks.length
     * - 1.
     */
    static final int FRONTMOST = -1;
    private final int[] drawBuffers;
    private final int[] ranks;
    private final Accumulate[] outputs;
    private final boolean[] blending;
    /**
     * Four factors per slot in the order source RGB, destination RGB, source alpha, destination
     * alpha, so slot 2's destination alpha sits at index 11.
     */
    private final int[] blendFactors;

    private GuestOitContract(int[] drawBuffers, int[] ranks, Accumulate[] outputs, boolean[] blending, int[] blendFactors) {
        this.drawBuffers = drawBuffers;
        this.ranks = ranks;
        this.outputs = outputs;
        this.blending = blending;
        this.blendFactors = blendFactors;
    }

    /**
     * Throws UnsupportedOperationException for any setup this path cannot reproduce and
     * IllegalStateException for malformed rank or coefficient declarations, so a returned contract
     * has passed every check below.
     */
    static GuestOitContract capture(GuestRenderPass pass) throws IOException {
        // The driver limit is capped at 8 even when GL reports more, and it bounds both the raw
        // output count and the final coefficient attachment total.
        int maximum = Math.min(8, org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_MAX_DRAW_BUFFERS));
        int[] nativeBuffers = pass.host.drawBuffers(pass.role());
        ContractProgramSet.Source authoredSource = pass.host.contracts().translucent(pass.shadow);
        // The set removes repeated buffers while keeping first-seen order, so the buffers [0, 3,
        // 0] become slots 0 and 1 holding buffers 0 and 3.
        LinkedHashSet<Integer> union = new LinkedHashSet<>();
        if (authoredSource != null) {
            for (int buffer : authoredSource.drawBuffers) union.add(buffer);
        } else {
            for (int buffer : nativeBuffers) union.add(buffer);
        }
        int[] buffers = union.stream().mapToInt(Integer::intValue).toArray();
        int count = buffers.length;
        if (count == 0) throw new UnsupportedOperationException("OIT world program has no color outputs");
        if (count > maximum) throw new UnsupportedOperationException("OIT outputs exceed draw-buffer limit");
        // The per-slot GL queries below index blend and draw-buffer state by slot number, so they
        // run after the targets have been handed to the pass.
        pass.targets(buffers);
        try (GuestShaderPack pack = pass.host.openPack()) {
            Properties properties = pass.host.contracts().properties.values;
            String group = pass.shadow ? "oit.shadow" : "oit.gbuffers";
            // A group-specific key overrides the generic oit key.
            String explicit = properties.getProperty(group, properties.getProperty("oit"));
            // The value false disables either group, while the shadow group stays off unless the
            // value is exactly true in any case, so a missing key only disables shadow.
            if ("false".equalsIgnoreCase(explicit) || (pass.shadow && !Boolean.parseBoolean(explicit))) {
                throw new UnsupportedOperationException("Pack disables " + group);
            }
            // Authored mode needs both a contract program and an explicit true; otherwise outputs
            // are classified by the checks further down.
            boolean authored = authoredSource != null && Boolean.parseBoolean(explicit);
            GuestPackPatches.Forward checkedForward = !authored && !pass.shadow ? GuestPackPatches.forwardOit(pack) : null;
            boolean certified = authored || checkedForward != null;
            // Authored ranks come from a comma list, so " 3, 2 " gives [3, 2] with blanks skipped;
            // an empty list yields no ranks, leaving only frontmost declarations in range.
            int[] ranks = authored ? Arrays.stream(properties.getProperty(group + ".coefficientRanks", "").split(","))
                    .filter(rank -> !rank.isBlank()).mapToInt(rank -> Integer.parseInt(rank.trim())).toArray() : new int[count];
            // Provisional ranks sized by output count, only used to bound coefficient numbers in
            // the loop; three outputs give rank 2 each. They are replaced after the loop.
            if (!authored) Arrays.fill(ranks, count <= 2 ? 3 : count <= 4 ? 2 : 1);
            for (int rank : ranks) if (rank < 1 || rank > 3) throw new IllegalStateException("OIT coefficient rank must be 1..3");
            Accumulate[] outputs = new Accumulate[count];
            boolean[] blending = new boolean[count];
            int[] factors = new int[count * 4];
            int coefficientCount = 0;
            for (int slot = 0; slot < count; slot++) {
                int buffer = buffers[slot];
                // Authored programs get the contract's blend state applied to the slot first, so
                // the readback below records that state rather than whatever was bound before.
                if (authoredSource != null) pass.host.contracts().properties.blend(authoredSource.program, buffer,
                        pass.shadow ? ContractProperties.Blend.OFF
                        : ContractProperties.Blend.material(dev.engine_room.flywheel.api.material.Transparency.TRANSLUCENT))
                        .apply(slot);
                blending[slot] = org.lwjgl.opengl.GL30.glIsEnabledi(org.lwjgl.opengl.GL11.GL_BLEND, slot);
                factors[slot * 4] = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB, slot);
                factors[slot * 4 + 1] = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB, slot);
                factors[slot * 4 + 2] = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA, slot);
                factors[slot * 4 + 3] = org.lwjgl.opengl.GL30.glGetIntegeri(org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA, slot);
                // For example oit.gbuffers.colortex2 or oit.shadow.shadowcolor1.
                String key = group + (pass.shadow ? ".shadowcolor" : ".colortex") + buffer;
                String declaration = properties.getProperty(key);
                // A key that only declares a format is treated as a frontmost output.
                if (declaration == null && properties.containsKey(key + ".format")) declaration = "frontmost";
                if (authored && declaration == null) {
                    throw new UnsupportedOperationException("Undeclared OIT output colortex" + buffer);
                }
                // A recognized pack's frontmost buffer is taken as frontmost only when its slot is
                // not blending.
                boolean frontmost = checkedForward != null
                        && checkedForward.frontmost().contains(buffer)
                        && !blending[slot];
                int coefficient;
                if (authored) {
                    coefficient = "frontmost".equals(declaration) ? FRONTMOST : Integer.parseInt(declaration);
                } else if (frontmost) {
                    coefficient = FRONTMOST;
                } else {
                    // Outside authored mode coefficient sets are numbered in slot order, so
                    // outputs [accumulate, frontmost, accumulate] get 0, -1, 1.
                    coefficient = coefficientCount++;
                }
                if (coefficient < FRONTMOST || coefficient >= ranks.length) {
                    throw new IllegalStateException("OIT coefficient set out of range");
                }
                int attachment = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_DRAW_BUFFER0 + slot);
                int component = org.lwjgl.opengl.GL30.glGetFramebufferAttachmentParameteri(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER,
                        attachment, org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_COMPONENT_TYPE);
                int texture = org.lwjgl.opengl.GL30.glGetFramebufferAttachmentParameteri(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER,
                        attachment, org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                // The attachment's own internal format becomes the default storage for frontmost
                // outputs.
                int nativeFormat = org.lwjgl.opengl.GL45.glGetTextureLevelParameteri(texture, 0,
                        org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT);
                boolean normalized = component == org.lwjgl.opengl.GL30.GL_UNSIGNED_NORMALIZED;
                // Outputs outside authored mode that accumulate must already behave as source-over
                // blends, since accumulation replaces that blending.
                if (coefficient != FRONTMOST && !authored) {
                    int source = factors[slot * 4];
                    if (!blending[slot] || factors[slot * 4 + 1] != org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
                            || source != org.lwjgl.opengl.GL11.GL_SRC_ALPHA && source != org.lwjgl.opengl.GL11.GL_ONE) {
                        throw new UnsupportedOperationException("colortex" + buffer + " is not a source-over signal");
                    }
                    // Floating-point outputs are only accepted when the pack was authored or
                    // recognized by fingerprint.
                    if (!certified && !normalized) {
                        throw new UnsupportedOperationException("Floating-point opacity contract is unchecked");
                    }
                    int alpha = org.lwjgl.opengl.GL30.glGetFramebufferAttachmentParameteri(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER,
                            attachment, org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_ALPHA_SIZE);
                    // Alpha factors are only checked when the attachment actually stores alpha.
                    if (!authored && alpha > 0 && !sourceOverAlpha(factors[slot * 4 + 2], factors[slot * 4 + 3])) {
                        throw new UnsupportedOperationException("colortex" + buffer + " alpha is not source-over");
                    }
                    if (!authored && component == org.lwjgl.opengl.GL31.GL_SIGNED_NORMALIZED) {
                        throw new UnsupportedOperationException("Signed normalized native opacity is unsupported");
                    }
                }
                // Default storage is RGBA8 when authored, the native format for frontmost outputs,
                // and RGBA32F for coefficient accumulation.
                int defaultFormat = authored ? org.lwjgl.opengl.GL11.GL_RGBA8
                        : coefficient == FRONTMOST ? nativeFormat : org.lwjgl.opengl.GL30.GL_RGBA32F;
                String formatName = properties.getProperty(key + ".format");
                GuestColorFormat requestedFormat = formatName == null ? null : format(formatName);
                if (coefficient != FRONTMOST && requestedFormat != null
                        && requestedFormat.pixelFormat() != org.lwjgl.opengl.GL11.GL_RGBA) {
                    throw new UnsupportedOperationException(
                            "OIT coefficient accumulation needs RGBA storage: " + formatName);
                }
                int format = requestedFormat == null ? defaultFormat : requestedFormat.internalFormat();
                // Integer attachments are rejected for every slot, frontmost ones included.
                if (component == org.lwjgl.opengl.GL11.GL_INT || component == org.lwjgl.opengl.GL11.GL_UNSIGNED_INT) {
                    throw new UnsupportedOperationException("Integer OIT output is unsupported: colortex" + buffer);
                }
                // A source RGB factor of ONE means colors arrive premultiplied; normalized inputs
                // are marked for clamping.
                boolean premultiplied = !authored && factors[slot * 4] == org.lwjgl.opengl.GL11.GL_ONE;
                boolean clampInput = !authored && normalized;
                outputs[slot] = new Accumulate(coefficient, format, premultiplied, clampInput);
            }
            // Final ranks count only coefficient sets, so three outputs with one frontmost give
            // two sets of rank 3.
            if (!authored) {
                ranks = new int[coefficientCount];
                Arrays.fill(ranks, coefficientCount <= 2 ? 3 : coefficientCount <= 4 ? 2 : 1);
            }
            int attachments = 0;
            // Each rank expands into GuestOitTargets.layers attachments, and that sum must fit the
            // same limit as the draw buffers.
            for (int rank : ranks) attachments += GuestOitTargets.layers(rank);
            if (attachments > maximum) throw new UnsupportedOperationException("OIT coefficient outputs exceed GL draw-buffer limit");
            return new GuestOitContract(buffers, ranks, outputs, blending, factors);
        }
    }

    private static GuestColorFormat format(String name) {
        return GuestColorFormat.valueOf(name.strip().toUpperCase(Locale.ROOT));
    }

    /**
     * Accepts source-over alpha with factors (ONE, ONE_MINUS_SRC_ALPHA), under-style
     * (ONE_MINUS_DST_ALPHA, ONE), or alpha left untouched with (ZERO, ONE).
     */
    private static boolean sourceOverAlpha(int source, int destination) {
        return source == org.lwjgl.opengl.GL11.GL_ONE && destination == org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
                || source == org.lwjgl.opengl.GL11.GL_ONE_MINUS_DST_ALPHA && destination == org.lwjgl.opengl.GL11.GL_ONE
                || source == org.lwjgl.opengl.GL11.GL_ZERO && destination == org.lwjgl.opengl.GL11.GL_ONE;
    }

    int[] drawBuffers() {
        return drawBuffers;
    }

    int[] ranks() {
        return ranks;
    }

    int[] formats() {
        return Arrays.stream(outputs).mapToInt(Accumulate::format).toArray();
    }

    /**
     * Linear scan returning the first slot holding the buffer, throwing when the buffer is not one
     * of this contract's outputs.
     */
    int slot(int buffer) {
        for (int slot = 0; slot < drawBuffers.length; slot++) {
            if (drawBuffers[slot] == buffer) {
                return slot;
            }
        }
        throw new IllegalStateException("OIT target is undeclared: colortex" + buffer);
    }

    boolean blending(int slot) {
        return blending[slot];
    }

    int blend(int slot, int component) {
        return blendFactors[slot * 4 + component];
    }

    /**
     * Same scan as slot, but returns that slot's accumulation settings.
     */
    Accumulate accumulate(int drawBuffer) {
        for (int slot = 0; slot < drawBuffers.length; slot++) {
            if (drawBuffers[slot] == drawBuffer) {
                return outputs[slot];
            }
        }
        throw new IllegalStateException("Unknown OIT draw buffer " + drawBuffer);
    }

    /**
     * coefficient is a set index or FRONTMOST, format is the GL internal format to allocate, and
     * the flags describe how incoming color must be treated before accumulation.
     */
    record Accumulate(int coefficient, int format, boolean premultiplied, boolean clampInput) {
    }
}
