// Stand-in for Mixin's launchwrapper global property service (the Blackboard over Launch.blackboard): Mixin's global properties, kept in the launch blackboard.
package net.minecraft.launchwrapper.mixin;

import net.minecraft.launchwrapper.Launch;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class LaunchGlobalPropertyService implements IGlobalPropertyService {
	private record Key(String name) implements IPropertyKey {
	}

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) Launch.blackboard.get(((Key) key).name());
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		Launch.blackboard.put(((Key) key).name(), value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		Object value = Launch.blackboard.get(((Key) key).name());
		return value != null ? (T) value : defaultValue;
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = Launch.blackboard.get(((Key) key).name());
		return value != null ? value.toString() : defaultValue;
	}
}
