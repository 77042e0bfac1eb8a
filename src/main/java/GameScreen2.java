/**
 * The field: the map of the current stage with its actors and the leader, the scripts
 * of NPCs and events, and the dialog box. Page 0 is walking.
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
    static Stage gameData2 = new Stage();
    /** the dialog to show, page by page; null: none */
    static String[][] dialogLines;
    static boolean pendingScene;
    static byte stage;
    /** steps since the last encounter, and steps to the next */
    static int stepCount;
    static byte encounterSteps;

    /** save-slot cursor */
    byte cursor;
    /** a new game: the leader starts on the stage's start cell */
    boolean needsReload;
    /** the script running, its command, and the dialog page shown */
    NpcAction[] script;
    int scriptStep;
    int dialogPage;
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
        gameData = canvas;
        if (needsReload) {
            heroes[0].setAction(gameData2.map.startCell, gameData2.map.startDirection);
            needsReload = false;
        }
        Field hero = (Field) heroes[0];
        hero.cellIndex = BattleUnit.defaultHp;
        hero.x = (short) (BattleUnit.defaultHp % gameData2.map.columns * 24);
        hero.y = (short) (BattleUnit.defaultHp / gameData2.map.columns * 24);
        hero.cellX = -1;
        hero.turnsLeft = 0;
        hero.typeCode = 0;
        hero.setFrame((short) -1, (short) -1);
        heldKey = 0;
        tappedKey = 0;
        script = null;
        dialogLines = null;
        stepCount = 0;
        encounterSteps = (byte) GameCanvas.randomInt(gameData2.minEncounter, gameData2.maxEncounter);
        followHero();
        pageId = 0;
    }

    public void tick() {
        heldKey = 0;
        tappedKey = 0;
    }

    public void handleInput(byte from, byte to) {
    }

    public void handleRelease(byte from, byte to) {
    }

    public void handleKey(int key) {
        switch (pageId) {
            case 0:
                if (dialogLines != null) {
                    if (key == -6 && ++dialogPage >= dialogLines.length) {
                        dialogLines = null;
                        dialogPage = 0;
                    }
                } else if (script == null) {
                    walkKey(key);
                }
                break;
        }
    }

    public void handleKeyRelease(int key) {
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
                heldKey = key;
                tappedKey = key;
                break;
            case -6: {
                Field hero = (Field) heroes[0];
                if (hero.cellX > 0) {
                    break;
                }
                short facing = gameData2.map.step(hero.cellIndex, hero.team);
                for (int i = 0; i < gameData2.map.actors.length - 2; i++) {
                    GameData npc = gameData2.map.actors[i];
                    if (npc.isActive && npc.cellIndex == facing) {
                        npc.setState((byte) ((hero.team + 2) % 4));
                        npc.setFrame((short) -1, (short) -1);
                        startScript(npc.script);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void hide() {
        switch (pageId) {
            case 0:
                if (script != null) {
                    runScript();
                } else {
                    walk();
                }
                break;
        }
    }

    /** one tick of the leader's walk; a finished tile may lead through an exit or start an event */
    private void walk() {
        Field hero = (Field) heroes[0];
        if (hero.cellX <= 0 && (heldKey != 0 || tappedKey != 0)) {
            short from = hero.cellIndex;
            hero.setState(keyDirection(heldKey != 0 ? heldKey : tappedKey));
            tappedKey = 0;
            hero.turnsLeft = 0;
            hero.cellX = 1;
            hero.endTurn();
            if (hero.cellX > 0) {
                moveFollowers(from);
            }
        } else if (hero.cellX > 0) {
            hero.endTurn();
            if (hero.cellX == 0) {
                arrive(hero);
            }
        }
        hero.typeCode = (byte) (hero.cellX > 0 ? 1 : 0);
        hero.setFrame((short) -1, (short) -1);
        for (int i = gameData2.map.actors.length - 2; i < gameData2.map.actors.length; i++) {
            if (gameData2.map.actors[i] != null && gameData2.map.actors[i].cellX > 0) {
                gameData2.map.actors[i].endTurn();
                gameData2.map.actors[i].typeCode = 1;
                gameData2.map.actors[i].setFrame((short) -1, (short) -1);
            }
        }
        followHero();
    }

    private void arrive(Field hero) {
        hero.cellX = -1;
        for (int i = 0; i < gameData2.map.exits.length; i++) {
            short[] exit = gameData2.map.exits[i];
            if (exit[0] == hero.cellIndex) {
                loadStage(exit[1]);
                hero.setAction(exit[2], (byte) exit[3]);
                gameData.monsters.changeState(this, this, (byte) 51);
                return;
            }
        }
        for (int i = 0; i < gameData2.map.events.length; i++) {
            if (gameData2.map.events[i].cell == hero.cellIndex) {
                startScript(gameData2.map.events[i].script);
                return;
            }
        }
        if (gameData2.monsters.length > 0 && ++stepCount >= encounterSteps) {
            startBattle();
        }
    }

    /** one to animCount monsters of the stage, met on the field: the loading screen leads into the battle */
    private void startBattle() {
        BattleScene.enemies = new Monster[GameCanvas.randomInt(1, gameData2.animCount)];
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i] = new Monster();
            BattleScene.enemies[i].init(gameData2.monsters[GameCanvas.randomInt(0, gameData2.monsters.length - 1)]);
            BattleScene.enemies[i].slot2 = (byte) i;
        }
        BattleScene.canEscape = true;
        gameData.monsters.changeState(this, gameData.effects, (byte) 0);
    }

    /** the first follower steps onto the cell the leader left, the second onto the first one's */
    private void moveFollowers(short from) {
        for (int i = gameData2.map.actors.length - 2; i < gameData2.map.actors.length; i++) {
            GameData follower = gameData2.map.actors[i];
            if (follower == null) {
                continue;
            }
            short next = from;
            from = follower.cellIndex;
            for (byte dir = 0; dir < 4; dir++) {
                if (gameData2.map.step(follower.cellIndex, dir) == next) {
                    follower.setState(dir);
                    follower.turnsLeft = 0;
                    follower.cellX = 1;
                }
            }
        }
    }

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
        Field hero = (Field) heroes[0];
        Field.cameraX = Math.max(0, Math.min(hero.x + 12 - 120, gameData2.map.mapWidth - 240));
        Field.cameraY = Math.max(0, Math.min(hero.y + 12 - 160, gameData2.map.mapHeight - 320));
    }

    /** runs a script from its start: its commands are set undone first */
    public void startScript(NpcAction[] commands) {
        if (commands == null || commands.length == 0) {
            return;
        }
        for (int i = 0; i < commands.length; i++) {
            commands[i].done = false;
            commands[i].found = false;
            commands[i].stepsLeft = commands[i].maxValue;
        }
        script = commands;
        scriptStep = 0;
        dialogLines = null;
        dialogPage = 0;
    }

    /** one tick of the running script: its command runs until done; a dialog waits for its pages */
    private void runScript() {
        if (dialogLines != null) {
            return;
        }
        NpcAction command = script[scriptStep];
        command.execute();
        if (command.done) {
            dialogPage = 0;
            if (++scriptStep >= script.length) {
                script = null;
                heroes[0].typeCode = 0;
                heroes[0].setFrame((short) -1, (short) -1);
            }
        }
    }

    public void show() {
        switch (pageId) {
            case 0:
                drawField();
                if (dialogLines != null) {
                    drawDialog();
                }
                break;
        }
    }

    /** tiles, events, doors, then the actors and the leader from the top row down */
    private void drawField() {
        fillRectAligned(0, 0, 0, 240, 320, 0);
        StageMap map = gameData2.map;
        int firstColumn = Field.cameraX / 24;
        int firstRow = Field.cameraY / 24;
        for (int row = firstRow; row < map.rows && row <= firstRow + 320 / 24 + 1; row++) {
            for (int column = firstColumn; column < map.columns && column <= firstColumn + 240 / 24 + 1; column++) {
                int cell = row * map.columns + column;
                if (map.tileImages[cell] < 0 || MapImageCache.images[map.tileImages[cell]] == null) {
                    continue;
                }
                int perRow = MapImageCache.images[map.tileImages[cell]].getWidth() / 24;
                drawImageClipped(MapImageCache.images[map.tileImages[cell]], column * 24 - Field.cameraX, row * 24 - Field.cameraY,
                        24, 24, map.tiles[cell] % perRow * 24, map.tiles[cell] / perRow * 24);
            }
        }
        for (int i = 0; i < map.events.length; i++) {
            if (GameData.stopNpcImages[map.events[i].id] != null) {
                drawImageClipped(GameData.stopNpcImages[map.events[i].id], map.events[i].cell % map.columns * 24 - Field.cameraX,
                        map.events[i].cell / map.columns * 24 - Field.cameraY, 24, 24, 0, 0);
            }
        }
        for (int i = 0; i < map.exits.length; i++) {
            if (map.exits[i][4] >= 0 && GameData.doorNpcImages[map.exits[i][4]] != null) {
                drawImageClipped(GameData.doorNpcImages[map.exits[i][4]], map.exits[i][0] % map.columns * 24 - Field.cameraX,
                        map.exits[i][0] / map.columns * 24 - Field.cameraY, 24, 24, 0, 0);
            }
        }
        GameData[] shown = new GameData[map.actors.length + 1];
        int count = 0;
        for (int i = 0; i < map.actors.length; i++) {
            if (map.actors[i] != null && map.actors[i].isActive && GameData.sprites[map.actors[i].spriteSlot] != null) {
                shown[count++] = map.actors[i];
            }
        }
        if (Field.visible) {
            shown[count++] = (Field) heroes[0];
        }
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && shown[j - 1].y > shown[j].y; j--) {
                GameData swap = shown[j];
                shown[j] = shown[j - 1];
                shown[j - 1] = swap;
            }
        }
        for (int i = 0; i < count; i++) {
            Sprite sprite = shown[i] == heroes[0] ? Field.animation : GameData.sprites[shown[i].spriteSlot];
            sprite.setAction(shown[i].frameX);
            sprite.setFrame(shown[i].turnsLeft % sprite.frameCount());
            drawSprite(sprite, shown[i].x - Field.cameraX, shown[i].y - Field.cameraY, -1, shown[i].frameY == 1);
        }
    }

    private void drawDialog() {
        String[] lines = dialogLines[dialogPage];
        int height = lines.length * GameData2.lineHeight + 20;
        draw9PatchFrame(0, 320 - height, 240, height);
        for (int i = 0; i < lines.length; i++) {
            drawTextAligned(lines[i], 0xFFFFFF, GameData2.smallFont, 22, 320 - height + 10 + i * GameData2.lineHeight, 0);
        }
    }

    /** back to a fresh session: no party, items, gold, story progress or battle rewards */
    public void reset() {
        inventory.removeAllElements();
        heroCount = 1;
        listIndex = 0;
        BattleUnit.defaultLevel = 0;
        BattleUnit.defaultHp = 0;
        BattleUnit.maxTurnTime = 500;
        Monster.minions = null;
        Monster.expReward = 0;
        Monster.goldReward = 0;
        script = null;
        dialogLines = null;
        Field.visible = true;
        stage = 0;
    }

    /** the NPC tables as at start-up: every NPC on its map's own cell */
    public void load() {
        for (int i = 0; i < GameData.switchValues.length; ++i) {
            GameData.switchValues[i] = -1;
        }
        for (int i = 0; i < GameData.varValues.length; ++i) {
            GameData.varValues[i] = -1;
        }
    }
}
