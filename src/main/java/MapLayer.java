/**
 * Holds one map layer; its type byte decides which of the tile, flag, object, collision or
 * animation arrays the loader fills.
 */
final class MapLayer
{

    byte type;
    int rows;
    int cols;
    int tileGrid[][];
    int flagGrid[][];
    int objectCount;
    ImageSlot objects[];
    int collisionGrid[][];
    int animGrid[][];

    MapLayer(TileMap owner)
    {
        type = 0;
        rows = 0;
        cols = 0;
        tileGrid = null;
        flagGrid = null;
        collisionGrid = null;
        animGrid = null;
    }
}
