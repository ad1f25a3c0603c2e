// Stand-in for modern Minecraft's Resource: one file of a resource pack, read on request.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Resource {
	private final URL location;

	public Resource(URL location) {
		this.location = location;
	}

	public InputStream open() throws IOException {
		return location.openStream();
	}

	public String readAllAsString() throws IOException {
		try (var stream = open()) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
