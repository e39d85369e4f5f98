// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getName();

    boolean hasPermission(String name);

    Block getTargetBlockExact(int maxDistance);

    List<Entity> getNearbyEntities(double x, double y, double z);

    Location getEyeLocation();

    boolean hasLineOfSight(Entity other);
}
