// Stand-in for modern Minecraft's OptionInstance: one game option's value; setting a new value stores it, then tells the option's listener.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

public final class OptionInstance<T> {
	private final String key;
	private final Consumer<T> onValueUpdate;
	private T value;

	public OptionInstance(String key, T initialValue, Consumer<T> onValueUpdate) {
		this.key = key;
		this.value = initialValue;
		this.onValueUpdate = onValueUpdate;
	}

	public T get() {
		return value;
	}

	/** Stores the value; a changed value is then handed to the listener. */
	public void set(T value) {
		T old = this.value;
		// Unlike the game's, the value is checked against no range.
		this.value = Objects.requireNonNull(value, key);
		if (!value.equals(old)) {
			onValueUpdate.accept(value);
		}
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
