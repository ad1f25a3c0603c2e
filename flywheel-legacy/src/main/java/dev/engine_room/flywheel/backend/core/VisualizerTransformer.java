package dev.engine_room.flywheel.backend.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Makes the base classes of entities and tile entities implement {@code EntityExtension} and
 * {@code TileEntityExtension}: each added method hands {@code this} and its arguments to the
 * method of {@link Visualizers} named without the {@code flw$} prefix, which answers from the
 * visualizer registered for the object's class. Every other class is returned unchanged.
 */
final class VisualizerTransformer {
	private static final String VISUALIZERS = "dev/engine_room/flywheel/backend/core/Visualizers";
	private static final String CONTEXT = "Ldev/engine_room/flywheel/api/visualization/VisualizationContext;";

	private VisualizerTransformer() {
	}

	static byte[] transform(String transformedName, byte[] bytes) {
		return switch (transformedName) {
			case "net.minecraft.entity.Entity" -> extend(bytes, "dev/engine_room/flywheel/impl/extension/EntityExtension",
					"Lnet/minecraft/entity/Entity;", new String[][] {
							{"flw$visualizer", "()Ldev/engine_room/flywheel/api/visualization/EntityVisualizer;"},
							{"flw$canVisualize", "()Z"},
							{"flw$skipVanillaRender", "()Z"},
							{"flw$createVisual", "(" + CONTEXT + "F)Ldev/engine_room/flywheel/api/visual/EntityVisual;"}});
			case "net.minecraft.tileentity.TileEntity" -> extend(bytes, "dev/engine_room/flywheel/impl/extension/TileEntityExtension",
					"Lnet/minecraft/tileentity/TileEntity;", new String[][] {
							{"flw$canVisualize", "()Z"},
							{"flw$skipVanillaRender", "()Z"},
							{"flw$createVisual", "(" + CONTEXT + "F)Ldev/engine_room/flywheel/impl/extension/TileEntityExtension$Visual;"}});
			default -> bytes;
		};
	}

	/**
	 * Adds the interface and, for each {name, descriptor}, a public method that calls the static
	 * {@code Visualizers} method of that name less its {@code flw$} prefix, with {@code this} as first
	 * argument.
	 */
	private static byte[] extend(byte[] bytes, String extension, String self, String[][] methods) {
		var node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		// A class that already implements the extension is returned as is, so a second run adds no
		// duplicate methods.
		if (node.interfaces.contains(extension)) {
			return bytes;
		}
		node.interfaces.add(extension);
		for (String[] signature : methods) {
			String name = signature[0];
			String desc = signature[1];
			var method = new MethodNode(Opcodes.ACC_PUBLIC, name, desc, null, null);
			// Slot 0 holds this, and the arguments follow from slot 1.
			method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
			int slot = 1;
			for (Type argument : Type.getArgumentTypes(desc)) {
				method.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
				// Long and double take two slots. For (LVisualizationContext;F) the arguments use
				// slots 1 and 2, and slot ends at 3.
				slot += argument.getSize();
			}
			// The target descriptor is the method's with the owner type prepended: ()Z on Entity
			// becomes (Lnet/minecraft/entity/Entity;)Z.
			method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, VISUALIZERS, name.substring("flw$".length()), "(" + self + desc.substring(1), false));
			// getOpcode picks the return instruction for the type, IRETURN for Z and ARETURN for
			// an object.
			method.instructions.add(new InsnNode(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN)));
			// Every argument, and this, is on the stack at once before the call.
			method.maxStack = slot;
			// The locals are exactly this and the arguments, the same count as the stack needs.
			method.maxLocals = slot;
			node.methods.add(method);
		}
		// ClassWriter(0) computes no frames. The added methods have no branches, so they need
		// none.
		var writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}
}
