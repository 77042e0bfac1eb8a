/*
 * Runs the field screen. Each tick, update() either advances a running NPC or event script or
 * walks the leader, and paint() draws tiles, events, doors and y-sorted actors under the dialog or
 * a menu page. Keys go through handleKey: it first clears a message, then leaves a description
 * page, then pages the dialog, walks, or passes the key to menuKey by pageId. Menu pages often
 * change through slide(), which sets a negative page; update() swaps that page after ten ticks for
 * the one afterSlide names, and enterPage fills the list of list pages. Shop, forge, items, skills
 * and saveGame act on the inventory, gold and heroes shared with the base screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The field: the map of the current stage with its actors and the leader, the scripts
 * of NPCs and events, and the dialog box. Page 0 is walking; the right soft key opens the menu bar (page 1)
 * and its pages: status 2, equipment 3 and its choices 11, items 12 and their use on a hero 14, skills 31
 * and their target 32, shop 36 (buy 19 and 21, sell 20 and 22), forge 38 (recipes 24 and their materials
 * 26, enhancing 25 with a material 39), system 41 (save 7, load 6, sound 37). Key 3 shows a description
 * (57 to 66); negative pages slide a panel in or out.
 */
public class GameScreen2 extends GameScreen {
    /** hero chosen in the status, equipment and skill pages */
    static byte selectedIndex;
    /** equipment slot: 0 weapon, 1 armour, 2 ring, 3 boots */
    static byte subMenuIndex;
    /** hero targeted by a field skill */
    static byte targetIndex;
    /** cursor of the menu bar and of the system menus */
    static byte menuPage;
    /**
     * The current stage holds its map of cells, actors, exits and events, its monsters and its
     * encounter range; it is static because GameData.setAction reads its map columns to turn a
     * cell into pixels.
     */
    static Stage gameData2 = new Stage();
    /** the dialog to show, page by page; null: none */
    static String[][] dialogLines;
    static boolean pendingScene;
    /**
     * Selects the row of GameData2.shopStock and GameData2.forgeStock that buildList shows;
     * reset() sets it back to 0.
     */
    static byte shopLevel;
    /** steps since the last encounter, and steps to the next */
    static int stepCount;
    /**
     * Drawn again on each entry in attachData; arrive() starts a battle when stepCount reaches it.
     */
    static byte encounterSteps;

    /** save-slot cursor */
    byte cursor;
    /** a new game: the leader starts on the stage's start cell */
    boolean needsReload;
    /** the script running, its command, and the dialog page shown */
    NpcAction[] script;
    int scriptStep;
    int dialogPage;
    /** the menu bar entry last opened; a message shown over the menu until a key; the page a description returns to */
    byte barEntry;
    String message;
    byte returnPage;
    /** how many to buy or sell; the item to enhance */
    int quantity;
    PackedRecord enhanceTarget;
    /** the direction key held down, and the last one pressed (a tap walks one tile), 0 none */
    int heldKey;
    int tappedKey;

    public GameScreen2() {
        playMode = 0;
    }

    public void loadStage(short id) {
        gameData2.stageId = (byte) id;
    }

    /** entry pages 53 (new game), 54 (continue), 51 (back from a battle or another map) */
    public void attachData(GameCanvas canvas) {
        GameScreen2.canvas = canvas;
        // For a new game, setAction gives the leader the start direction and marks it active; just
        // below, on every entry, the cell and pixels are taken from BattleUnit.heroCell.
        if (needsReload) {
            heroes[0].setAction(gameData2.map.startCell, gameData2.map.startDirection);
            needsReload = false;
        }
        Hero hero = (Hero) heroes[0];
        // Pixels are the cell's column and row times 24: with 20 columns, cell 45 is column 5 of
        // row 2, so x is 120 and y is 48.
        hero.cellIndex = BattleUnit.heroCell;
        hero.x = (short) (BattleUnit.heroCell % gameData2.map.columns * 24);
        hero.y = (short) (BattleUnit.heroCell / gameData2.map.columns * 24);
        // cellX -1 means standing with no tile left to walk, and turnsLeft 0 makes the next
        // endTurn pick a new tile; typeCode 0 is the standing pose that walk() also uses.
        hero.cellX = -1;
        hero.turnsLeft = 0;
        hero.typeCode = 0;
        hero.setFrame((short) -1, (short) -1);
        // Keys, script and dialog from before are dropped, so the field always opens idle.
        heldKey = 0;
        tappedKey = 0;
        script = null;
        dialogLines = null;
        stepCount = 0;
        // The step counter restarts and the next encounter gets a fresh random distance from the
        // stage's range.
        encounterSteps = (byte) GameCanvas.randomInt(gameData2.minEncounter, gameData2.maxEncounter);
        followHero();
        // On each entry, UI images 0 to 24 of the normalUI set and images 0 to 2 of the out set
        // are loaded into the base screen's arrays.
        int[] ui = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        loadImages(uiImages, ui, "normalUI");
        int[] out = {0, 1, 2};
        loadImages(slotImages, out, "out");
        message = null;
        pageId = 0;
    }

    public void release() {
        // walk() starts a step only while heldKey or tappedKey is non-zero, so clearing both stops
        // further walking.
        heldKey = 0;
        tappedKey = 0;
    }

    /** entering a page: the bar gets its cursor back, a list page its list */
    public void enterPage(byte from, byte to) {
        // Page 1 puts the cursor back on the bar entry opened last. Skills (31) get only the
        // layout, because menuKey moves through the hero's skills without a list.
        switch (to) {
            case 1:
                menuPage = barEntry;
                break;
            case 31:
                setListLayout(156, 114, 140, GameData2.lineHeight);
                break;
            // These list pages get the list layout and a freshly built list; buildList clamps the
            // cursor.
            case 11:
            case 12:
            case 19:
            case 20:
            case 24:
            case 25:
            case 39:
                setListLayout(156, 90, 140, GameData2.lineHeight);
                buildList(to);
                break;
            // A slide that leads into a list page builds the list of the page after it, so the
            // panel slides in already filled; -11, for example, leads to the items page 12.
            case -8:
            case -11:
            case -13:
            case -15:
            case -17:
            case -21:
                setListLayout(156, 90, 140, GameData2.lineHeight);
                buildList(afterSlide(to));
                break;
        }
    }

