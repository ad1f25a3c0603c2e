package dev.engine_room.flywheel.backend.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The call-site pass over arbitrary classes: calls to the entity render test
 * ({@code RenderManager.shouldRender}) and to renderlib's bounding box update become calls to
 * {@code VisualizationHelper}, which closes them for objects drawn by their visual and otherwise
 * makes the original call. Code that other mods' mixins merge later is handled by
 * {@link MixinCompatibilityPlugin}.
 */
final class ArbCallSiteTransformer {
	static final String HELPER = "dev/engine_room/flywheel/lib/visualization/VisualizationHelper";
	private static final String RENDER_MANAGER = "net/minecraft/client/renderer/entity/RenderManager";
	private static final String SHOULD_RENDER_DESC = "(Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;DDD)Z";
	private static final String BOUNDING_BOX_CACHE = "meldexun/renderlib/api/IBoundingBoxCache";

	private ArbCallSiteTransformer() {
	}

	/**
	 * Null passes through, and a class with no matching call is returned as the same array.
	 */
	static byte[] transform(String name, String transformedName, byte[] bytes) {
		// The helper makes the original calls itself.
		if (bytes == null || transformedName.equals(HELPER.replace('/', '.')) || !mayCall(bytes)) {
			return bytes;
		}
		var node = new ClassNode();
		// Flags 0 keep frames and debug info, and the writer copies them back as they are.
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;
		for (MethodNode method : node.methods) {
			for (AbstractInsnNode insn : method.instructions) {
				// Instructions are only changed in place, never added or removed, so the iteration
				// is not disturbed.
				if (insn instanceof MethodInsnNode call) {
					changed |= redirect(method, call);
				}
			}
		}
		if (!changed) {
			return bytes;
		}
		// Frames need not be recomputed: each redirect keeps the operand stack as it was.
		var writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}

	private static boolean redirect(MethodNode method, MethodInsnNode call) {
		// Both names of the method are matched, and the descriptor must match exactly.
		if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(RENDER_MANAGER)
				&& (call.name.equals("shouldRender") || call.name.equals("func_178635_a"))
				&& call.desc.equals(SHOULD_RENDER_DESC)) {
			// The receiver becomes the first argument, so the helper descriptor is the original
			// with RenderManager prepended: (LRenderManager;LEntity;LICamera;DDD)Z.
			toHelper(call, "shouldRender", "(L" + RENDER_MANAGER + ";" + SHOULD_RENDER_DESC.substring(1));
			return true;
		}
		if (call.getOpcode() == Opcodes.INVOKEINTERFACE && call.owner.equals(BOUNDING_BOX_CACHE)
				&& call.name.equals("updateCachedBoundingBox") && call.desc.equals("(D)V")) {
			// As in MixinCompatibilityPlugin: a method taking a TileEntity updates tile entities.
			toHelper(call, method.desc.contains("Lnet/minecraft/tileentity/TileEntity;")
					? "updateCachedBoundingBoxTile" : "updateCachedBoundingBoxEntity", "(L" + BOUNDING_BOX_CACHE + ";D)V");
			return true;
		}
		return false;
	}

	/**
	 * Turns the call into a static helper call taking the former receiver first, so the operand
	 * stack stays valid.
	 */
	static void toHelper(MethodInsnNode call, String name, String desc) {
		call.setOpcode(Opcodes.INVOKESTATIC);
		call.owner = HELPER;
		call.name = name;
		call.desc = desc;
		// The helper is a class, so the interface flag left from an interface call must be
		// cleared.
		call.itf = false;
	}

	/**
	 * Cheap test on the constant pool's text: a class that names neither owner makes none of the
	 * calls, and is returned without being parsed.
	 */
	private static boolean mayCall(byte[] bytes) {
		// ISO-8859-1 maps every byte to one char, so an ASCII internal name in the constant pool
		// shows up as a substring. A false match only costs a full parse.
		var text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		return text.contains(RENDER_MANAGER) || text.contains(BOUNDING_BOX_CACHE);
	}
}
