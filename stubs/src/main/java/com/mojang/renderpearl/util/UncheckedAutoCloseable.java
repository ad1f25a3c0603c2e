// Stand-in for renderpearl's UncheckedAutoCloseable: an AutoCloseable whose close throws nothing checked.
package com.mojang.renderpearl.util;

public interface UncheckedAutoCloseable extends AutoCloseable {
	@Override
	void close();
}
