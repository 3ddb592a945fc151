/*
 * Checks TileMap's grid arithmetic on a 4x2 map of 16-pixel tiles that is reloaded before each
 * test. The map is 64x32 pixels. The tests cover per-tile flags by pixel, reads and writes off the
 * map, the occupancy layer's share in collisionAt, and waypoints.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

    @Before
    public void load() {
        TileMap.load(16, new String[] {
            ".#x9",
            "o9.1",
        });
    }

    @Test
    public void flagsInsideOutsideAndNegative() {
        assertEquals(64, TileMap.getWidth());
        assertEquals(32, TileMap.getHeight());
        // (15,15) is still tile (0,0), '.', which has no flags; (16,0) is tile (1,0), '#', which
        // has flags 3.
        assertEquals(0, TileMap.getTileFlags(15, 15));
        assertEquals(3, TileMap.getTileFlags(16, 0));
        assertEquals(1, TileMap.getTileFlags(40, 10));
        assertEquals(4, TileMap.getTileFlags(0, 16));
        assertEquals(0, TileMap.getTileFlags(63, 31));
        // Every pixel off the map, negative or past the edge, reads 3, just like '#'.
        assertEquals(3, TileMap.getTileFlags(64, 0));
        assertEquals(3, TileMap.getTileFlags(0, 32));
        assertEquals(3, TileMap.getTileFlags(-1, 0));
        assertEquals(3, TileMap.collisionAt(0, -1));
        // Layer 1 reads -1 off the map; layer 3 reads 0 inside it, and a write off the map is
        // ignored.
        assertEquals(-1, TileMap.getLayerCell((byte) 1, -5, 5));
        assertEquals(0, TileMap.getLayerCell((byte) 3, 5, 5));
        TileMap.setLayerCell((byte) 3, -5, 5, (byte) 7); // no-op, no exception
        assertEquals(0, TileMap.getLayerCell((byte) 3, 5, 5));
    }

    @Test
    public void collisionAtIncludesOccupancy() {
        assertEquals(0, TileMap.collisionAt(5, 5));
        assertEquals(-1, TileMap.getLayerCell((byte) 1, 5, 5));
        // A layer-1 cell of 0 adds 1 to collisionAt but leaves getTileFlags as it was.
        TileMap.setLayerCell((byte) 1, 5, 5, (byte) 0);
        assertEquals(1, TileMap.collisionAt(5, 5));
        assertEquals(0, TileMap.getTileFlags(5, 5));
        TileMap.setLayerCell((byte) 1, 0, 16, (byte) 2);
        // Tile (0,1) is 'o' with flags 4; an occupant adds 1, giving 5.
        assertEquals(5, TileMap.collisionAt(0, 16));
        // Writing -1 clears the occupancy again.
        TileMap.setLayerCell((byte) 1, 5, 5, (byte) -1);
        assertEquals(0, TileMap.collisionAt(5, 5));
    }

    @Test
    public void waypointsRowMajorCentres() {
        // The '9' tiles are (3,0) and (1,1), listed in row-major order as centres: 3*16+8 = 56, 8
        // and 24, 24. The '1' tile (3,1) gives 56, 24, and a digit not on the map gives an empty
        // array.
        assertArrayEquals(new int[] {56, 8, 24, 24}, TileMap.getWaypoints(9));
        assertArrayEquals(new int[] {56, 24}, TileMap.getWaypoints(1));
        assertEquals(0, TileMap.getWaypoints(5).length);
        // The tile under a waypoint has no flags.
        assertEquals(0, TileMap.getTileFlags(56, 8));
    }
}
