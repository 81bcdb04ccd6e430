// Stand-in for the Paper server: a world with chunks, entities and container blocks.
package standin;

import com.destroystokyo.paper.loottable.LootableInventory;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import standin.EntityImpl.*;

public final class WorldImpl implements World {
    final ServerImpl server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, ChunkImpl> chunks = new LinkedHashMap<>();
    private final List<EntityImpl> entities = new ArrayList<>();
    private final Map<List<Integer>, BlockState> blocks = new LinkedHashMap<>();

    WorldImpl(ServerImpl server, String name) {
        this.server = server;
        this.name = name;
    }

    public UUID getUID() { return uid; }
    public String getName() { return name; }
    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(List.of(x, z)); }
    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(List.of(x, z), k -> new ChunkImpl(x, z)); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    /**
     * Getting a block does not load its chunk in this stub, unlike Paper. Only setType, getChunkAt
     * or an added entity loads one, and no chunk ever unloads.
     */
    public Block getBlockAt(int x, int y, int z) { return new BlockImpl(x, y, z); }

    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Entity p : server.getOnlinePlayers()) if (p.getWorld() == this) all.add(p);
        return all;
    }

    public Item dropItem(Location location, ItemStack item) {
        ItemImpl drop = new ItemImpl(server, location, item);
        add(drop);
        return drop;
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        EntityImpl e;
        if (clazz == ItemFrame.class) e = new FrameImpl(server, location);
        else if (clazz == ArmorStand.class) e = new StandImpl(server, location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        add(e);
        return clazz.cast(e);
    }

    /** Adds an entity; an item entity first goes through its ItemSpawnEvent, and stays out when it is cancelled. */
    void add(EntityImpl e) {
        if (e instanceof ItemImpl item) {
            ItemSpawnEvent event = new ItemSpawnEvent(item);
            server.call(event);
            if (event.isCancelled()) return;
        }
        e.added = true;
        entities.add(e);
        e.getLocation().getChunk();
    }

    void remove(EntityImpl e) { entities.remove(e); }

    private final class ChunkImpl implements Chunk {
        private final int x, z;

        ChunkImpl(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public int getX() { return x; }
        public int getZ() { return z; }
        public World getWorld() { return WorldImpl.this; }
        public boolean isLoaded() { return isChunkLoaded(x, z); }

        public Entity[] getEntities() {
            return WorldImpl.this.getEntities().stream().filter(e -> in(e.getLocation().getBlockX(), e.getLocation().getBlockZ()))
                    .toArray(Entity[]::new);
        }

        /**
         * useSnapshot is ignored and only container blocks are returned, as live states. Paper
         * returns all tile entities and copies them for snapshots.
         */
        public BlockState[] getTileEntities(boolean useSnapshot) {
            return blocks.entrySet().stream().filter(e -> e.getValue() instanceof Container && in(e.getKey().get(0), e.getKey().get(2)))
                    .map(Map.Entry::getValue).toArray(BlockState[]::new);
        }

        private boolean in(int bx, int bz) { return bx >> 4 == x && bz >> 4 == z; }
    }

    private final class BlockImpl implements Block {
        private final List<Integer> pos;

        BlockImpl(int x, int y, int z) { pos = List.of(x, y, z); }

        public Material getType() { return getState().getType(); }
        public BlockState getState() { return blocks.getOrDefault(pos, () -> Material.AIR); }

        /** A chest, trapped chest, barrel or shulker box becomes a container with a live state. */
        public void setType(Material type) {
            String n = type.name();
            boolean container = n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL") || n.endsWith("SHULKER_BOX");
            blocks.put(pos, container ? new Container(type) : () -> type);
            getChunkAt(pos.get(0) >> 4, pos.get(2) >> 4);
        }
    }

    /** The live state of a container block; tests mark loot not generated yet with lootTable = true. */
    public static final class Container implements BlockState, InventoryHolder, LootableInventory {
        private final Material type;
        private final Inventory inventory;
        public boolean lootTable, filled;

        Container(Material type) {
            this.type = type;
            inventory = new Inv(this, 27, type.name().endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX : InventoryType.CHEST);
        }

        public Material getType() { return type; }
        public Inventory getInventory() { return inventory; }
        public boolean hasLootTable() { return lootTable; }
        public boolean hasBeenFilled() { return filled; }
    }
}
