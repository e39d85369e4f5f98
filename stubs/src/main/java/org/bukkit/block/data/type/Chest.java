// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Chest extends BlockData {
    Type getType();

    enum Type {
        SINGLE, LEFT, RIGHT
    }
}
