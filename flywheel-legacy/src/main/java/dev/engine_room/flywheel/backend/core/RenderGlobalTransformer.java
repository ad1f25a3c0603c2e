package dev.engine_room.flywheel.backend.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * RenderGlobal's own pass: in each method, the first Forge pass gate
 * ({@code Entity.shouldRenderInPass(int)}, the one of the entity loop) becomes
 * {@code VisualizationHelper.shouldRenderInPass}, so entities drawn by their visual are left out
 * of the vanilla entity pass. Later gates (outlines, multipass) are kept, as
 * {@link MixinCompatibilityPlugin} keeps them in the same code merged by other mods.
 */
final class RenderGlobalTransformer {
	private RenderGlobalTransformer() {
	}

	/**
	 * Bytes must not be null, as there is no null check before ClassReader parses them.
	 */
	static byte[] transform(String name, String transformedName, byte[] bytes) {
		var node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;
		for (MethodNode method : node.methods) {
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL
						&& call.owner.equals("net/minecraft/entity/Entity") && call.name.equals("shouldRenderInPass")
						&& call.desc.equals("(I)Z")) {
					ArbCallSiteTransformer.toHelper(call, "shouldRenderInPass", "(Lnet/minecraft/entity/Entity;I)Z");
					changed = true;
					// Leaves only the inner loop, so the next method is still scanned and each
					// method has at most its first gate redirected.
					break;
				}
			}
		}
		if (!changed) {
			return bytes;
		}
		// Frames need no recomputing: the static call consumes the same stack values as the
		// virtual call it replaces.
		var writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}
}
