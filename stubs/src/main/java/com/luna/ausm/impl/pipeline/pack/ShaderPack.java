// Stand-in for ausm's shader pack: the files of one pack, addressed by their path inside it ("shaders/final.fsh").
package com.luna.ausm.impl.pipeline.pack;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public interface ShaderPack extends Closeable {
	String getName();

	/** The file's contents, or null when the pack has no such file. */
	InputStream getResourceAsStream(String path) throws IOException;

	boolean hasResource(String path);

	/** Opens {@code <gameDir>/shaderpacks/<name>}, a folder or a zip. */
	static ShaderPack open(String name) throws IOException {
		return new FileShaderPack(name);
	}

	/** Reads a file as UTF-8 text without a BOM and with LF line ends, or null when it is missing. */
	static String readString(ShaderPack pack, String path) throws IOException {
		try (InputStream stream = pack.getResourceAsStream(path)) {
			if (stream == null) {
				return null;
			}
			String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			if (text.startsWith("\ufeff")) {
				text = text.substring(1);
			}
			return text.replace("\r\n", "\n");
		}
	}
}
