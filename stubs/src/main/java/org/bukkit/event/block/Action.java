// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
