/** The map of a stage: 24-pixel tiles, the actors on it, its events and exits. */
public class StageMap {
    int columns;
    int rows;
    int mapWidth;
    int mapHeight;
    /** per cell: tileset (index of MapImageCache.images, -1 none), tile in it, blocked */
    byte[] tileImages;
    byte[] tiles;
    boolean[] blocked;
    short startCell;
    byte startDirection;
    /** the NPCs, then the two followers (null while absent) */
    GameData[] actors;
    MapEvent[] events;
    /** per exit: cell, stage, cell there, direction there, door image (-1 none) */
    short[][] exits;

    /** the cell next to cell toward dir, -1 off the map */
    public short step(short cell, byte dir) {
        int column = cell % columns + GameData2.dirDx[dir];
        int row = cell / columns + GameData2.dirDy[dir];
        if (column < 0 || column >= columns || row < 0 || row >= rows) {
            return -1;
        }
        return (short) (row * columns + column);
    }

    /** a blocked tile, or a shown NPC other than mover stands there (followers never block) */
    public boolean isBlocked(short cell, GameData mover) {
        if (blocked[cell]) {
            return true;
        }
        for (int i = 0; i < actors.length - 2; i++) {
            if (actors[i] != mover && actors[i].isActive && actors[i].cellIndex == cell) {
                return true;
            }
        }
        return mover != GameScreen.heroes[0] && ((GameData) GameScreen.heroes[0]).cellIndex == cell;
    }
}
