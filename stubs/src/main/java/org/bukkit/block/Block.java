// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    BlockData getBlockData();
}
