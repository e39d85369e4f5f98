// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, ITEM_FRAME, PLAYER
}
