/** A cell of the map that runs its script when the hero steps on it, drawn as /stopNpc/<id>.png */
public class MapEvent {
    byte id;
    short cell;
    /**
     * Empty when the script's count byte is 0.
     */
    NpcAction[] script;
}
