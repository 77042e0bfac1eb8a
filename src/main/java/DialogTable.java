/** One dialog of a map: its id (NpcAction.mapId) and its pages of lines. */
public class DialogTable {
    short tableId;
    String[][] lines;
}
