// Stand-in server (stubs/, no part of the plugin): a joined player, with feet, eyes and a view
// direction in the stand-in world.
package standin;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

class StandInPlayer extends StandInEntity implements Player {
    /**
     * A fixed standing height; in Bukkit the eye height drops while the player sneaks.
     */
    private static final double EYE_HEIGHT = 1.62;
    private final StandInServer server;
    private final String name;
    private float yaw;
    private float pitch;
    boolean op;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(StandInServer.offlineId(name), EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
    }

    private StandInWorld world() {
        return (StandInWorld) location.getWorld();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.tell(name, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public Location getEyeLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY() + EYE_HEIGHT, location.getZ(), yaw, pitch);
    }

    /** Turns the eyes toward the point. */
    void lookAt(double x, double y, double z) {
        Location eye = getEyeLocation();
        double dx = x - eye.getX();
        double dy = y - eye.getY();
        double dz = z - eye.getZ();
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz)));
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        return world().firstBlockOnRay(eye, eye.getDirection(), maxDistance);
    }

    @Override
    public boolean hasLineOfSight(Entity other) {
        Location eye = getEyeLocation();
        Vector toOther = other.getLocation().toVector().subtract(eye.toVector()).normalize();
        return world().firstBlockOnRay(eye, toOther, eye.distance(other.getLocation())) == null;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Unlike Bukkit, which leaves out the player itself, this keeps every listed entity in the
        // box, the player too if its world lists it.
        return world().entities.values().stream()
                .filter(e -> Math.abs(e.location.getX() - location.getX()) <= x
                        && Math.abs(e.location.getY() - location.getY()) <= y
                        && Math.abs(e.location.getZ() - location.getZ()) <= z)
                .collect(Collectors.toList());
    }
}
