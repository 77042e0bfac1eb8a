/*
 * Drives the in-field menu end to end through emulated key presses, starting each test from the
 * game that FieldTest.newGame builds, and checks page ids, messages, hero stats, gold and item
 * counts after each step. The helpers open a bar entry, let page slides finish, repeat a key and
 * load item records by id, so each test reads as a key sequence followed by assertions. All state
 * lives in statics of GameScreen, GameScreen2, BattleUnit, GameData and TitleScreen, so the tests
 * observe the game through those statics rather than through the screen object. Later tests call
 * equipping, list building, saving and loading directly to check the data those pages rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The field menu end to end, and Continue from a save made there. */
public class MenuTest {
    GameCanvas canvas;
    /**
     * The canvas's field screen; its pageId, message and tabIndex show where the menu is, while
     * GameCanvas.game is whichever screen is active.
     */
    GameScreen2 field;

    @Before
    public void start() throws Exception {
        // A fresh game for every test, so gold, inventory and hero stats start from the same
        // values.
        canvas = FieldTest.newGame();
        field = canvas.fieldScreen;
    }

    /** the right soft key opens the bar (on the entry last opened); entry 0-6 is chosen and its panel slides in */
    static void open(int entry) {
        // The right soft key opens the bar, which is page 1 of the active screen.
        Emulator.press(-7);
        assertEquals(1, GameCanvas.game.pageId);
        // The bar reopens on the last entry used, so this presses -4 until menuPage matches
        // instead of pressing it a fixed number of times.
        while (GameScreen2.menuPage != entry) {
            Emulator.press(-4);
        }
        Emulator.press(-6);
        settle();
    }

    /** the slides run to their page */
    static void settle() {
        // A negative pageId is taken as a slide still running; the cap of 40 frames keeps a
        // stalled slide from looping forever, and the extra frame lets the page just reached run
        // once before the assertions.
        for (int i = 0; i < 40 && GameCanvas.game.pageId < 0; i++) {
            Emulator.frame();
        }
        Emulator.frame();
    }

