import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A stage: its map file /map/<stageId>.tmx.ff and what it holds. After the header
 * (byte imageCount; byte imageIndex; byte imgNum[imageCount]) the file holds:
 * short columns, rows; per cell: byte tileset, byte tile, boolean blocked;
 * short startCell; byte startDirection;
 * byte minEncounter, maxEncounter, animCount, monsterCount, monster ids;
 * byte npcCount; per NPC: short global id, short cell, byte direction, script;
 * byte eventCount; per event: byte id, short cell, script;
 * byte exitCount; per exit: short cell, byte stage, short cell there, byte direction there, byte door;
 * byte dialogCount; per dialog: short tableId, byte pages; per page: byte lines, UTF lines.
 * A script is byte count, then per command the NpcAction fields (see readScript).
 */
public class Stage {
    byte stageId;
    int animCount;
    int minEncounter;
    int maxEncounter;
    /** the monster ids an encounter here draws from */
    byte[] monsters;
    StageMap map;

    /** reads the map of stageId; NPCs stand where their flags and cells say, followers join the party */
    public void load() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + stageId + ".tmx.ff"));
        try {
            byte imageCount = in.readByte();
            byte imageIndex = in.readByte();
            MapImageCache.images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte imgNum = in.readByte();
                // The entry at imageIndex and any number of 90 or more are not loaded and stay
                // null.
                if (i != imageIndex && imgNum < 90) {
                    MapImageCache.images[i] = GameScreen.canvas.fieldScreen.loadImage("/mapImg/" + imgNum + ".png");
                }
            }
            map = new StageMap();
            map.columns = in.readShort();
            map.rows = in.readShort();
            // Cells are 24 pixels square: 20 columns make 480 pixels.
            map.mapWidth = map.columns * 24;
            map.mapHeight = map.rows * 24;
            int cells = map.columns * map.rows;
            map.tileImages = new byte[cells];
            map.tiles = new byte[cells];
            map.blocked = new boolean[cells];
            // Three bytes per cell, in the same order as the three arrays.
            for (int i = 0; i < cells; i++) {
                map.tileImages[i] = in.readByte();
                map.tiles[i] = in.readByte();
                map.blocked[i] = in.readBoolean();
            }
            map.startCell = in.readShort();
            map.startDirection = in.readByte();
            minEncounter = in.readByte();
            maxEncounter = in.readByte();
            animCount = in.readByte();
            monsters = new byte[in.readByte()];
            in.readFully(monsters);

            // Two slots beyond the NPCs are kept at the end for the following party members.
            map.actors = new GameData[in.readByte() + 2];
            for (int i = 0; i < map.actors.length - 2; i++) {
                GameData actor = new GameData();
                actor.spriteId = in.readShort();
                actor.spriteSlot = 3 + actor.spriteId;
                actor.scale = 1;
                short cell = in.readShort();
                actor.direction = in.readByte();
                actor.script = readScript(in);
                map.actors[i] = actor;
                // A switch value of 0 or more for this actor replaces the cell from the file.
                actor.setAction(GameData.switchValues[actor.spriteId] >= 0 ? GameData.switchValues[actor.spriteId] : cell);
                // An NPC whose story flag is unset is still stored, only deactivated.
                if (!GameData.storyFlags[actor.spriteId]) {
                    actor.deactivate();
                }
                actor.setFrame((short) -1, (short) -1);
            }
            map.events = new MapEvent[in.readByte()];
            for (int i = 0; i < map.events.length; i++) {
                map.events[i] = new MapEvent();
                map.events[i].id = in.readByte();
                map.events[i].cell = in.readShort();
                map.events[i].script = readScript(in);
            }
            // Per exit: [0] cell, [1] stage, [2] cell there, [3] direction there, [4] door.
            map.exits = new short[in.readByte()][5];
            for (int i = 0; i < map.exits.length; i++) {
                map.exits[i][0] = in.readShort();
                map.exits[i][1] = in.readByte();
                map.exits[i][2] = in.readShort();
                map.exits[i][3] = in.readByte();
                map.exits[i][4] = in.readByte();
            }
            // Dialog tables are replaced wholesale with each stage loaded.
            GameData.dialogTables = new DialogTable[in.readByte()];
            for (int i = 0; i < GameData.dialogTables.length; i++) {
                DialogTable table = new DialogTable();
                table.tableId = in.readShort();
                table.lines = new String[in.readByte()][];
                for (int p = 0; p < table.lines.length; p++) {
                    table.lines[p] = new String[in.readByte()];
                    for (int l = 0; l < table.lines[p].length; l++) {
                        table.lines[p][l] = in.readUTF();
                    }
                }
                GameData.dialogTables[i] = table;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // the party members after the leader walk behind him
        for (int i = 1; i < GameScreen.heroCount; i++) {
            // Story flags from 32 on mark which members follow; a follower's spriteId is 31 + i,
            // its spriteSlot i.
            if (GameData.storyFlags[31 + i]) {
                GameData follower = new GameData();
                follower.spriteId = (short) (31 + i);
                follower.spriteSlot = i;
                follower.scale = 1;
                follower.direction = GameScreen.heroes[0].direction;
                // Followers start on the leader's cell, facing his way.
                follower.setAction(BattleUnit.heroCell);
                follower.setFrame((short) -1, (short) -1);
                map.actors[map.actors.length - (GameData2.slotCount - i)] = follower;
            }
        }
    }

    /**
     * byte count; per command: byte actionType, moveDirection, mode; short slot; byte flagGroup;
     * short slotValue; byte facing, speed; short stepsLeft, minValue, rangeMin, rangeMax, mapId,
     * itemId, repeatTimes, value, offsetX, offsetY, duration, startValue
     */
    private NpcAction[] readScript(DataInputStream in) throws IOException {
        NpcAction[] script = new NpcAction[in.readByte()];
        for (int i = 0; i < script.length; i++) {
            NpcAction a = new NpcAction();
            a.actionType = in.readByte();
            a.moveDirection = in.readByte();
            a.mode = in.readByte();
            a.slot = in.readShort();
            a.flagGroup = in.readByte();
            a.slotValue = in.readShort();
            a.facing = in.readByte();
            a.speed = in.readByte();
            a.stepsLeft = in.readShort();
            a.minValue = in.readShort();
            a.rangeMin = in.readShort();
            a.rangeMax = in.readShort();
            a.mapId = in.readShort();
            a.itemId = in.readShort();
            a.repeatTimes = in.readShort();
            a.value = in.readShort();
            a.offsetX = in.readShort();
            a.offsetY = in.readShort();
            a.duration = in.readShort();
            a.startValue = in.readShort();
            // maxValue has no field in the file; it starts as the read stepsLeft.
            a.maxValue = a.stepsLeft;
            script[i] = a;
        }
        return script;
    }
}
