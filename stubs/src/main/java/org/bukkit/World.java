// Stand-in for the Bukkit API's World.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World {
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
}
