// Stand-in for ausm's on-disk shader pack: a folder or zip under <gameDir>/shaderpacks, read through java.nio.
package com.luna.ausm.impl.pipeline.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class FileShaderPack implements ShaderPack {
	private final String name;
	private final FileSystem zip;
	private final Path root;

	public FileShaderPack(String name) throws IOException {
		Path shaderpacks = Minecraft.func_71410_x().field_71412_D.toPath().resolve("shaderpacks").toAbsolutePath().normalize();
		Path location = shaderpacks.resolve(name).normalize();
		if (!location.startsWith(shaderpacks) || !Files.exists(location)) {
			throw new IOException("No shader pack " + name + " in " + shaderpacks);
		}
		this.name = name;
		if (Files.isDirectory(location)) {
			zip = null;
			root = location;
		} else {
			zip = FileSystems.newFileSystem(location);
			root = zip.getPath("/");
		}
	}

	private Path resolve(String path) {
		Path resolved = root.resolve(path).normalize();
		return resolved.startsWith(root) ? resolved : null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public InputStream getResourceAsStream(String path) throws IOException {
		Path file = resolve(path);
		return file == null || !Files.isRegularFile(file) ? null : Files.newInputStream(file);
	}

	@Override
	public boolean hasResource(String path) {
		Path file = resolve(path);
		return file != null && Files.exists(file);
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
		}
	}
}
