// Stand-in server (stubs/, no part of the plugin): an entity of its one world, and the two kinds
// that players place there.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;

class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    Location location;

    StandInEntity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** Dead once it has left the world. */
    @Override
    public boolean isDead() {
        return !((StandInWorld) getWorld()).entities.containsValue(this);
    }

    static class Stand extends StandInEntity implements ArmorStand {
        Stand(Location location) {
            super(UUID.randomUUID(), EntityType.ARMOR_STAND, location);
        }
    }

    static class Frame extends StandInEntity implements ItemFrame {
        Frame(Location location) {
            super(UUID.randomUUID(), EntityType.ITEM_FRAME, location);
        }
    }
}
