/*
 * Writes a hand-built save into record 2 of the in-memory record store, then chooses Continue on
 * the title menu. It checks that the field comes up with that save's stage, party, gold, inventory
 * and NPC states. record() fixes every value the assertions compare, so any change to the layout
 * TitleScreen.loadGame reads must be mirrored here field by field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Continue on the field side: it reads a slot written in the layout TitleScreen.loadGame reads. */
public class ContinueTest {

    /** a save of stage 15, the leader on cell 50 facing down, two heroes, 1234 gold, one potion and flags */
    static byte[] record() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first byte is read back as the slot's validity (recordSlotValid[1] is 7). Then come
        // a long, defaultLevel 1, the cell, the direction, the gold and the stage.
        out.writeByte(7);
        out.writeLong(90000L + 1500L * 2);
        out.writeByte(1);
        out.writeShort(50);
        out.writeByte(2);
        out.writeInt(1234);
        out.writeByte(15);
        out.writeByte(2);
        out.writeByte(2);
        // Three hero records follow whatever the party size, and only the first two are flagged
        // true at the end. The third stat short, 150, is what the test reads back as maxHp.
        short[][] worn = {{0, 63, 81, 104}, {17, 72, 88, 104}, {34, 72, 88, 104}};
        for (int i = 0; i < 3; i++) {
            out.write(new byte[] {(byte) i, (byte) i, (byte) i, (byte) i, 7});
            out.write(new byte[] {3, 6, 10, 15, 20, 0, 0, 0, 0, 0, 0, 0, 0});
            out.writeShort(worn[i][0]);
            out.write(new byte[17]);
            out.writeShort(worn[i][1]);
            out.writeShort(worn[i][2]);
            out.writeShort(worn[i][3]);
            out.write(new byte[17]);
            out.write(new byte[4]);
            short[] stats = {80, 20, 150, 40, 30, 20, 10, 9, 12, 8};
            for (int s = 0; s < stats.length; s++) {
                out.writeShort(stats[s]);
            }
            out.writeInt(55);
            out.writeInt(300);
            out.writeBoolean(i < 2);
        }
        // The inventory holds one entry, item 105, and its count byte 4 is read back as valid.
        out.writeShort(1);
        out.writeShort(105);
        out.writeByte(4);
        // Four tables of 85 entries each, one entry per NPC: shown (all but NPC 39), a second
        // boolean table, a cell (NPC 5 on 16*2+2, the others -1), and a last short table left at
        // -1.
        for (int i = 0; i < 85; i++) {
            out.writeBoolean(i != 39);
        }
        for (int i = 0; i < 85; i++) {
            out.writeBoolean(true);
        }
        for (int i = 0; i < 85; i++) {
            out.writeShort(i == 5 ? 16 * 2 + 2 : -1);
        }
        for (int i = 0; i < 85; i++) {
            out.writeShort(-1);
        }
        return bytes.toByteArray();
    }

    @Test
    public void continueLoadsTheSlotOntoTheField() throws Exception {
        GameCanvas canvas = Emulator.start();
        TitleScreen.loadRecords();
        byte[] save = record();
        RecordStore store = RecordStore.openRecordStore("RMS", false);
        // Record 2 is the second slot, which the menu lists as index 1. loadRecords has already
        // created the store, so it is opened without creating.
        store.setRecord(2, save, 0, save.length);
        store.closeRecordStore();
        TitleScreenTest.toMainMenu(-7);
        Emulator.press(-4);
        Emulator.press(-6);
        assertEquals(7, TitleScreen.recordSlotValid[1]);
        // Down selects the second slot and confirm loads it.
        Emulator.press(-2);
        Emulator.press(-6);
        Emulator.until(0, 0);
        Emulator.frame();
        assertSame(canvas.fieldScreen, GameCanvas.game);
        assertEquals(15, GameScreen2.gameData2.stageId);
        Hero hero = (Hero) GameScreen.heroes[0];
        assertEquals(50, hero.cellIndex);
        assertEquals(2, hero.direction);
        // Stage 15 is 16 columns wide, so cell 50 is column 2, row 3, and x = 2 * 24 = 48.
        assertEquals(50 % 16 * 24, hero.x);
        assertEquals(2, GameScreen.heroCount);
        assertEquals(150, GameScreen.heroes[1].maxHp);
        assertEquals(1234, BattleUnit.gold);
        assertEquals(1, BattleUnit.defaultLevel);
        assertEquals(4, ((PackedRecord) GameScreen.inventory.elementAt(0)).valid);
        GameData[] actors = GameScreen2.gameData2.map.actors;
        assertTrue("the follower walks behind", actors[actors.length - 2] != null);
        // actors[0] and actors[1] are the stage's NPCs that the save's tables number 39 and 5.
        assertTrue("NPC 39 was hidden in the save", !actors[0].isActive);
        assertEquals("NPC 5 stands where the save put it", 16 * 2 + 2, actors[1].cellIndex);
    }
}
