// Stand-in for renderpearl's ShaderSource: where a pipeline's shader sources and their #include files come from; includes are handed to shaderc.
package com.mojang.renderpearl.api.pipeline;

import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResult;

public interface ShaderSource extends AutoCloseable {
	String getShader(Identifier id, ShaderType type);

	/** The include file, or null when this source has none of that name. */
	CachedIncludeSource getInclude(Identifier id);

	@Override
	void close();

	/**
	 * One include file as a shaderc include result, held until closed: its name and text, or for an
	 * error an empty name and the message (shaderc's convention).
	 */
	final class CachedIncludeSource implements AutoCloseable {
		private final ByteBuffer name;
		private final ByteBuffer content;
		private final ShadercIncludeResult result;

		private CachedIncludeSource(String name, String content) {
			this.name = MemoryUtil.memUTF8(name, false);
			this.content = MemoryUtil.memUTF8(content, false);
			result = ShadercIncludeResult.calloc().source_name(this.name).content(this.content);
		}

		public static CachedIncludeSource create(Identifier id, String source) {
			return new CachedIncludeSource(id.toString(), source);
		}

		public static CachedIncludeSource createError(String message) {
			return new CachedIncludeSource("", message);
		}

		/** The address of the shaderc_include_result, valid until close. */
		public long includeResultPtr() {
			return result.address();
		}

		@Override
		public void close() {
			result.free();
			MemoryUtil.memFree(name);
			MemoryUtil.memFree(content);
		}
	}
}
