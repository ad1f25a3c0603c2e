/*
 * Mixin config plugin that, after either of two named mixins is applied, rewrites calls inside
 * methods that other mods' mixins merged into the same target. For each merged method it reads
 * which mixin contributed it. Depending on that mixin, it turns matching virtual or interface
 * calls into static calls on the visualization helper, whose descriptors take the original
 * receiver as an extra first argument. The other hooks apply every mixin, add none and give no
 * refmap.
 */
package dev.engine_room.flywheel.backend.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;

public final class MixinCompatibilityPlugin implements IMixinConfigPlugin {
	private static final String HELPER = "dev/engine_room/flywheel/lib/visualization/VisualizationHelper";

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		// Any other mixin class returns early, so the scan runs only after these two.
		boolean renderGlobalMixin = mixinClassName.equals("dev.engine_room.flywheel.backend.mixin.MixinRenderGlobal");
		boolean entityRendererMixin = mixinClassName.equals("dev.engine_room.flywheel.backend.mixin.MixinEntityRenderer");
		if (!renderGlobalMixin && !entityRendererMixin) {
			return;
		}
		// Only the first pass check merged from each mixin is redirected.
		Set<String> redirectedPassGates = new HashSet<>();
		for (MethodNode method : targetClass.methods) {
			// Only methods carrying the merged annotation are examined, and its mixin value picks
			// the rewrite rule below.
			AnnotationNode mergedAnnotation = Annotations.getVisible(method, MixinMerged.class);
			if (mergedAnnotation == null) {
				continue;
			}
			String mixin = Annotations.getValue(mergedAnnotation, "mixin");
			Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
			while (iterator.hasNext()) {
				AbstractInsnNode insn = iterator.next();
				if (!(insn instanceof MethodInsnNode call)) {
					continue;
				}
				switch (mixin) {
					case "me.jellysquid.mods.sodium.mixin.features.chunk_rendering.MixinRenderGlobal",
							"me.jellysquid.mods.sodium.mixin.features.chunk_rendering.MixinWorldRenderer",
							"org.embeddedt.vintagefix.mixin.bugfix.entity_disappearing.MixinRenderGlobal" -> {
						// Set.add returns false once this mixin already had a call redirected, so
						// a second matching shouldRenderInPass call in that mixin's merged methods
						// keeps its original dispatch.
						if (call.getOpcode() == Opcodes.INVOKEVIRTUAL
								&& call.owner.equals("net/minecraft/entity/Entity")
								&& call.name.equals("shouldRenderInPass")
								&& call.desc.equals("(I)Z")
								&& redirectedPassGates.add(mixin)) {
							redirect(call, "shouldRenderInPass", "(Lnet/minecraft/entity/Entity;I)Z");
						}
					}
					case "meldexun.renderlib.mixin.caching.boundingbox.MixinEntityRenderer" -> {
						if (call.getOpcode() == Opcodes.INVOKEINTERFACE
								&& call.owner.equals("meldexun/renderlib/api/IBoundingBoxCache")
								&& call.name.equals("updateCachedBoundingBox")
								&& call.desc.equals("(D)V")) {
							// The enclosing merged method's descriptor picks the helper: a
							// TileEntity parameter anywhere in it selects the tile variant,
							// otherwise the entity variant is used.
							String helperMethod = method.desc.contains("Lnet/minecraft/tileentity/TileEntity;")
									? "updateCachedBoundingBoxTile"
									: "updateCachedBoundingBoxEntity";
							redirect(call, helperMethod, "(Lmeldexun/renderlib/api/IBoundingBoxCache;D)V");
						}
					}
					case "org.taumc.celeritas.mixin.core.terrain.RenderGlobalMixin" -> {
						// Either of the two method names is accepted, as long as the owner and
						// descriptor match.
						if (call.getOpcode() == Opcodes.INVOKEVIRTUAL
								&& call.owner.equals("net/minecraft/client/renderer/entity/RenderManager")
								&& (call.name.equals("shouldRender") || call.name.equals("func_178635_a"))
								&& call.desc.equals("(Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;DDD)Z")) {
							redirect(call, "shouldRender",
									"(Lnet/minecraft/client/renderer/entity/RenderManager;Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;DDD)Z");
						}
					}
					default -> {
					}
				}
			}
		}
	}

	/**
	 * Rewrites the instruction in place into a static call. The new descriptor lists the old
	 * receiver type first, so the operand stack already fits. itf is cleared because the static
	 * target is called as a class method.
	 */
	private static void redirect(MethodInsnNode call, String name, String desc) {
		call.setOpcode(Opcodes.INVOKESTATIC);
		call.owner = HELPER;
		call.name = name;
		call.desc = desc;
		call.itf = false;
	}
}