    /**
     * Settles once after all presses, so intermediate pages only need to take the keys, not finish
     * their slides.
     */
    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
        settle();
    }

    /**
     * Makes a two-member party for the tests that cycle heroes, heal with hero 1's skill or save
     * party size.
     */
    static void joinSecondHero() {
        GameScreen.heroCount = 2;
        GameScreen.partySize = 2;
        GameScreen.heroes[1].isMoving = true;
    }

    /**
     * Counts held copies of an item by asking GameScreen.countItem about a record freshly loaded
     * for that id.
     */
    static int count(int id) {
        PackedRecord item = new PackedRecord();
        item.loadRecord((short) id);
        return GameScreen.countItem(item);
    }

    /**
     * Base stats of an item straight from the record table, used to compute expected values apart
     * from inventory objects.
     */
    static PackedRecord record(int id) {
        PackedRecord item = new PackedRecord();
        item.loadRecord((short) id);
        return item;
    }

    @Test
    public void statusPagesOfEachHero() {
        joinSecondHero();
        open(0);
        assertEquals(2, field.pageId);
        assertEquals(0, GameScreen2.selectedIndex);
        // With two heroes, -4 steps 0 to 1 and then wraps back to 0 rather than reaching a third
        // hero.
        press(-4, 1);
        assertEquals(1, GameScreen2.selectedIndex);
        press(-4, 1);
        assertEquals("only the party", 0, GameScreen2.selectedIndex);
        // The right soft key backs out one level at a time: status page, then the bar (1), then
        // the field (0).
        press(-7, 1);
        assertEquals(1, field.pageId);
        press(-7, 1);
        assertEquals(0, field.pageId);
    }

    @Test
    public void equippingAWeaponChangesTheStatsAndUnequippingGivesItBack() {
        BattleUnit hero = GameScreen.heroes[0];
        GameScreen.addItem((short) 5);
        int attack = hero.attack;
        // The hero starts holding item 0, so equipping item 5 replaces item 0's attack with item
        // 5's, and the expected attack changes by this difference.
        int gain = record(5).attack - record(0).attack;
        open(1);
        assertEquals(3, field.pageId);
        press(-6, 1);
        assertEquals(11, field.pageId);
        assertEquals(3, GameScreen.displayList.size());
        // Two presses of -2 move from the first to the third of the three listed weapons, which is
        // item 5.
        press(-2, 2);
        press(-6, 1);
        assertEquals(3, field.pageId);
        assertEquals(5, hero.weaponId);
        assertEquals(attack + gain, hero.attack);
        // The replaced item 0 returns to the inventory and the equipped item 5 leaves it.
        assertEquals(1, count(0));
        assertEquals(0, count(5));
        press(-6, 1);
        press(-6, 1);
        // After unequipping, weaponId 16 stands for no weapon and attack falls to the starting
        // value minus item 0's share.
        assertEquals("none", 16, hero.weaponId);
        assertEquals(attack - record(0).attack, hero.attack);
        assertEquals(1, count(5));
    }

    @Test
    public void aPotionHealsTheHeroChosen() {
        BattleUnit hero = GameScreen.heroes[0];
        hero.hp = 10;
        open(2);
        assertEquals(12, field.pageId);
        // Four presses of -4 move to tab 4, where the first hovered item is a potion.
        press(-4, 4);
        assertEquals(4, field.tabIndex);
        // hoveredItem is the held stack itself, so its valid count can be checked after use.
        PackedRecord potion = GameScreen.hoveredItem;
        int stack = potion.valid;
        press(-6, 1);
        assertEquals(14, field.pageId);
        press(-6, 1);
        // Healing is capped at maxHp: with maxHp 100 and a potion worth 50, hp goes from 10 to 60;
        // a potion worth 120 would stop at 100.
        assertEquals(Math.min(hero.maxHp, 10 + potion.hp), hero.hp);
        assertEquals(stack - 1, potion.valid);
    }

    @Test
    public void aHealingSkillSpendsMpOnTheField() {
        joinSecondHero();
        BattleUnit healer = GameScreen.heroes[1];
        GameScreen.heroes[0].hp = 10;
        open(3);
        assertEquals(31, field.pageId);
        // Selects hero 1, the healer, as the caster.
        press(-4, 1);
        assertEquals(1, GameScreen2.selectedIndex);
        int mp = healer.mp;
        press(-6, 1);
        assertEquals(32, field.pageId);
        // One press of -4 sets the target to hero 0, the wounded one.
        press(-4, 1);
        assertEquals(0, GameScreen2.targetIndex);
        press(-6, 1);
        assertTrue(GameScreen.heroes[0].hp > 10);
        assertEquals(mp - healer.skills[0].mpCost, healer.mp);
    }

    @Test
    public void buyingAndSellingPotions() {
        int gold = BattleUnit.gold;
        int potions = count(105);
        open(4);
        assertEquals(36, field.pageId);
        press(-6, 1);
        assertEquals(19, field.pageId);
        // Four presses of -4 hover item 105; the spirit field of that record is read as its price.
        press(-4, 4);
        assertEquals(105, GameScreen.hoveredItem.index);
        int price = GameScreen.hoveredItem.spirit;
        press(-6, 1);
        assertEquals(21, field.pageId);
        // One press of -4 on the quantity page (21) makes two potions bought, hence potions + 2
        // and gold - 2 * price.
        press(-4, 1);
        press(-6, 1);
        assertEquals(19, field.pageId);
        assertEquals(potions + 2, count(105));
        assertEquals(gold - 2 * price, BattleUnit.gold);
        press(-7, 1);
        assertEquals(36, field.pageId);
        // -2 then -6 moves from Buy to Sell, page 20.
        press(-2, 1);
        press(-6, 1);
        assertEquals(20, field.pageId);
        press(-4, 4);
        assertEquals(105, GameScreen.hoveredItem.index);
        press(-6, 1);
        press(-6, 1);
        assertEquals(potions + 1, count(105));
        // Selling one returns a quarter of the price with integer division: a price of 50 gives
        // back 12.
        assertEquals(gold - 2 * price + price / 4, BattleUnit.gold);
    }

    @Test
    public void forgingFromMaterialsThenEnhancing() {
        // Record 6 names its materials in the skillId and power fields; item 123 is given as well
        // for the enhancement later on.
        PackedRecord recipe = record(6);
        for (int i = 0; i < 5; i++) {
            GameScreen.addItem(recipe.skillId);
            GameScreen.addItem(recipe.power);
            GameScreen.addItem((short) 123);
        }
        int gold = BattleUnit.gold;
        open(5);
        assertEquals(38, field.pageId);
        press(-6, 1);
        assertEquals(24, field.pageId);
        assertEquals(6, GameScreen.hoveredItem.index);
        press(-6, 1);
        assertEquals(26, field.pageId);
        // The forge cost is read from the selected recipe's exp field.
        int cost = GameScreen.selectedItem.exp;
        assertTrue(cost > 0);
        press(-6, 1);
        // The forge's success message.
        assertEquals("锻造成功", field.message);
        assertEquals(1, count(6));
        // Forging uses targetType copies of the first material out of the five given.
        assertEquals(5 - recipe.targetType, count(recipe.skillId));
        assertEquals(gold - cost, BattleUnit.gold);
        // Dismisses the message, then backs out to the forge menu (38); -2 and -6 then open
        // Enhance (25).
        press(-6, 1);
        press(-7, 1);
        assertEquals(38, field.pageId);
        press(-2, 1);
        press(-6, 1);
        assertEquals(25, field.pageId);
        PackedRecord weapon = GameScreen.hoveredItem;
        assertEquals(6, weapon.index);
        int attack = weapon.attack;
        press(-6, 1);
        assertEquals(39, field.pageId);
        // Moves down the material list until item 123 is hovered, since its position depends on
        // the inventory.
        while (GameScreen.hoveredItem.index != 123) {
            press(-2, 1);
        }
        int materials = count(123);
        press(-6, 1);
        // One enhancement raises colorIndex to 1 and adds between 2 and 5 attack.
        assertEquals(1, weapon.colorIndex);
        assertTrue(weapon.attack >= attack + 2 && weapon.attack <= attack + 5);
        assertEquals(materials - 1, count(123));
    }

    @Test
    public void saveThenLoadFromTheSystemPageAndContinueFromTheTitle() {
        // Records the hero's cell after a short walk so the load can be checked against it.
        FieldTest.walk(-4, 2);
        int cell = FieldTest.hero().cellIndex;
        open(6);
        assertEquals(41, field.pageId);
        press(-6, 1);
        assertEquals(7, field.pageId);
        // Saves into slot 0 from the save page (7); the slot's valid marker then reads 1.
        press(-6, 1);
        assertEquals(1, TitleScreen.recordSlotValid[0]);
        press(-6, 1);
        press(-7, 1);
        assertEquals(41, field.pageId);
        press(-7, 1);
        press(-7, 1);
        // Walks away so that restoring the saved cell is visible.
        FieldTest.walk(-3, 3);
        assertTrue(cell != FieldTest.hero().cellIndex);
        open(6);
        // -2 then -6 opens the load page (6), which restores the saved cell.
        press(-2, 1);
        press(-6, 1);
        assertEquals(6, field.pageId);
        press(-6, 1);
        Emulator.until(0, 0);
        Emulator.frame();
        assertEquals(cell, FieldTest.hero().cellIndex);
        open(6);
        // Three presses of -2 reach the entry that returns to the title, where the inventory is
        // empty.
        press(-2, 3);
        press(-6, 1);
        Emulator.until(1, 1);
        assertEquals(0, GameScreen.inventory.size());
        // From the title, -4 and -6 choose Continue (page 3) and -6 loads slot 0, back in the same
        // field screen with the saved cell and five items.
        press(-4, 1);
        press(-6, 1);
        assertEquals(3, GameCanvas.game.pageId);
        press(-6, 1);
        Emulator.until(0, 0);
        Emulator.frame();
        assertSame(field, GameCanvas.game);
        assertEquals(cell, FieldTest.hero().cellIndex);
        assertEquals(5, GameScreen.inventory.size());
    }

    @Test
    public void theSavePageSaysSoWhenTheSlotIsNotWritten() throws Exception {
        // The test pairs the third save slot with record 3 of the RMS store and deletes that
        // record, so saving into that slot reports the failure message.
        TitleScreen.loadRecords();
        RecordStore store = RecordStore.openRecordStore("RMS", false);
        store.deleteRecord(3);
        store.closeRecordStore();
        open(6);
        press(-6, 1);
        press(-2, 2);
        press(-6, 1);
        assertEquals("保存失败", field.message);
    }

    @Test
    public void soundCanBeTurnedOffFromTheSystemPage() {
        GameScreen.musicEnabled = true;
        open(6);
        // The third system entry is the sound page (37); -2 and -6 there turn music off and return
        // to the system page (41).
        press(-2, 2);
        press(-6, 1);
        assertEquals(37, field.pageId);
        press(-2, 1);
        press(-6, 1);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(41, field.pageId);
    }

    @Test
    public void theShopRefusesWithoutGoldAndPastAFullStack() {
        // With no gold, buying one potion shows the not-enough-money message and the count stays
        // at 3.
        BattleUnit.gold = 0;
        open(4);
        press(-6, 1);
        press(-4, 4);
        press(-6, 1);
        press(-6, 1);
        assertEquals("金钱不足", field.message);
        assertEquals(3, count(105));
        press(-6, 1);
        BattleUnit.gold = 100000;
        // 95 more bring the potions to 98; buying two more is refused with the full-items message,
        // and gold is unchanged.
        for (int i = 0; i < 95; i++) {
            GameScreen.addItem((short) 105);
        }
        press(-4, 1);
        press(-6, 1);
        assertEquals("物品已满", field.message);
        assertEquals(98, count(105));
        assertEquals(100000, BattleUnit.gold);
    }

    @Test
    public void aRecordLoadedOverAnotherTakesItsMarks() {
        byte[] table = PackedRecord.data;
        try {
            // Works on a copy of the shared record table and restores the original in finally, so
            // the other tests read unchanged data.
            PackedRecord.data = table.clone();
            // Writing 8 at offset 30 of record 105 (recordSize bytes per record) makes that record
            // load with isPhysical set.
            PackedRecord.data[105 * PackedRecord.recordSize + 30] = 8;
            PackedRecord item = record(105);
            assertTrue(item.isPhysical);
            // Loading a different record into the same object must clear isPhysical, not only set
            // it.
            item.loadRecord((short) 7);
            assertFalse(item.isPhysical);
        } finally {
            PackedRecord.data = table;
        }
    }

    @Test
    public void theForgeRefusesWithoutMaterials() {
        int gold = BattleUnit.gold;
        open(5);
        // Opens the forge and confirms recipe 6 with none of its materials held, so nothing is
        // made or paid for.
        press(-6, 1);
        press(-6, 1);
        press(-6, 1);
        assertEquals("材料不足", field.message);
        assertEquals(0, count(6));
        assertEquals(gold, BattleUnit.gold);
    }

    @Test
    public void eachHeroChoosesOnlyWhatHeMayWear() {
        GameScreen.addItem((short) 17);
        GameScreen.addItem((short) 64);
        // Weapon lists for hero 0 hold only records of kind 0.
        GameScreen.buildWeaponList((byte) 0);
        for (int i = 0; i < GameScreen.displayList.size(); i++) {
            assertEquals(0, ((PackedRecord) GameScreen.displayList.elementAt(i)).kind);
        }
        GameScreen.buildArmorList((byte) 2);
        PackedRecord armour = (PackedRecord) GameScreen.displayList.lastElement();
        assertEquals(64, armour.index);
        BattleUnit third = GameScreen.heroes[2];
        int defense = third.defense;
        // Both selectedIndex and activeHero point at hero 2 before equipItem, so the armour goes
        // to her.
        GameScreen2.selectedIndex = 2;
        GameScreen.activeHero = third;
        GameScreen.equipItem(armour);
        assertSame("hero 2 wears the armour of her kind", armour, third.armor);
        assertEquals(64, third.armorId);
        assertEquals(defense + armour.defense, third.defense);
    }

    @Test
    public void aSaveKeepsEveryFieldTheLoaderReads() {
        joinSecondHero();
        BattleUnit hero = GameScreen.heroes[0];
        GameScreen.addItem((short) 7);
        PackedRecord sword = (PackedRecord) GameScreen.inventory.lastElement();
        // Values the loader must bring back that differ from a fresh record and a fresh hero.
        sword.colorIndex = 2;
        sword.attack = 77;
        hero.boots.speed = 9;
        hero.boots.colorIndex = 1;
        hero.rank = 5;
        hero.experience = 123;
        hero.hp = 42;
        BattleUnit.gold = 4321;
        BattleUnit.defaultLevel = 3;
        GameData.storyFlags[10] = false;
        GameData.switchValues[11] = 99;
        GameData.varValues[12] = 7;
        GameScreen.lastTickTime = 90000;
        int cell = BattleUnit.heroCell;
        field.saveGame(2);
        // The slot summary takes hero 0's rank (5), defaultLevel (3) and lastTickTime (90000).
        assertEquals(5, TitleScreen.recordSlotValid[2]);
        assertEquals(3, GameScreen.slotSelection[2]);
        assertEquals(90000, TitleScreen.recordScores[2]);
        // Resetting and reloading clears the state, and story flag 10 is set to true so the load
        // must write back false.
        field.reset();
        field.load();
        GameData.storyFlags[10] = true;
        assertTrue(canvas.titleScreen.loadGame(2));
        hero = GameScreen.heroes[0];
        assertEquals(5, hero.rank);
        assertEquals(123, hero.experience);
        assertEquals(42, hero.hp);
        assertEquals(9, hero.boots.speed);
        assertEquals(1, hero.boots.colorIndex);
        assertEquals(2, GameScreen.heroCount);
        assertEquals(2, GameScreen.partySize);
        assertTrue(GameScreen.heroes[1].isMoving);
        assertEquals(4321, BattleUnit.gold);
        assertEquals(3, BattleUnit.defaultLevel);
        assertEquals(cell, BattleUnit.heroCell);
        assertEquals(14, GameScreen2.gameData2.stageId);
        // The five starting items plus the added sword.
        assertEquals(6, GameScreen.inventory.size());
        PackedRecord loaded = (PackedRecord) GameScreen.inventory.lastElement();
        assertEquals(7, loaded.index);
        assertEquals(77, loaded.attack);
        assertEquals(2, loaded.colorIndex);
        assertFalse(GameData.storyFlags[10]);
        assertEquals(99, GameData.switchValues[11]);
        assertEquals(7, GameData.varValues[12]);
    }
}