    public void leavePage(byte from, byte to) {
    }

    public void handleKey(int key) {
        // A shown message swallows the next key, whatever it is.
        if (message != null) {
            message = null;
            return;
        }
        // On a description page, any key returns to the page the description was opened from.
        if (pageId >= 57 && pageId <= 66) {
            changePage(pageId, returnPage);
            return;
        }
        switch (pageId) {
            case 0:
                if (dialogLines != null) {
                    // Only key -6 turns the page. With three pages, presses move dialogPage to 1,
                    // 2 and then 3, which closes the dialog and lets runScript go on.
                    if (key == -6 && ++dialogPage >= dialogLines.length) {
                        dialogLines = null;
                        dialogPage = 0;
                    }
                } else if (script == null) {
                    walkKey(key);
                }
                break;
            default:
                // Negative pages are slides, so keys are ignored until update() finishes them.
                if (pageId > 0) {
                    menuKey(key);
                }
                break;
        }
    }

    public void handleKeyRelease(int key) {
        // Only the held key is cleared; tappedKey stays set, so a key pressed and released between
        // ticks still walks one tile.
        if (key == heldKey) {
            heldKey = 0;
        }
    }

    private void walkKey(int key) {
        switch (key) {
            case -1:
            case -2:
            case -3:
            case -4:
                // Both are set: heldKey keeps the leader walking while the key is down, and
                // tappedKey makes a short press count once.
                heldKey = key;
                tappedKey = key;
                break;
            case -6: {
                Hero hero = (Hero) heroes[0];
                // Talking is refused while the leader is between tiles.
                if (hero.cellX > 0) {
                    break;
                }
                short facing = gameData2.map.step(hero.cellIndex, hero.direction);
                // The last two actor slots are the followers, so only the actors before them can
                // be talked to; the first active one on the faced cell wins.
                for (int i = 0; i < gameData2.map.actors.length - 2; i++) {
                    GameData npc = gameData2.map.actors[i];
                    if (npc.isActive && npc.cellIndex == facing) {
                        // Adding 2 modulo 4 gives the opposite direction: a leader facing 1 makes
                        // the NPC face 3, toward the leader.
                        npc.setState((byte) ((hero.direction + 2) % 4));
                        npc.setFrame((short) -1, (short) -1);
                        startScript(npc.script);
                        break;
                    }
                }
                break;
            }
            case -7:
                // The held key is dropped so the leader does not start walking again when the bar
                // closes.
                heldKey = 0;
                changePage(pageId, (byte) 1);
                break;
        }
    }

    public void update() {
        switch (pageId) {
            case 0:
                // While a script runs, it takes the tick instead of the walk, so the leader stands
                // still.
                if (script != null) {
                    runScript();
                } else {
                    walk();
                }
                break;
            case 6:
            case 7:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                // Save, load and description pages advance textPhase from 0 to 100 and then wrap
                // back to 0.
                textPhase = ++textPhase % 101;
                break;
            default:
                // A slide page lasts ten ticks before the page afterSlide names opens; -3, for
                // example, becomes the status page 2.
                if (pageId < 0 && ++slideProgress >= 10) {
                    slideProgress = 0;
                    changePage(pageId, afterSlide(pageId));
                }
                break;
        }
    }

    /** one tick of the leader's walk; a finished tile may lead through an exit or start an event */
    private void walk() {
        Hero hero = (Hero) heroes[0];
        // A new tile starts only when the leader is standing. A held key wins over a tap, and the
        // tap is used up, so one press walks one tile.
        if (hero.cellX <= 0 && (heldKey != 0 || tappedKey != 0)) {
            short from = hero.cellIndex;
            hero.setState(keyDirection(heldKey != 0 ? heldKey : tappedKey));
            tappedKey = 0;
            // cellX 1 asks for one tile, and turnsLeft 0 makes endTurn test that tile at once. A
            // blocked or missing tile sets cellX to -1, so the leader only turns and the followers
            // stay put.
            hero.turnsLeft = 0;
            hero.cellX = 1;
            // This first tick moves 6 pixels and leaves turnsLeft at 3; three more ticks in the
            // branch below finish the 24-pixel tile.
            hero.endTurn();
            if (hero.cellX > 0) {
                moveFollowers(from);
            }
        } else if (hero.cellX > 0) {
            hero.endTurn();
            // cellX reaches 0 only on the tick that ends the tile, so arrive runs once per tile.
            if (hero.cellX == 0) {
                arrive(hero);
            }
        }
        // typeCode 1 is the walking pose while a tile is under way, and 0 is the standing pose.
        hero.typeCode = (byte) (hero.cellX > 0 ? 1 : 0);
        hero.setFrame((short) -1, (short) -1);
        // Followers started by moveFollowers tick alongside the leader and end their tiles on the
        // same tick.
        for (int i = gameData2.map.actors.length - 2; i < gameData2.map.actors.length; i++) {
            if (gameData2.map.actors[i] != null && gameData2.map.actors[i].cellX > 0) {
                gameData2.map.actors[i].endTurn();
                gameData2.map.actors[i].typeCode = 1;
                gameData2.map.actors[i].setFrame((short) -1, (short) -1);
            }
        }
        followHero();
    }

    private void arrive(Hero hero) {
        // Marking the leader as standing first keeps the walk from acting on this tile again.
        hero.cellX = -1;
        // Exits are checked before events and encounters. Each exit is cell, stage id, arrival
        // cell, arrival direction and door image; the loading screen then re-enters this screen on
        // page 51.
        for (int i = 0; i < gameData2.map.exits.length; i++) {
            short[] exit = gameData2.map.exits[i];
            if (exit[0] == hero.cellIndex) {
                loadStage(exit[1]);
                hero.setAction(exit[2], (byte) exit[3]);
                canvas.loadingScreen.changeState(this, this, (byte) 51);
                return;
            }
        }
        // An event cell starts its script, and that tile never counts toward an encounter.
        for (int i = 0; i < gameData2.map.events.length; i++) {
            if (gameData2.map.events[i].cell == hero.cellIndex) {
                startScript(gameData2.map.events[i].script);
                return;
            }
        }
        // Only finished tiles on stages with monsters count: with encounterSteps 12, the battle
        // starts on the twelfth such tile. attachData resets the count.
        if (gameData2.monsters.length > 0 && ++stepCount >= encounterSteps) {
            startBattle();
        }
    }

