// Stand-in server (stubs/, no part of the plugin): its one world, "world", of blocks by
// coordinates (air where nothing is placed), joined chests, and the entities placed in it.
package standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Beacon;
import org.bukkit.block.BlastFurnace;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Dispenser;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Dropper;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Smoker;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.util.Vector;

class StandInWorld implements World {
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    /** Each half of a joined chest, mapped to its other half. */
    private final Map<List<Integer>, List<Integer>> partners = new HashMap<>();
    /** The halves of joined chests that were there first. */
    private final Set<List<Integer>> leftHalves = new HashSet<>();
    /** Entities by the number the console knows them by. */
    final Map<Integer, StandInEntity> entities = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "world";
    }

    Block blockAt(int x, int y, int z) {
        return new StandInBlock(List.of(x, y, z));
    }

    private Material typeAt(List<Integer> at) {
        return blocks.getOrDefault(at, Material.AIR);
    }

    /**
     * Sets the block. A chest placed beside a single chest of the same type joins it as the
     * right half; a joined chest that is replaced leaves its other half single.
     */
    void setBlock(Block block, Material type) {
        List<Integer> at = ((StandInBlock) block).at;
        List<Integer> other = partners.remove(at);
        if (other != null) {
            partners.remove(other);
            leftHalves.remove(other);
        }
        leftHalves.remove(at);
        if (type == Material.AIR) {
            blocks.remove(at);
            return;
        }
        blocks.put(at, type);
        if (stateKind(type) != Chest.class) {
            return;
        }
        for (int[] side : SIDES) {
            List<Integer> beside = List.of(at.get(0) + side[0], at.get(1), at.get(2) + side[1]);
            if (typeAt(beside) == type && !partners.containsKey(beside)) {
                partners.put(beside, at);
                partners.put(at, beside);
                leftHalves.add(beside);
                return;
            }
        }
    }

    /** The inventory holder behind a block: its block state, a DoubleChest when joined, or null. */
    InventoryHolder holderAt(Block block) {
        List<Integer> at = ((StandInBlock) block).at;
        List<Integer> other = partners.get(at);
        if (other == null) {
            return state(at);
        }
        return leftHalves.contains(at) ? new DoubleChest(state(at), state(other)) : new DoubleChest(state(other), state(at));
    }

    private InventoryHolder state(List<Integer> at) {
        Class<?> kind = stateKind(typeAt(at));
        if (kind == null) {
            return null;
        }
        Block block = new StandInBlock(at);
        return (InventoryHolder) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getLocation" -> block.getLocation();
                    case "getType" -> block.getType();
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> kind.getSimpleName() + " at " + at;
                });
    }

    /** The block state interface a material's block has when it holds an inventory. */
    private static Class<? extends BlockState> stateKind(Material type) {
        String name = type.name();
        if (name.contains("SHULKER_BOX")) {
            return ShulkerBox.class;
        }
        if (name.endsWith("CHEST") && type != Material.ENDER_CHEST) {
            return Chest.class;
        }
        return switch (type) {
            case BARREL -> Barrel.class;
            case BEACON -> Beacon.class;
            case BLAST_FURNACE -> BlastFurnace.class;
            case BREWING_STAND -> BrewingStand.class;
            case DISPENSER -> Dispenser.class;
            case DROPPER -> Dropper.class;
            case FURNACE -> Furnace.class;
            case HOPPER -> Hopper.class;
            case JUKEBOX -> Jukebox.class;
            case LECTERN -> Lectern.class;
            case SMOKER -> Smoker.class;
            default -> null;
        };
    }

    /** The first non-air block on the ray from the point, within the distance. */
    Block firstBlockOnRay(Location from, Vector direction, double distance) {
        for (double t = 0; t <= distance; t += 0.01) {
            List<Integer> at = List.of((int) Math.floor(from.getX() + direction.getX() * t),
                    (int) Math.floor(from.getY() + direction.getY() * t),
                    (int) Math.floor(from.getZ() + direction.getZ() * t));
            if (blocks.containsKey(at)) {
                return new StandInBlock(at);
            }
        }
        return null;
    }

    /** Every non-air block whose centre lies within the radius of the point, in a fixed order. */
    List<Block> blocksNear(double x, double y, double z, double radius) {
        List<Block> near = new ArrayList<>();
        blocks.keySet().stream()
                .filter(at -> Math.pow(at.get(0) + 0.5 - x, 2) + Math.pow(at.get(1) + 0.5 - y, 2)
                        + Math.pow(at.get(2) + 0.5 - z, 2) <= radius * radius)
                .sorted((a, b) -> a.toString().compareTo(b.toString()))
                .forEach(at -> near.add(new StandInBlock(at)));
        return near;
    }

    private final class StandInBlock implements Block {
        private final List<Integer> at;

        StandInBlock(List<Integer> at) {
            this.at = at;
        }

        @Override
        public Material getType() {
            return typeAt(at);
        }

        @Override
        public Location getLocation() {
            return new Location(StandInWorld.this, at.get(0), at.get(1), at.get(2));
        }

        @Override
        public Block getRelative(int modX, int modY, int modZ) {
            return blockAt(at.get(0) + modX, at.get(1) + modY, at.get(2) + modZ);
        }

        @Override
        public BlockData getBlockData() {
            if (stateKind(getType()) != Chest.class) {
                return new BlockData() {
                };
            }
            org.bukkit.block.data.type.Chest.Type type = !partners.containsKey(at)
                    ? org.bukkit.block.data.type.Chest.Type.SINGLE
                    : leftHalves.contains(at) ? org.bukkit.block.data.type.Chest.Type.LEFT : org.bukkit.block.data.type.Chest.Type.RIGHT;
            return (org.bukkit.block.data.type.Chest) () -> type;
        }

        @Override
        public String toString() {
            return at.get(0) + " " + at.get(1) + " " + at.get(2);
        }
    }
}
