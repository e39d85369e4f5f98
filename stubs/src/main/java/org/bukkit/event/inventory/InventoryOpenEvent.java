// Stand-in for the Bukkit API (stubs/, no part of the plugin): only the members ChestProtect uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Bukkit derives inventory and player from the view; here the three are unrelated.
 */
public class InventoryOpenEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final HumanEntity player;
    private final InventoryView view;

    public InventoryOpenEvent(Inventory inventory, HumanEntity player, InventoryView view) {
        this.inventory = inventory;
        this.player = player;
        this.view = view;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryView getView() {
        return view;
    }
}