    /** one to animCount monsters of the stage, met on the field: the loading screen leads into the battle */
    private void startBattle() {
        // The enemy count is drawn up to animCount, and each enemy's record comes from a random
        // index into the stage's monster list; slot2 numbers the enemies 0, 1, 2 in order.
        BattleScene.enemies = new Monster[GameCanvas.randomInt(1, gameData2.animCount)];
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i] = new Monster();
            BattleScene.enemies[i].init(gameData2.monsters[GameCanvas.randomInt(0, gameData2.monsters.length - 1)]);
            BattleScene.enemies[i].slot2 = (byte) i;
        }
        // Battles met on the field can always be fled from.
        BattleScene.canEscape = true;
        canvas.loadingScreen.changeState(this, canvas.battleScene, (byte) 0);
    }

    /** the first follower steps onto the cell the leader left, the second onto the first one's */
    private void moveFollowers(short from) {
        // from carries the cell to step onto. When the first follower leaves cell 44 for the
        // leader's old cell 45, the second follower then targets 44. A null slot is skipped
        // without passing its cell on.
        for (int i = gameData2.map.actors.length - 2; i < gameData2.map.actors.length; i++) {
            GameData follower = gameData2.map.actors[i];
            if (follower == null) {
                continue;
            }
            short next = from;
            from = follower.cellIndex;
            // The direction is found by trying all four; a follower that is not next to its target
            // cell, such as one already standing on it, starts no step.
            for (byte dir = 0; dir < 4; dir++) {
                if (gameData2.map.step(follower.cellIndex, dir) == next) {
                    follower.setState(dir);
                    follower.turnsLeft = 0;
                    follower.cellX = 1;
                }
            }
        }
    }

    /**
     * Key -1 gives direction 0, -4 gives 1 and -2 gives 2; any other key, -3 included, gives 3.
     * These values index GameData2.dirDx, GameData2.dirDy and map.step.
     */
    private byte keyDirection(int key) {
        switch (key) {
            case -1:
                return 0;
            case -4:
                return 1;
            case -2:
                return 2;
            default:
                return 3;
        }
    }

    /** the camera centres the leader inside the map */
    private void followHero() {
        Hero hero = (Hero) heroes[0];
        // The view is 240 by 320 pixels and a tile is 24 wide, so adding 12 centres the leader's
        // tile. At x 300 on a 480-wide map this gives 300+12-120 = 192, below the limit of 240.
        // Near the left edge, or on a map narrower than the screen, the value clamps to 0.
        Hero.cameraX = Math.max(0, Math.min(hero.x + 12 - 120, gameData2.map.mapWidth - 240));
        Hero.cameraY = Math.max(0, Math.min(hero.y + 12 - 160, gameData2.map.mapHeight - 320));
    }

    /** runs a script from its start: its commands are set undone first */
    public void startScript(NpcAction[] commands) {
        // A null or empty script is ignored, so the leader keeps walking.
        if (commands == null || commands.length == 0) {
            return;
        }
        // Every command is rewound, so the same script runs again from its start on each talk or
        // visit.
        for (int i = 0; i < commands.length; i++) {
            commands[i].done = false;
            commands[i].found = false;
            commands[i].stepsLeft = commands[i].maxValue;
        }
        script = commands;
        scriptStep = 0;
        // Any leftover dialog is closed so that runScript does not wait on it.
        dialogLines = null;
        dialogPage = 0;
    }

    /** one tick of the running script: its command runs until done; a dialog waits for its pages */
    private void runScript() {
        // A shown dialog holds the script until handleKey closes its last page.
        if (dialogLines != null) {
            return;
        }
        NpcAction command = script[scriptStep];
        // The current command runs once per tick and the script moves on only when it sets done;
        // dialogPage restarts for the next command's dialog.
        command.execute();
        if (command.done) {
            dialogPage = 0;
            if (++scriptStep >= script.length) {
                // After the last command the script ends and the leader returns to the standing
                // pose.
                script = null;
                heroes[0].typeCode = 0;
                heroes[0].setFrame((short) -1, (short) -1);
            }
        }
    }

    public void paint() {
        drawField();
        if (pageId == 0) {
            if (dialogLines != null) {
                drawDialog();
            }
            return;
        }
        // Menu pages add the slot row and then their panel; a description page shares the panel of
        // the page it describes.
        drawSlotRow(262, 0, 1);
        switch (pageId) {
            case 2:
                drawStatsPage(32, 36);
                break;
            case 3:
            case 59:
                drawEquipmentPanel(32, 36);
                break;
            case 11:
            case 60:
            case 12:
            case 14:
            case 58:
            case 19:
            case 20:
            case 61:
            case 62:
                drawSkillPanel(32, 36);
                break;
            // The buy and sell quantity pages draw their list plus a box with a fixed label and
            // the current quantity.
            case 21:
            case 22:
                drawSkillPanel(32, 36);
                drawMessageBox("\u6570\u91cf\uff1a" + quantity);
                break;
            case 24:
            case 25:
            case 26:
            case 39:
            case 63:
            case 64:
            case 65:
            case 66:
                drawInventoryPanel(32, 36);
                break;
            case 31:
            case 32:
            case 57:
                drawHeroPanel(heroes[selectedIndex], 32, 36);
                break;
            case 36:
            case 38:
                drawTalentPage(32, 36);
                break;
            case 37:
                drawTalentPage(32, 36);
                drawMessageBox(soundPromptText);
                break;
            case 41:
                drawSkillsPage(32, 36);
                break;
            case 6:
            case 7:
                drawPartyPage(32, 36);
                break;
            // Slide pages, and any page not listed, fall here and draw both slide panels.
            default:
                drawSlideIn();
                drawSlideOut();
                break;
        }
        // The message is drawn last so it covers the page beneath it.
        if (message != null) {
            drawMessageBox(message);
        }
    }

    /** tiles, events, doors, then the actors and the leader from the top row down */
    private void drawField() {
        fillRectAligned(0, 0, 0, 240, 320, 0);
        StageMap map = gameData2.map;
        // Only visible tiles are drawn. At cameraX 100 the first column is 4, drawn at x -4, and
        // columns 4 to 15 cover the 240-pixel width, including the partial tiles at both edges.
        int firstColumn = Hero.cameraX / 24;
        int firstRow = Hero.cameraY / 24;
        for (int row = firstRow; row < map.rows && row <= firstRow + 320 / 24 + 1; row++) {
            for (int column = firstColumn; column < map.columns && column <= firstColumn + 240 / 24 + 1; column++) {
                int cell = row * map.columns + column;
                // tileImages gives the cell's sheet in MapImageCache; a negative entry or an
                // unloaded sheet leaves the cell undrawn.
                if (map.tileImages[cell] < 0 || MapImageCache.images[map.tileImages[cell]] == null) {
                    continue;
                }
                // tiles[cell] numbers the tile within its sheet row by row: a 120-pixel-wide sheet
                // holds 5 tiles per row, so tile 7 is taken from x 48, y 24.
                int perRow = MapImageCache.images[map.tileImages[cell]].getWidth() / 24;
                drawImageClipped(MapImageCache.images[map.tileImages[cell]], column * 24 - Hero.cameraX, row * 24 - Hero.cameraY,
                        24, 24, map.tiles[cell] % perRow * 24, map.tiles[cell] / perRow * 24);
            }
        }
        // An event's id indexes the 16-entry stopNpcImages table; an event without an image is
        // invisible but still starts its script in arrive().
        for (int i = 0; i < map.events.length; i++) {
            if (GameData.stopNpcImages[map.events[i].id] != null) {
                drawImageClipped(GameData.stopNpcImages[map.events[i].id], map.events[i].cell % map.columns * 24 - Hero.cameraX,
                        map.events[i].cell / map.columns * 24 - Hero.cameraY, 24, 24, 0, 0);
            }
        }
        for (int i = 0; i < map.exits.length; i++) {
            // Entry 4 of an exit is its door image, with a negative value meaning none; it indexes
            // the two-entry doorNpcImages table.
            if (map.exits[i][4] >= 0 && GameData.doorNpcImages[map.exits[i][4]] != null) {
                drawImageClipped(GameData.doorNpcImages[map.exits[i][4]], map.exits[i][0] % map.columns * 24 - Hero.cameraX,
                        map.exits[i][0] / map.columns * 24 - Hero.cameraY, 24, 24, 0, 0);
            }
        }
        // One extra slot holds the leader; an actor is drawn only when it is active and its sprite
        // slot is loaded.
        GameData[] shown = new GameData[map.actors.length + 1];
        int count = 0;
        for (int i = 0; i < map.actors.length; i++) {
            if (map.actors[i] != null && map.actors[i].isActive && GameData.sprites[map.actors[i].spriteSlot] != null) {
                shown[count++] = map.actors[i];
            }
        }
        if (Hero.visible) {
            shown[count++] = (Hero) heroes[0];
        }
        // Insertion sort by y draws higher actors first so lower ones overlap them; actors with
        // equal y keep their order, with the leader after the actors.
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && shown[j - 1].y > shown[j].y; j--) {
                GameData swap = shown[j];
                shown[j] = shown[j - 1];
                shown[j - 1] = swap;
            }
        }
        for (int i = 0; i < count; i++) {
            // The leader uses Hero.animation. frameX picks the action and turnsLeft modulo the
            // frame count picks the frame, so both the walk countdown and GameData's idle counters
            // drive the animation; x is offset by 12 to the tile centre.
            Sprite sprite = shown[i] == heroes[0] ? Hero.animation : GameData.sprites[shown[i].spriteSlot];
            sprite.setAction(shown[i].frameX);
            sprite.setFrame(shown[i].turnsLeft % sprite.frameCount());
            drawSprite(sprite, shown[i].x + 12 - Hero.cameraX, shown[i].y - Hero.cameraY, -1, shown[i].frameY == 1);
        }
    }

    private void drawDialog() {
        String[] lines = dialogLines[dialogPage];
        // The box sits on the bottom edge and grows with the page: with lineHeight 16, three lines
        // give a height of 68, so the box starts at y 252 and the first line at y 262.
        int height = lines.length * GameData2.lineHeight + 20;
        draw9PatchFrame(0, 320 - height, 240, height);
        for (int i = 0; i < lines.length; i++) {
            drawTextAligned(lines[i], 0xFFFFFF, GameData2.smallFont, 22, 320 - height + 10 + i * GameData2.lineHeight, 0);
        }
    }

    /** starts a slide; update() moves on to the page after it */
    private void slide(int page) {
        // slideProgress restarts so each slide lasts a full ten ticks.
        slideProgress = 0;
        changePage(pageId, (byte) page);
    }

    /** the page a slide leads to: a panel sliding in, or the next slide, or the bar */
    private byte afterSlide(byte page) {
        // Some slides chain, such as -29 to -30 to the save page 7, giving an outgoing and an
        // incoming slide of ten ticks each. Unlisted pages, such as -4, -6, -12, -20 and -24 used
        // when closing a page, lead back to the bar.
        switch (page) {
            case -3:
                return 2;
            case -5:
            case -10:
                return 3;
            case -7:
                return -8;
            case -8:
                return 11;
            case -9:
                return -10;
            case -11:
                return 12;
            case -13:
                return 19;
            case -15:
                return 20;
            case -14:
            case -16:
                return 36;
            case -17:
                return 24;
            case -21:
                return 25;
            case -18:
            case -22:
                return 38;
            case -19:
                return 31;
            case -23:
            case -28:
            case -32:
            case -36:
                return 41;
            case -25:
                return -26;
            case -26:
                return 37;
            case -27:
                return -28;
            case -29:
                return -30;
            case -30:
                return 7;
            case -31:
                return -32;
            case -33:
                return -34;
            case -34:
                return 6;
            case -35:
                return -36;
            default:
                return 1;
        }
    }

    /** the next (step 1) or previous (step -1) hero of the party after index */
    private byte nextHero(int index, int step) {
        do {
            // Adding heroCount keeps the index non-negative when stepping back: from 0 with three
            // heroes, (0-1+3)%3 is 2. Heroes without isMoving are skipped, so the loop needs at
            // least one hero with it set; the result may be index itself.
            index = (index + step + heroCount) % heroCount;
        } while (!heroes[index].isMoving);
        return (byte) index;
    }

    /** the list of a page for the tab shown; the cursor stays inside it */
    private void buildList(byte page) {
        displayList.removeAllElements();
        // The stock is chosen before the switch: the shop row for page 19 and the forge row for
        // every other page, though only page 24 uses it.
        short[] stock = page == 19 ? GameData2.shopStock[shopLevel] : GameData2.forgeStock[shopLevel];
        switch (page) {
            case 11:
                // The equipment list shows the slot chosen on page 3 and passes the selected hero
                // as its filter.
                tabIndex = subMenuIndex;
                buildTab(subMenuIndex, selectedIndex);
                break;
            case 12:
                buildTab(tabIndex, (byte) 3);
                break;
            case 20:
                buildTab(tabIndex, (byte) 4);
                break;
            case 25:
                buildTab(tabIndex, (byte) 5);
                break;
            case 39:
                buildConsumableList((byte) 4);
                break;
            case 19:
            case 24:
                // Shop and forge pages list their stock by tab: 0 to 3 are the kinds of equipment,
                // 4 consumables, and any other tab materials.
                for (int i = 0; i < stock.length; i++) {
                    switch (tabIndex) {
                        case 0:
                            addWeaponToList(stock[i]);
                            break;
                        case 1:
                            addArmorToList(stock[i]);
                            break;
                        case 2:
                            addRingToList(stock[i]);
                            break;
                        case 3:
                            addBootsToList(stock[i]);
                            break;
                        case 4:
                            addConsumableToList(stock[i]);
                            break;
                        default:
                            addMaterialToList(stock[i]);
                            break;
                    }
                }
                break;
        }
        // A cursor past the end, as after a tab change or an item used up, goes back to the top;
        // an empty list leaves nothing hovered.
        if (scrollTop >= displayList.size()) {
            scrollTop = 0;
            scrollIndex = 0;
        }
        hoveredItem = displayList.isEmpty() ? null : (PackedRecord) displayList.elementAt(scrollTop);
    }

    /** tabs 0-3 are the four kinds of equipment (filter as build*List takes it), 4 potions, 5 other items */
    private void buildTab(byte tab, byte filter) {
        switch (tab) {
            case 0:
                buildWeaponList(filter);
                break;
            case 1:
                buildArmorList(filter);
                break;
            case 2:
                buildRingList(filter);
                break;
            case 3:
                buildBootsList(filter);
                break;
            case 4:
                buildPotionList();
                break;
            default:
                buildConsumableList((byte) 0);
                break;
        }
    }

    /** the keys of a list page: the cursor, the tabs (up to lastTab), a description; true when the key was used */
    private boolean listKey(int key, int lastTab, int descriptionPage) {
        switch (key) {
            // moveCursor keeps scrollTop inside the list, paging by pageSize.
            case -1:
            case -2:
                scrollTop = moveCursor(key, displayList.size(), pageSize, scrollTop);
                hoveredItem = displayList.isEmpty() ? null : (PackedRecord) displayList.elementAt(scrollTop);
                return true;
            case -3:
            case -4:
                if (lastTab > 0) {
                    // Key -4 adds 1 and key -3 adds lastTab, which is one step back: with lastTab
                    // 5, tab 0 goes to 5. With lastTab 0 the tab cannot change, but the key is
                    // still taken.
                    tabIndex = (byte) ((tabIndex + (key == -4 ? 1 : lastTab)) % (lastTab + 1));
                    scrollTop = 0;
                    scrollIndex = 0;
                    buildList(pageId);
                }
                return true;
            // Key 51 opens a description only over a hovered item, and remembers this page so any
            // key comes back to it.
            case 51:
                if (hoveredItem != null) {
                    returnPage = pageId;
                    textPhase = 0;
                    changePage(pageId, (byte) descriptionPage);
                }
                return true;
        }
        return false;
    }

    /** the keys of the menu pages */
    private void menuKey(int key) {
        switch (pageId) {
            case 1:
                // The bar has seven entries; adding 6 steps back one, modulo 7.
                if (key == -3 || key == -4) {
                    menuPage = (byte) ((menuPage + (key == -4 ? 1 : 6)) % 7);
                } else if (key == -7) {
                    changePage(pageId, (byte) 0);
                } else if (key == -6) {
                    // The entry and a cleared selection are kept, and menuPage is reset because it
                    // is reused as the cursor of the shop, forge and system menus.
                    barEntry = menuPage;
                    selectedIndex = 0;
                    activeHero = heroes[0];
                    subMenuIndex = 0;
                    tabIndex = 0;
                    scrollTop = 0;
                    scrollIndex = 0;
                    // Bar entries in order: status, equipment, items and skills open through a
                    // slide, shop 36 and forge 38 open directly, and system opens through a slide.
                    int[] entries = {-3, -5, -11, -19, 36, 38, -23};
                    menuPage = 0;
                    if (entries[barEntry] < 0) {
                        slide(entries[barEntry]);
                    } else {
                        changePage(pageId, (byte) entries[barEntry]);
                    }
                }
                break;
            case 2:
                if (key == -3 || key == -4) {
                    selectedIndex = nextHero(selectedIndex, key == -4 ? 1 : -1);
                } else if (key == -7) {
                    // Slide -4 is not listed in afterSlide, so it leads back to the bar.
                    slide(-4);
                }
                break;
            case 3:
                if (key == -3 || key == -4) {
                    selectedIndex = nextHero(selectedIndex, key == -4 ? 1 : -1);
                    activeHero = heroes[selectedIndex];
                } else if (key == -1 || key == -2) {
                    // Equipment slots cycle 0 to 3; key -1 adds 3, which is one step back.
                    subMenuIndex = (byte) ((subMenuIndex + (key == -2 ? 1 : 3)) % 4);
                } else if (key == -6) {
                    scrollTop = 0;
                    scrollIndex = 0;
                    // Slide -7 leads to -8 and then to the equipment list 11 for this slot.
                    slide(-7);
                } else if (key == 51) {
                    returnPage = pageId;
                    textPhase = 0;
                    changePage(pageId, (byte) 59);
                } else if (key == -7) {
                    slide(-6);
                }
                break;
            case 11:
                // Keys -6 and -7 both leave the list through slide -9 back to page 3; -6 first
                // equips the hovered item.
                if (!listKey(key, 0, 60) && (key == -6 || key == -7)) {
                    if (key == -6 && hoveredItem != null) {
                        equipItem(hoveredItem);
                    }
                    slide(-9);
                }
                break;
            case 12:
                if (!listKey(key, 5, 58)) {
                    // Only potions, on tab 4, can be used from here; page 14 then picks the hero.
                    if (key == -6 && hoveredItem != null && tabIndex == 4) {
                        selectedItem = hoveredItem;
                        changePage(pageId, (byte) 14);
                    } else if (key == -7) {
                        slide(-12);
                    }
                }
                break;
            case 14:
                if (key == -3 || key == -4) {
                    selectedIndex = nextHero(selectedIndex, key == -4 ? 1 : -1);
                } else if (key == -6) {
                    // useItem may move from page 14 back to 12 when the last unit of the item is
                    // used.
                    useItem(heroes[selectedIndex], selectedItem);
                } else if (key == -7) {
                    changePage(pageId, (byte) 12);
                }
                break;
            case 31:
                if (key == -3 || key == -4) {
                    selectedIndex = nextHero(selectedIndex, key == -4 ? 1 : -1);
                    scrollTop = 0;
                    scrollIndex = 0;
                } else if (key == -1 || key == -2) {
                    // The skill cursor runs over the hero's skillCount skills, with no list behind
                    // it.
                    scrollTop = moveCursor(key, heroes[selectedIndex].skillCount, pageSize, scrollTop);
                } else if (key == 51) {
                    returnPage = pageId;
                    textPhase = 0;
                    changePage(pageId, (byte) 57);
                } else if (key == -7) {
                    slide(-20);
                } else if (key == -6) {
                    Skill skill = heroes[selectedIndex].skills[scrollTop];
                    // Only skills 1, 6 and 9 work on the field; other skills are ignored. The
                    // target starts on the caster.
                    if (skill.skillId == 1 || skill.skillId == 6 || skill.skillId == 9) {
                        if (heroes[selectedIndex].mp < skill.mpCost) {
                            message = "\u6cd5\u529b\u4e0d\u8db3";
                        } else {
                            targetIndex = selectedIndex;
                            changePage(pageId, (byte) 32);
                        }
                    }
                }
                break;
            case 32:
                if (key == -3 || key == -4) {
                    targetIndex = nextHero(targetIndex, key == -4 ? 1 : -1);
                } else if (key == -7) {
                    changePage(pageId, (byte) 31);
                } else if (key == -6) {
                    Skill skill = heroes[selectedIndex].skills[scrollTop];
                    // A fallen or full-health target gets a message instead. After a cast, the
                    // page returns to 31 once the caster's mp is below the cost.
                    if (!heroes[targetIndex].isActive) {
                        message = "\u65e0\u6548\u76ee\u6807";
                    } else if (heroes[targetIndex].hp == heroes[targetIndex].maxHp) {
                        message = "\u5c5e\u6027\u5df2\u6ee1";
                    } else {
                        useSkill(heroes[targetIndex], skill.skillId);
                        if (heroes[selectedIndex].mp < skill.mpCost) {
                            changePage(pageId, (byte) 31);
                        }
                    }
                }
                break;
            case 36:
            case 38:
                if (key == -1 || key == -2) {
                    // Shop and forge have two entries, so 1 - menuPage toggles between them.
                    menuPage = (byte) (1 - menuPage);
                } else if (key == -7) {
                    changePage(pageId, (byte) 1);
                } else if (key == -6) {
                    tabIndex = 0;
                    scrollTop = 0;
                    scrollIndex = 0;
                    // In the shop, buying goes via -13 to page 19 and selling via -15 to 20; in
                    // the forge, recipes go via -17 to 24 and enhancing via -21 to 25.
                    slide(pageId == 36 ? (menuPage == 0 ? -13 : -15) : (menuPage == 0 ? -17 : -21));
                }
                break;
            case 19:
            case 20:
                // pageId + 42 gives description page 61 for buying and 62 for selling.
                if (!listKey(key, 5, pageId + 42)) {
                    if (key == -6 && hoveredItem != null) {
                        quantity = 1;
                        // The quantity pages are 21 and 22, two above their lists, and start at 1.
                        changePage(pageId, (byte) (pageId + 2));
                    } else if (key == -7) {
                        slide(pageId == 19 ? -14 : -16);
                    }
                }
                break;
            case 21:
            case 22: {
                // Kinds 0, 1, 2 and 7 do not stack; they are also the kinds whose bonuses saveGame
                // writes per item.
                boolean stacks = hoveredItem.kind != 0 && hoveredItem.kind != 1 && hoveredItem.kind != 2 && hoveredItem.kind != 7;
                // Buying allows up to 99; selling allows up to the count held (valid) for a
                // stacking item and only 1 otherwise.
                int most = pageId == 21 ? 99 : (stacks ? hoveredItem.valid : 1);
                if (key == -3 || key == -2) {
                    // The count wraps: below 1 it goes to most, and above most back to 1, so with
                    // most 99 one step down from 1 gives 99.
                    quantity = quantity > 1 ? quantity - 1 : most;
                } else if (key == -4 || key == -1) {
                    quantity = quantity < most ? quantity + 1 : 1;
                } else if (key == -7) {
                    changePage(pageId, (byte) (pageId - 2));
                } else if (key == -6) {
                    if (pageId == 21) {
                        buy(hoveredItem, stacks);
                    } else {
                        // Selling pays a quarter of the price, rounded down per item: a price of
                        // 30 gives 7, so three sold bring 21.
                        BattleUnit.gold += hoveredItem.spirit / 4 * quantity;
                        for (int i = 0; i < quantity; i++) {
                            removeItemObject(hoveredItem);
                        }
                        changePage(pageId, (byte) 20);
                    }
                }
                break;
            }
            case 24:
                if (!listKey(key, 5, 63)) {
                    if (key == -6 && hoveredItem != null) {
                        // The recipe is loaded into a fresh record, and applyStatGains fills the
                        // emptied displayList with its materials, which forge reads; the first
                        // material is hovered.
                        selectedItem = new PackedRecord();
                        selectedItem.loadRecord(hoveredItem.index);
                        displayList.removeAllElements();
                        applyStatGains(selectedItem);
                        scrollTop = 0;
                        scrollIndex = 0;
                        hoveredItem = (PackedRecord) displayList.elementAt(0);
                        changePage(pageId, (byte) 26);
                    } else if (key == -7) {
                        slide(-18);
                    }
                }
                break;
            case 26:
                if (key == -1 || key == -2) {
                    // mode serves as both the material count and the page size of the cursor.
                    scrollTop = moveCursor(key, selectedItem.mode, selectedItem.mode, scrollTop);
                    hoveredItem = (PackedRecord) displayList.elementAt(scrollTop);
                } else if (key == 51) {
                    returnPage = pageId;
                    textPhase = 0;
                    changePage(pageId, (byte) 64);
                } else if (key == -7) {
                    changePage(pageId, (byte) 24);
                } else if (key == -6) {
                    forge(selectedItem);
                }
                break;
            case 25:
                // Enhancing lists only the four equipment tabs, 0 to 3.
                if (!listKey(key, 3, 65)) {
                    if (key == -6 && hoveredItem != null) {
                        enhanceTarget = hoveredItem;
                        scrollTop = 0;
                        scrollIndex = 0;
                        changePage(pageId, (byte) 39);
                    } else if (key == -7) {
                        slide(-22);
                    }
                }
                break;
            case 39:
                if (!listKey(key, 0, 66)) {
                    if (key == -6 && hoveredItem != null) {
                        // Keys -6 and -7 both return to the enhance list; -6 first enhances the
                        // target chosen on page 25 with the hovered material.
                        enhanceItem(enhanceTarget, hoveredItem);
                        message = "\u5f3a\u5316\u6210\u529f";
                    }
                    if (key == -6 || key == -7) {
                        scrollTop = 0;
                        scrollIndex = 0;
                        changePage(pageId, (byte) 25);
                    }
                }
                break;
            case 41:
                if (key == -1 || key == -2) {
                    // The system menu has five entries; key -1 adds 4, which is one step back.
                    menuPage = (byte) ((menuPage + (key == -2 ? 1 : 4)) % 5);
                } else if (key == -7) {
                    slide(-24);
                } else if (key == -6) {
                    switch (menuPage) {
                        case 0:
                        case 1:
                            // Save (0) and load (1) refresh the slot records and start on slot 0
                            // before sliding to page 7 or 6.
                            TitleScreen.loadRecords();
                            cursor = 0;
                            setHoverText(slotSelection[cursor]);
                            textPhase = 0;
                            slide(menuPage == 0 ? -29 : -33);
                            break;
                        case 2:
                            // The sound page's cursor starts on the current setting: 0 for on, 1
                            // for off.
                            menuPage = (byte) (musicEnabled ? 0 : 1);
                            slide(-25);
                            break;
                        case 3:
                            // Returning to the title clears the session and the NPC tables before
                            // the loading screen opens page 13 of the title screen.
                            reset();
                            load();
                            canvas.loadingScreen.changeState(this, canvas.titleScreen, (byte) 13);
                            break;
                        default:
                            changePage(pageId, (byte) 0);
                            break;
                    }
                }
                break;
            case 37:
                if (key == -1 || key == -2) {
                    menuPage = (byte) (1 - menuPage);
                } else if (key == -6 || key == -7) {
                    if (key == -6) {
                        // Key -6 applies the choice, while -7 leaves the setting as it was;
                        // menuPage 2 then puts the system cursor back on the sound entry.
                        musicEnabled = menuPage == 0;
                        if (musicEnabled) {
                            playSound(musicCategory, -1);
                        } else {
                            stopAllSounds();
                        }
                    }
                    menuPage = 2;
                    slide(-27);
                }
                break;
            case 6:
            case 7:
                if (key == -1 || key == -2) {
                    // There are three save slots; key -1 adds 2, which is one step back.
                    cursor = (byte) ((cursor + (key == -2 ? 1 : 2)) % 3);
                    setHoverText(slotSelection[cursor]);
                    textPhase = 0;
                } else if (key == -7) {
                    // Leaving puts the system cursor back on the save or load entry before sliding
                    // to page 41.
                    menuPage = (byte) (pageId == 7 ? 0 : 1);
                    slide(pageId == 7 ? -31 : -35);
                } else if (key == -6 && pageId == 7) {
                    boolean saved = saveGame(cursor);
                    setHoverText(slotSelection[cursor]);
                    message = saved ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25";
                } else if (key == -6 && TitleScreen.recordSlotValid[cursor] > -1) {
                    canvas.titleScreen.loadGame(cursor);
                    canvas.loadingScreen.changeState(this, this, (byte) 54);
                }
                break;
        }
    }

    /** a potion on a hero of the party: a fallen one takes only a revive, a healthy one no more than full */
    private void useItem(BattleUnit hero, PackedRecord item) {
        // A fallen hero takes only kind 10, which revives through regenerate first; kind 9 can be
        // used even when hp and mp are full.
        if (!hero.isActive && item.kind != 10) {
            message = "\u65e0\u6548\u76ee\u6807";
        } else if (hero.isActive && item.kind != 9 && hero.hp == hero.maxHp && hero.mp == hero.maxMp) {
            message = "\u5c5e\u6027\u5df2\u6ee1";
        } else {
            if (!hero.isActive) {
                hero.regenerate();
            }
            applyItemStats(hero, item);
            // The items list is rebuilt so the counts update; once the last unit is gone, the page
            // returns to the items list.
            buildList((byte) 12);
            if (!containsItem(item)) {
                changePage(pageId, (byte) 12);
            }
        }
    }

    /** quantity of an item from the shop at its price; a stack holds 99 at most */
    private void buy(PackedRecord item, boolean stacks) {
        // The limit counts what is held plus the quantity: holding 95 and buying 5 makes 100,
        // which is refused. Non-stacking items skip this check.
        if (stacks && countItem(item) + quantity > 99) {
            message = "\u7269\u54c1\u5df2\u6ee1";
        } else if (BattleUnit.gold < item.spirit * quantity) {
            message = "\u91d1\u94b1\u4e0d\u8db3";
        } else {
            // The price, spirit times quantity, is taken once, followed by one addItem per unit.
            BattleUnit.gold -= item.spirit * quantity;
            for (int i = 0; i < quantity; i++) {
                addItem(item.index);
            }
            changePage(pageId, (byte) 19);
        }
    }

    /** the recipe's materials (in displayList) and its cost make the item */
    private void forge(PackedRecord recipe) {
        // The recipe's three material ids pair by position with the three counts needed.
        short[] ids = {recipe.skillId, recipe.power, recipe.cost};
        byte[] counts = {recipe.targetType, recipe.range, recipe.animId};
        // Each listed material is matched to its pair by id, falling to the third pair when it
        // matches neither of the first two. Every check runs before anything is removed, so a
        // failed forge changes nothing.
        for (int i = 0; i < displayList.size(); i++) {
            PackedRecord material = (PackedRecord) displayList.elementAt(i);
            if (countItem(material) < counts[material.index == ids[0] ? 0 : material.index == ids[1] ? 1 : 2]) {
                message = "\u6750\u6599\u4e0d\u8db3";
                return;
            }
        }
        if (BattleUnit.gold < recipe.exp) {
            message = "\u91d1\u94b1\u4e0d\u8db3";
            return;
        }
        // A count of 0 removes nothing for that id.
        for (int i = 0; i < ids.length; i++) {
            for (int n = 0; n < counts[i]; n++) {
                removeItem(ids[i]);
            }
        }
        BattleUnit.gold -= recipe.exp;
        addItem(recipe.index);
        message = "\u953b\u9020\u6210\u529f";
        scrollTop = 0;
        scrollIndex = 0;
        changePage(pageId, (byte) 24);
    }

    /** writes the game into a save slot in the layout TitleScreen.loadGame reads; false when the record store did not take it */
    public boolean saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        RecordStore store = null;
        boolean saved = false;
        try {
            // The order of writes is the format: a header, then GameData2.slotCount heroes, the
            // inventory and the four NPC tables. Any change here must match TitleScreen.loadGame.
            out.writeByte(heroes[0].rank);
            out.writeLong(lastTickTime);
            out.writeByte(BattleUnit.defaultLevel);
            out.writeShort(BattleUnit.heroCell);
            out.writeByte(heroes[0].direction);
            out.writeInt(BattleUnit.gold);
            out.writeByte(gameData2.stageId);
            out.writeByte(partySize);
            out.writeByte(heroCount);
            for (int i = 0; i < GameData2.slotCount; i++) {
                BattleUnit h = heroes[i];
                // Each hero writes 18 bytes of small fields, the weapon id with its bonuses, the
                // armour and ring ids, the boots id with its bonuses, four codes, ten stats,
                // experience, next-level experience and isMoving.
                out.write(new byte[] {h.facing, h.row, h.column, h.slot, h.rank, h.animFrame, h.animTimer, h.skillPower,
                        h.skillCost, h.skillRange, h.skillCooldown, h.buffTurns, h.debuffTurns, h.shieldAmount,
                        h.healAmount, h.poisonAmount, h.burnAmount, h.freezeAmount});
                out.writeShort(h.weaponId);
                writeStats(out, h.weapon);
                out.writeShort(h.armorId);
                out.writeShort(h.ringId);
                out.writeShort(h.bootsId);
                writeStats(out, h.boots);
                out.write(new byte[] {h.stateCode, h.actionCode, h.phaseCode, h.animCode});
                short[] stats = {h.hp, h.mp, h.maxHp, h.maxMp, h.attack, h.defense, h.agility, h.luck, h.speed, h.critRate};
                for (int s = 0; s < stats.length; s++) {
                    out.writeShort(stats[s]);
                }
                out.writeInt(h.experience);
                out.writeInt(h.nextLevelExp);
                out.writeBoolean(h.isMoving);
            }
            out.writeShort(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                PackedRecord item = (PackedRecord) inventory.elementAt(i);
                out.writeShort(item.index);
                // Only kinds 0, 1, 2 and 7 carry bonuses; every item ends with its count byte.
                if (item.kind == 0 || item.kind == 1 || item.kind == 2 || item.kind == 7) {
                    writeStats(out, item);
                }
                out.writeByte(item.valid);
            }
            // The NPC tables are written as story flags, recruit flags, switch values and var
            // values, 85 entries each.
            for (int i = 0; i < GameData.storyFlags.length; i++) {
                out.writeBoolean(GameData.storyFlags[i]);
            }
            for (int i = 0; i < GameData.recruitFlags.length; i++) {
                out.writeBoolean(GameData.recruitFlags[i]);
            }
            for (int i = 0; i < GameData.switchValues.length; i++) {
                out.writeShort(GameData.switchValues[i]);
            }
            for (int i = 0; i < GameData.varValues.length; i++) {
                out.writeShort(GameData.varValues[i]);
            }
            TitleScreen.loadRecords();
            // RMS record ids start at 1, so slot 0 is record 1. The store is opened without being
            // created, so a missing store or record ends in the catch and the method returns
            // false.
            store = RecordStore.openRecordStore("RMS", false);
            store.setRecord(slot + 1, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
            TitleScreen.closeQuietly(store);
        }
        // The slot records are reread after either outcome.
        TitleScreen.loadRecords();
        return saved;
    }

    /** an item's eight bonuses and its enhancement count */
    private void writeStats(DataOutputStream out, PackedRecord item) throws IOException {
        // Each item takes eight shorts and one byte, 17 bytes in all.
        short[] stats = {item.hp, item.mp, item.attack, item.defense, item.agility, item.luck, item.speed, item.critRate};
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        out.writeByte(item.colorIndex);
    }

    /** back to a fresh session: no party, items, gold, story progress or battle rewards */
    public void reset() {
        // The starting values are one hero counted, party size 0, 500 gold, shop level 0 and the
        // leader shown.
        inventory.removeAllElements();
        heroCount = 1;
        partySize = 0;
        BattleUnit.defaultLevel = 0;
        BattleUnit.heroCell = 0;
        BattleUnit.gold = 500;
        Monster.minions = null;
        Monster.expReward = 0;
        Monster.goldReward = 0;
        script = null;
        dialogLines = null;
        Hero.visible = true;
        shopLevel = 0;
    }

    /** the NPC tables as at start-up: every NPC on its map's own cell */
    public void load() {
        // -1 in both tables places each NPC on its map's own cell, as GameData describes; the
        // boolean flags are not touched here.
        for (int i = 0; i < GameData.switchValues.length; ++i) {
            GameData.switchValues[i] = -1;
        }
        for (int i = 0; i < GameData.varValues.length; ++i) {
            GameData.varValues[i] = -1;
        }
    }
}
