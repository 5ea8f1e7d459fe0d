// Stand-in for the Bukkit API's Chunk.
package org.bukkit;

public interface Chunk {
    boolean unload(boolean save);
}
