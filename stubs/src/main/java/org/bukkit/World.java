// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit;

public interface World {
    String getName();
}
