// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingPlaceEvent extends Event implements Cancellable {
    private final Hanging entity;
    private final Player player;

    public HangingPlaceEvent(Hanging entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public Hanging getEntity() {
        return entity;
    }

    public Player getPlayer() {
        return player;
    }
}
