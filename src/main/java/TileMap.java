/**
 * Holds one tile grid in static state: load builds it from text rows, and the other methods query
 * it by world pixel. load counts digit cells first, sizes each waypoint array, then stores pixel
 * centres (size 16, '3' at column 2, row 1 gives (40, 24)). The column count comes from the first
 * row. cellIndex maps pixels to row*cols+col, yielding -1 off the map or before load. Off-map
 * cells read as flags 3 and layer -1, and setLayerCell ignores them. collisionAt adds bit 1 for
 * any layer-1 value other than -1, so occupied floor blocks.
 */
public final class TileMap {

    private static int tileSize;
    private static int cols;
    private static int rows;
    // per-cell flags: 1 blocked, 2 wall, 4 pit
    private static byte[] flags;
    // 4 layers of cols*rows; layer 1 = actor occupancy (-1 empty), layer 3 = bullets (0 empty)
    private static byte[][] layers;
    // waypoints[d] = {x0,y0,x1,y1,...} pixel centres of the cells marked with digit d
    private static int[][] waypoints;

    // rows: '.' floor, '#' wall, 'x' blocked, 'o' pit, '0'..'9' floor + waypoint of that group
    public static final void load(int size, String[] map) {
        tileSize = size;
        rows = map.length;
        cols = rows > 0 ? map[0].length() : 0;
        flags = new byte[cols * rows];
        layers = new byte[4][cols * rows];
        int[] count = new int[10];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                char ch = map[r].charAt(c);
                layers[1][i] = -1;
                if (ch == '#') {
                    flags[i] = 3;
                } else if (ch == 'x') {
                    flags[i] = 1;
                } else if (ch == 'o') {
                    flags[i] = 4;
                } else if (ch >= '0' && ch <= '9') {
                    count[ch - '0']++;
                }
            }
        }
        waypoints = new int[10][];
        for (int d = 0; d < 10; d++) {
            waypoints[d] = new int[count[d] * 2];
            count[d] = 0;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = map[r].charAt(c);
                if (ch >= '0' && ch <= '9') {
                    int[] w = waypoints[ch - '0'];
                    int k = count[ch - '0'];
                    w[k] = c * size + size / 2;
                    w[k + 1] = r * size + size / 2;
                    count[ch - '0'] = k + 2;
                }
            }
        }
    }

    public static final int tileWidth() {
        return tileSize;
    }

    public static final int tileHeight() {
        return tileSize;
    }

    public static final int getWidth() {
        return cols * tileSize;
    }

    public static final int getHeight() {
        return rows * tileSize;
    }

    // cell index of world pixel (x, y), -1 outside the map
    private static int cellIndex(int x, int y) {
        if (flags == null || x < 0 || y < 0) {
            return -1;
        }
        int c = x / tileSize;
        int r = y / tileSize;
        if (c >= cols || r >= rows) {
            return -1;
        }
        return r * cols + c;
    }

    public static final byte getLayerCell(byte layer, int x, int y) {
        int i = cellIndex(x, y);
        return i < 0 ? -1 : layers[layer][i];
    }

    public static final void setLayerCell(byte layer, int x, int y, byte value) {
        int i = cellIndex(x, y);
        if (i >= 0) {
            layers[layer][i] = value;
        }
    }

    public static final byte getTileFlags(int x, int y) {
        int i = cellIndex(x, y);
        return i < 0 ? 3 : flags[i];
    }

    public static final byte collisionAt(int x, int y) {
        int i = cellIndex(x, y);
        if (i < 0) {
            return 3;
        }
        return (byte) (flags[i] | (layers[1][i] != -1 ? 1 : 0));
    }

    public static final int[] getWaypoints(int id) {
        if (waypoints == null || id < 0 || id > 9) {
            return new int[0];
        }
        return waypoints[id];
    }
}
