// Stand-in for Iris's ColorAttachmentPlan: the colour attachments a set of programs draws to together (colortex index and which of its two textures), and where each program's fragment outputs go among them.
package net.irisshaders.iris.targets;

import java.util.*;

import net.irisshaders.iris.gl.blending.BlendMode;

public final class ColorAttachmentPlan {
	private final List<Target> targets;
	private final Map<String, Output> programs = new LinkedHashMap<>();

	private ColorAttachmentPlan(Map<String, Program> programs) {
		var targets = new ArrayList<Target>();
		programs.forEach((name, program) -> {
			int[] locations = new int[program.drawBuffers().length];
			for (int i = 0; i < locations.length; i++) {
				int index = program.drawBuffers()[i];
				var target = new Target(index, program.alt().contains(index));
				if (!targets.contains(target)) {
					targets.add(target);
				}
				locations[i] = targets.indexOf(target);
			}
			this.programs.put(name, new Output(locations));
		});
		this.targets = List.copyOf(targets);
	}

	/** The attachments, in order. */
	public List<Target> targets() {
		return targets;
	}

	public Set<String> programNames() {
		return programs.keySet();
	}

	public Output program(String name) {
		return programs.get(name);
	}

	/** An attachment: colortex index, and whether the alt texture (rather than the main one) is drawn to. */
	public record Target(int index, boolean alt) {
	}

	/** Where a program's fragment outputs go: its i-th draw buffer to attachment location(i). */
	public final class Output {
		private final int[] locations;

		private Output(int[] locations) {
			this.locations = locations;
		}

		public int location(int drawBuffer) {
			return drawBuffer < locations.length ? locations[drawBuffer] : drawBuffer;
		}

		/** The blend of each of the program's draw buffers moved to its attachment (others null). */
		public List<BlendMode> remapBlends(List<BlendMode> blends) {
			var remapped = new ArrayList<BlendMode>(Collections.nCopies(targets.size(), null));
			for (int i = 0; i < locations.length && i < blends.size(); i++) {
				remapped.set(locations[i], blends.get(i));
			}
			return remapped;
		}
	}

	private record Program(int[] drawBuffers, Set<Integer> alt) {
	}

	public static final class Builder {
		private final Map<String, Program> programs = new LinkedHashMap<>();

		/** A program drawing to the colortex indices, to the alt texture of those in alt. */
		public Builder program(String name, int[] drawBuffers, Set<Integer> alt) {
			programs.put(name, new Program(drawBuffers.clone(), Set.copyOf(alt)));
			return this;
		}

		/** One plan of every program; fails past the attachment limit. */
		public ColorAttachmentPlan build(int maxAttachments) {
			var plan = new ColorAttachmentPlan(programs);
			if (plan.targets().size() > maxAttachments) {
				throw new IllegalStateException("Programs " + programs.keySet() + " draw to " + plan.targets().size() + " targets, more than " + maxAttachments);
			}
			return plan;
		}

		/** Plans of the programs in order, each as large as the attachment limit allows. */
		public List<ColorAttachmentPlan> buildGroups(int maxAttachments) {
			var groups = new ArrayList<ColorAttachmentPlan>();
			var group = new LinkedHashMap<String, Program>();
			for (var entry : programs.entrySet()) {
				group.put(entry.getKey(), entry.getValue());
				if (group.size() > 1 && new ColorAttachmentPlan(group).targets().size() > maxAttachments) {
					group.remove(entry.getKey());
					groups.add(new ColorAttachmentPlan(group));
					group = new LinkedHashMap<>(Map.of(entry.getKey(), entry.getValue()));
				}
			}
			if (!group.isEmpty()) {
				groups.add(new ColorAttachmentPlan(group));
			}
			return groups;
		}
	}
}
