/*
 * Runs a turn-based battle as a state machine keyed on pageId. For the current page, handleKey
 * picks the key handler, paint picks what to draw and update advances one frame, while changePage
 * moves between pages. attachData sorts every enemy and party hero into allUnits by speed. Page 3
 * then gives the turn to the first active unit that has not acted: heroes choose commands and
 * targets through menu pages, and monsters roll their own move. Page 15 applies or sets up the
 * action, pages 8 to 11 animate it, and page 16 settles defeats before returning to page 3.
 * Victory, defeat and level-up pages follow until resetBattle or page 32 leaves.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Most battle state sits in static fields read by the drawing code inherited from GameScreen.
 * resetBattle and page 32 clear enemies, the targets and selectedMonster and empty allUnits before
 * leaving, so every battle has to be started again through attachData.
 */
public class BattleScene extends GameScreen {
    /**
     * Enemy units of the current battle, which must be set before attachData runs because
     * buildTurnOrder copies from it. Defeated enemies stay in the array with isActive false, so
     * every loop over it checks isActive or hp.
     */
    public static Monster[] enemies;
    /**
     * Index into enemies of the enemy under the cursor on page 5, and of the target of a hero's
     * single-target attack or skill. Cursor moves skip inactive enemies.
     */
    public static int enemyIndex = 0;
    /**
     * Hero chosen as the target of a monster's single-target move. Page 3 picks it by scanning
     * from roll % heroCount, and page 8 hits it.
     */
    public static int heroIndex = 0;
    /**
     * Ally chosen on pages 6 and 7 for a single-ally skill or an item. The paint of those pages
     * draws the mirrored cursor and the card of this unit.
     */
    public static BattleUnit targetUnit;
    /**
     * Monster whose turn is running. Page 3 sets it from currentUnit, and pages 15 and 8 read it.
     */
    public static Monster selectedMonster;
    /**
     * Turn order built by buildTurnOrder, fastest unit first. Defeated enemies are removed from
     * it. Defeated heroes stay in it with isActive false and hasActed true.
     */
    public static Vector allUnits = new Vector<>();
    /**
     * Unit whose turn it is: the first unit in allUnits that is active and has not acted yet.
     */
    public static BattleUnit currentUnit;
    /**
     * Command 0 to 3 selected on page 2; handleCommandKey treats these as attack, skill, item and
     * escape. Page 15 reads it again to tell a hero's attack from a skill.
     */
    public byte menuIndex = 0;
    /**
     * When false, the escape command always fails and shows page 26.
     */
    public static boolean canEscape;
    /**
     * Hero animation sprites by hero position. Pages 9 to 11 read spriteSets[pageId -
     * 9].frameTable for the frame count of each animation.
     */
    static Sprite[] spriteSets = new Sprite[GameData2.slotCount];
    /**
     * Monster animation sprites. Each lookup uses slot2 % animTable.length, so any slot value maps
     * to an entry in the table.
     */
    static Sprite[] animTable = null;
    /**
     * Effect sprites cached by slot through loadEffect. releaseResources empties every slot after
     * each action, so the next action loads only what it uses.
     */
    static Sprite[] effects = null;
    /**
     * Monster move chosen on page 3: 0 for a plain attack, 1 for a skill on every hero, 2 for a
     * skill on one hero.
     */
    public byte attackMode;
    /**
     * Countdown of the extra frames a defeated enemy is held in its death pose after the hit
     * animation ends. It starts at 4 and is put back to 4 after each hold.
     */
    public byte turnsLeft = 4;
    /**
     * Splits each action animation into two phases. It is false while the windup plays and true
     * once the hit is shown and the reaction plays. It is cleared again when the page moves on.
     */
    public boolean waitingFlag;
    /**
     * Counts up to 4 on page 15 and back down to 0 on page 16. This gives every animated action a
     * short pause before and after it.
     */
    public static byte frameCounter;
    /**
     * Kind of hero action in progress: 0 attack, 1 skill on enemies, 2 escape, 3 skill on allies,
     * 15 item. Monster turns use only 0 and 1.
     */
    public byte subState;
    /**
     * Battle backdrop drawn by drawBackground. release drops it.
     */
    Image background = null;
    int[] colors = {7409674, 8395793, 8857623, 9384221};
    /**
     * Gap added to the 26-pixel icon width, so the command icons start every 53 pixels.
     */
    int menuSpacing = 27;
    /**
     * Distinct loot records gathered at victory. Each record's element holds how many of it
     * dropped. It is null until the first drop.
     */
    public static Vector lootList = null;
    /**
     * Iterator shared by addLoot and buildLootArray. Each call takes a fresh one from lootList.
     */
    public static Enumeration lootEnumerator;
    /**
     * Record being compared inside addLoot. It is set back to null when addLoot returns.
     */
    public static PackedRecord currentLoot;
    /**
     * Array copy of lootList that page 4 scrolls through. handleVictoryKey clears it when the
     * player leaves page 4.
     */
    public static PackedRecord[] lootArray;

    public BattleScene() {
        playMode = 2;
    }

    /**
     * Sends a key to the handler of the current page. Pages 12 and 33 choose the handler by
     * currentUnit.heroId. Pages with no case, such as the timer and animation pages, ignore the
     * key and only clear isPaused.
     */
    @Override
    public void handleKey(int key) {
        switch(pageId) {
            case 2:
                handleCommandKey(key);
                break;
            case 4:
                handleVictoryKey(key);
                break;
            case 5:
                handleItemKey(key);
                break;
            case 6:
                handleTargetKey(key);
                break;
            case 7:
                handleEnemyTargetKey(key);
                break;
            case 12:
                // Ids 0 and 1 are tested directly, so any other id falls to the third hero's
                // handler.
                if(currentUnit.heroId == 0) {
                    handleHeroOneKey(key);
                    break;
                }
                if(currentUnit.heroId == 1) {
                    handleHeroTwoKey(key);
                    break;
                }
                handleHeroThreeKey(key);
                break;
            case 13:
                handleLootKey(key);
                break;
            case 14:
                handleEndKey(key);
                break;
            case 17:
                handleLevelUpKey(key);
                break;
            case 18:
                handleCloseKey(key);
                break;
            case 19:
                handleRestKey(key);
                break;
            case 20:
                handleSettleKey(key);
                break;
            case 21:
                handleMiscKey(key);
                break;
            case 22:
            case 23:
                handleDialogKey(key);
                break;
            case 24:
                handleWinKey(key);
                break;
            case 25:
                handleLoseKey(key);
                break;
            case 26:
                handleBonusKey(key);
                break;
            case 27:
                handleSkillKey(key);
                break;
            case 28:
                handleItemUseKey(key);
                break;
            case 29:
                handleRetreatKey(key);
                break;
            case 30:
                handleTurnEndKey(key);
                break;
            case 31:
                handleWaitKey(key);
                break;
            case 33:
                if(currentUnit.heroId == 0) {
                    handleHeroOneAltKey(key);
                    break;
                }
                if(currentUnit.heroId == 1) {
                    handleHeroTwoAltKey(key);
                    break;
                }
                handleHeroThreeAltKey(key);
                break;
            case 34:
                handleLootAltKey(key);
                break;
            // With isPaused false, paint skips the full field redraw until update or leavePage
            // sets the flag again.
            default:
                isPaused = false;
                break;
        }
    }

    /**
     * Draws the current page. When isPaused is set, drawScene first redraws the whole field and
     * the flag is cleared. Then every page lays the header, the party status and the top panel
     * over it, and adds its own card, menu, cursor or message. Menu and animation pages set
     * isPaused in update each frame, so those pages redraw every frame.
     */
    @Override
    public void paint() {
        if(isPaused) {
            drawScene();
            isPaused = false;
        }
        switch(pageId) {
            // Page 0 ends with clearScreen after the usual layers. update leaves it on the fifth
            // frame.
            case 0:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                clearScreen();
                break;
            // Page 1 draws only the full-screen fade while update counts down to resetBattle.
            case 1:
                drawFullScreenFade();
                break;
            case 2:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 2 shows the acting hero's card and the four command icons.
                drawHeroCard(currentUnit);
                drawMenu();
                break;
            case 3:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                break;
            case 4:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawBattleResult();
                break;
            case 5:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 5 shows the card of the enemy under the cursor. The cursor is placed 10
                // pixels right of and 45 pixels above the enemy's entry in Monster.POSITIONS,
                // which is looked up by slot2.
                drawQuestEntry(enemies[enemyIndex]);
                drawSprite(canvas, Monster.POSITIONS[enemies[enemyIndex].slot2][0] + 10, Monster.POSITIONS[enemies[enemyIndex].slot2][1] - 45, false);
                break;
            case 6:
            case 7:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawHeroCard(targetUnit);
                // Hero positions come from BattleUnit.ROUTES, mirrored across the 240-pixel width.
                // The row is partySize - formationIndex - 1, the same row attachData uses for
                // posY. Moving 25 pixels further left and 45 pixels up puts the cursor over the
                // hero. Example: partySize 3 and formationIndex 0 read row 2 of ROUTES[2].
                drawSprite(canvas, 240 - BattleUnit.ROUTES[partySize - 1][partySize - targetUnit.formationIndex - 1][0] - 25, BattleUnit.ROUTES[partySize - 1][partySize - targetUnit.formationIndex - 1][1] - 45, true);
                break;
            case 8:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 8 is reached from page 15 when currentUnit is not hero 0, 1 or 2, and the
                // cast assumes it is a Monster.
                drawQuestEntry((Monster) currentUnit);
                break;
            // Animation and pause pages draw only the common layers, because drawScene shows the
            // action itself.
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                break;
            case 12:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawHeroCard(currentUnit);
                // Page 12 is the skill list of the acting hero, laid out from 32, 36.
                drawHeroPanel(currentUnit, 32, 36);
                break;
            case 13:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawHeroCard(currentUnit);
                // Page 13 is the item list, using the layout set by handleCommandKey.
                drawSkillPanel(32, 36);
                break;
            case 14:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 14 follows a turn in which no party hero is left active. Its message stays
                // until a key moves on to page 32.
                drawMessageBox("\u6e38\u620f\u7ed3\u675f...");
                break;
            case 17:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Pages 17 to 19 show the status of heroes 0, 1 and 2. They are reached from pages
                // 29 to 31 after a level-up.
                drawStatusScreen(heroes[0]);
                break;
            case 18:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawStatusScreen(heroes[1]);
                break;
            case 19:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawStatusScreen(heroes[2]);
                break;
            case 20:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 20 follows choosing a skill whose mpCost is more than the hero's mp.
                drawMessageBox("\u6cd5\u529b\u4e0d\u8db3");
                break;
            case 21:
            case 22:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Pages 21 and 22 draw the same message. Page 21 follows an ally skill on a target
                // already at full hp, and page 22 follows an hp item on a target whose hp is full.
                drawMessageBox("\u5c5e\u6027\u5df2\u6ee1");
                break;
            case 23:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 23 follows an mp item on a target whose mp is full. It draws the same
                // message as page 22 and is left the same way.
                drawMessageBox("\u5c5e\u6027\u5df2\u6ee1");
                break;
            case 24:
            case 25:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Pages 24 and 25 follow choosing an inactive target, page 24 for a skill and page
                // 25 for an item. Their keys return to pages 6 and 7.
                drawMessageBox("\u65e0\u6548\u76ee\u6807");
                break;
            case 26:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 26 follows a failed escape roll.
                drawMessageBox("\u9003\u8dd1\u5931\u8d25");
                break;
            case 27:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 27 aims at every enemy, so a cursor is drawn over each active one.
                for(int i = 0; i < enemies.length; i++) {
                    if(((Monster) enemies[i]).isActive) {
                        drawSprite(canvas, Monster.POSITIONS[enemies[i].slot2][0] + 10, Monster.POSITIONS[enemies[i].slot2][1] - 45, false);
                    }
                }
                break;
            case 28:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 28 aims at the whole party, so a mirrored cursor is drawn over each active
                // party hero.
                for(int i = 0; i < heroCount; i++) {
                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                        drawSprite(canvas, 240 - BattleUnit.ROUTES[partySize - 1][partySize - heroes[i].formationIndex - 1][0] - 25, BattleUnit.ROUTES[partySize - 1][partySize - heroes[i].formationIndex - 1][1] - 45,
                                true);
                    }
                }
                break;
            case 29:
            case 30:
            case 31:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Pages 29 to 31 follow a levelUp call for heroes 0, 1 and 2, before their status
                // pages 17 to 19.
                drawMessageBox("\u7b49\u7ea7\u63d0\u5347");
                break;
            case 32:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                // Page 32 keeps the page 14 message under a full-screen fade while update counts
                // down to the title screen.
                drawMessageBox("\u6e38\u620f\u7ed3\u675f...");
                drawFullScreenFade();
                break;
            case 33:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawHeroCard(currentUnit);
                // Pages 33 and 34 draw like pages 12 and 13. update advances textPhase while
                // either one is open.
                drawHeroPanel(currentUnit, 32, 36);
                break;
            case 34:
                drawHeader();
                drawUnits();
                drawPanelFrame(0, -5, 240, 32);
                drawHeroCard(currentUnit);
                drawSkillPanel(32, 36);
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame of the current page. It runs the timers on pages 0, 1 and 32, the turn
     * dispatch on page 3, the monster animation on page 8 and the hero animations on pages 9 to
     * 11. Pages 15 and 16 add the pauses that apply and settle each action. Menu pages only set
     * isPaused, so paint keeps redrawing the field.
     */
    @Override
    public void update() {
        switch(pageId) {
            case 0:
                // ++timer > 4 first holds on the fifth frame, when timer reaches 5. timer is then
                // reset for the next use.
                if(++timer > 4) {
                    timer = 0;
                    menuIndex = 0;
                    // Page 0 leads into page 3, which hands out the first turn.
                    changePage(pageId, (byte) 3);
                }
                break;
            case 1:
                if(++timer > 4) {
                    timer = 0;
                    menuIndex = 0;
                    // resetBattle switches to the field screen, so page 1 is the exit after a won
                    // battle.
                    resetBattle();
                }
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 27:
            case 28:
                // Menu pages only keep the field redrawing while they wait for keys.
                isPaused = true;
                break;
            case 3:
                {
                    isPaused = true;
                    // once every unit has acted, start a new round
                    boolean allActed = true;
                    for(int i = 0; i < allUnits.size(); i++) {
                        // The AND covers every unit, including downed heroes. Page 16 gives those
                        // heroes hasActed true, so they never hold a round open.
                        allActed &= ((BattleUnit) allUnits.elementAt(i)).hasActed;
                    }
                    if(allActed) {
                        for(int i = 0; i < allUnits.size(); i++) {
                            ((BattleUnit) allUnits.elementAt(i)).hasActed = false;
                        }
                    }
                    // Units are tried in allUnits order, so the fastest unit that has not acted
                    // gets the turn. If no unit qualifies, currentUnit keeps its previous value.
                    for(int i = 0; i < allUnits.size(); i++) {
                        if(!((BattleUnit) allUnits.elementAt(i)).hasActed && ((BattleUnit) allUnits.elementAt(i)).isActive) {
                            currentUnit = (BattleUnit) allUnits.elementAt(i);
                            break;
                        }
                    }
                    try {
                        // No effect is in play between turns. drawScene checks sharedEffect for
                        // null before it reads effect frames.
                        BattleUnit.sharedEffect = null;
                        // Victory is checked before defeat, so a turn that leaves neither side
                        // active counts as a win.
                        if(noEnemiesLeft()) {
                            if(Monster.minions != null) {
                                for(int i = 0; i < Monster.minions.length; i++) {
                                    // Each minion is handed to the inherited item store and
                                    // counted in lootList. buildLootArray runs on every pass, so
                                    // lootArray matches lootList when the loop ends.
                                    GameScreen.addItemObject(Monster.minions[i]);
                                    addLoot(Monster.minions[i]);
                                    buildLootArray();
                                }
                            }
                            musicCategory = 6;
                            // pendingAction holds the category last started, so the sound is
                            // started only when the category changes and is not restarted when it
                            // is already playing.
                            if(pendingAction != musicCategory) {
                                pendingAction = musicCategory;
                                playSound(musicCategory, -1);
                            }
                            // The loot list is laid out and scrolled to its top before page 4
                            // shows it.
                            setListLayout(156, 75, 140, GameData2.lineHeight);
                            scrollTop = 0;
                            scrollIndex = 0;
                            changePage(pageId, (byte) 4);
                            break;
                        }
                        if(noHeroesAlive()) {
                            musicCategory = 8;
                            if(pendingAction != musicCategory) {
                                pendingAction = musicCategory;
                                playSound(musicCategory, -1);
                            }
                            changePage(pageId, (byte) 14);
                            break;
                        }
                        // Ids 0 to 2 are party heroes and get the command menu. Id 3 is a monster
                        // that chooses its own move here.
                        switch(currentUnit.heroId) {
                            case 0:
                            case 1:
                            case 2:
                                menuIndex = 0;
                                changePage(pageId, (byte) 2);
                                break;
                            case 3:
                                {
                                    // Every active unit gets typeCode 9 and the acting monster
                                    // gets 8 before the targets are marked.
                                    for(int i = 0; i < allUnits.size(); i++) {
                                        if(((BattleUnit) allUnits.elementAt(i)).isActive) {
                                            ((BattleUnit) allUnits.elementAt(i)).typeCode = 9;
                                        }
                                    }
                                    selectedMonster = (Monster) currentUnit;
                                    selectedMonster.typeCode = 8;
                                    // the roll picks the first skill, the second skill or a plain attack
                                    int roll = GameCanvas.randomInt(0, 99);
                                    // With defenseRate 30 and moveRate 40, rolls 0 to 29 take
                                    // skills[0], rolls 30 to 69 take skills[1] and rolls 70 to 99
                                    // make a plain attack.
                                    if(roll < selectedMonster.defenseRate) {
                                        BattleUnit.sharedEffect = selectedMonster.skills[0];
                                        // Skill mode 0 or 1 sets the caster's starting frameX. Any
                                        // other mode leaves frameX as it was.
                                        switch(BattleUnit.sharedEffect.mode) {
                                            case 0:
                                                selectedMonster.frameX = 0;
                                                break;
                                            case 1:
                                                selectedMonster.frameX = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if(!BattleUnit.sharedEffect.isMultiTarget) {
                                            // All active party heroes are marked with typeCode 5
                                            // before one of them is chosen as heroIndex.
                                            for(int i = 0; i < heroCount; i++) {
                                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                                    heroes[i].typeCode = 5;
                                                }
                                            }
                                            // The scan starts at roll % heroCount and wraps
                                            // around. Roll 47 with three heroes checks heroes 2, 0
                                            // and then 1, and takes the first one that is active
                                            // and in the party.
                                            for(int i = roll % heroCount; i < roll % heroCount + heroCount; i++) {
                                                if(((BattleUnit) heroes[i % heroCount]).isActive && heroes[i % heroCount].isMoving) {
                                                    heroes[i % heroCount].typeCode = 5;
                                                    heroIndex = i % heroCount;
                                                    break;
                                                }
                                            }
                                            attackMode = 2;
                                        } else {
                                            for(int i = 0; i < heroCount; i++) {
                                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                                    heroes[i].typeCode = 5;
                                                }
                                            }
                                            attackMode = 1;
                                        }
                                        // The skill's effectId is both the cache slot and the
                                        // image file, and effectAltId is the sprite file.
                                        loadEffect((int) selectedMonster.skills[0].effectId, (int) selectedMonster.skills[0].effectAltId, (int) selectedMonster.skills[0].effectId);
                                    } else if(roll >= selectedMonster.defenseRate + selectedMonster.moveRate || roll < selectedMonster.defenseRate) {
                                        // A plain attack starts from frameX 0 or 1, depending on
                                        // isSelected.
                                        if(selectedMonster.isSelected) {
                                            selectedMonster.frameX = 0;
                                        } else {
                                            selectedMonster.frameX = 1;
                                        }
                                        for(int i = 0; i < heroCount; i++) {
                                            if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                                heroes[i].typeCode = 5;
                                            }
                                        }
                                        for(int i = roll % heroCount; i < roll % heroCount + heroCount; i++) {
                                            if(((BattleUnit) heroes[i % heroCount]).isActive && heroes[i % heroCount].isMoving) {
                                                heroes[i % heroCount].typeCode = 5;
                                                heroIndex = i % heroCount;
                                                break;
                                            }
                                        }
                                        attackMode = 0;
                                        // Plain attacks always use effect slot 14, built from
                                        // sprite 12 and image 14. drawScene reads slot 14 for the
                                        // critical flash.
                                        loadEffect(14, 12, 14);
                                    } else {
                                        BattleUnit.sharedEffect = selectedMonster.skills[1];
                                        switch(BattleUnit.sharedEffect.mode) {
                                            case 0:
                                                selectedMonster.frameX = 0;
                                                break;
                                            case 1:
                                                selectedMonster.frameX = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if(!BattleUnit.sharedEffect.isMultiTarget) {
                                            for(int i = 0; i < heroCount; i++) {
                                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                                    heroes[i].typeCode = 5;
                                                }
                                            }
                                            for(int i = roll % heroCount; i < roll % heroCount + heroCount; i++) {
                                                if(((BattleUnit) heroes[i % heroCount]).isActive && heroes[i % heroCount].isMoving) {
                                                    heroes[i % heroCount].typeCode = 5;
                                                    heroIndex = i % heroCount;
                                                    break;
                                                }
                                            }
                                            attackMode = 2;
                                        } else {
                                            for(int i = 0; i < heroCount; i++) {
                                                if(((BattleUnit) GameScreen.heroes[i]).isActive && heroes[i].isMoving) {
                                                    GameScreen.heroes[i].typeCode = 5;
                                                }
                                            }
                                            attackMode = 1;
                                        }
                                        loadEffect((int) selectedMonster.skills[1].effectId, (int) selectedMonster.skills[1].effectAltId, (int) selectedMonster.skills[1].effectId);
                                    }
                                    // Page 15 waits four frames before it sets up the monster's
                                    // animation for page 8.
                                    changePage(pageId, (byte) 15);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    } catch(Exception e1) {
                        // If any step throws, the trace is printed and changePage has not run, so
                        // pageId stays 3 and the dispatch runs again on the next frame.
                        e1.printStackTrace();
                        break;
                    }
                }
            // Page 8 plays the monster's move. targetIndex counts the frames of the current
            // animation against its length in frameTable[frameX][1]. The first phase plays the
            // windup and then applies the hit. The second phase plays the reaction and then moves
            // to page 16.
            case 8:
                isPaused = true;
                switch(subState) {
                    case 0:
                        selectedMonster.targetIndex++;
                        if(!waitingFlag) {
                            if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                                selectedMonster.typeCode = 2;
                                selectedMonster.frameX++;
                                // Damage lands only when the windup animation finishes, not on
                                // page 15.
                                selectedMonster.attackUnit(heroes[heroIndex]);
                                // The target hero's tick restarts, and it shows frameX 2 with
                                // typeCode 4 while it is hit.
                                heroes[heroIndex].tick = 0;
                                heroes[heroIndex].typeCode = 4;
                                heroes[heroIndex].frameX = 2;
                                selectedMonster.targetIndex = 0;
                                waitingFlag = true;
                            }
                            break;
                        }
                        // Second phase: once the follow-up animation finishes (frameX is now one
                        // higher), both sides return to their rest poses.
                        if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                            if(selectedMonster.isSelected) {
                                selectedMonster.frameX = 0;
                            } else {
                                selectedMonster.frameX = 1;
                            }
                            selectedMonster.typeCode = 8;
                            heroes[heroIndex].typeCode = 5;
                            heroes[heroIndex].frameX = 0;
                            selectedMonster.targetIndex = 0;
                            waitingFlag = false;
                            changePage(pageId, (byte) 16);
                        }
                        break;
                    case 1:
                        selectedMonster.targetIndex++;
                        // A multi-target skill assists every active party hero at once. A
                        // single-target skill assists only heroes[heroIndex].
                        if(BattleUnit.sharedEffect.isMultiTarget) {
                            if(!waitingFlag) {
                                if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                                    selectedMonster.typeCode = 3;
                                    selectedMonster.frameX++;
                                    for(int i = 0; i < heroCount; i++) {
                                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                            // Each hero's tick is held at 99 from this point until
                                            // fifteen frames before the cast animation ends.
                                            selectedMonster.assist(heroes[i]);
                                            heroes[i].typeCode = 10;
                                            heroes[i].frameX = 2;
                                            heroes[i].tick = 99;
                                        }
                                    }
                                    selectedMonster.targetIndex = 0;
                                    waitingFlag = true;
                                }
                                break;
                            }
                            // With an animation of 40 frames, the heroes' ticks reset at frame 25,
                            // fifteen frames before the end.
                            if(selectedMonster.targetIndex == animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1] - 15) {
                                for(int i = 0; i < heroCount; i++) {
                                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                        heroes[i].tick = 0;
                                    }
                                }
                            }
                            if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                                // The caster goes back to the starting frame its skill mode gives.
                                switch(BattleUnit.sharedEffect.mode) {
                                    case 0:
                                        selectedMonster.frameX = 0;
                                        break;
                                    case 1:
                                        selectedMonster.frameX = 1;
                                        break;
                                    default:
                                        break;
                                }
                                selectedMonster.typeCode = 8;
                                for(int i = 0; i < heroCount; i++) {
                                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                        heroes[i].typeCode = 5;
                                        heroes[i].frameX = 0;
                                    }
                                }
                                selectedMonster.targetIndex = 0;
                                waitingFlag = false;
                                changePage(pageId, (byte) 16);
                            }
                            break;
                        }
                        if(!waitingFlag) {
                            if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                                selectedMonster.typeCode = 3;
                                selectedMonster.frameX++;
                                selectedMonster.assist(heroes[heroIndex]);
                                heroes[heroIndex].tick = 99;
                                heroes[heroIndex].typeCode = 4;
                                heroes[heroIndex].frameX = 2;
                                selectedMonster.targetIndex = 0;
                                waitingFlag = true;
                            }
                            break;
                        }
                        if(selectedMonster.targetIndex == animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1] - 15) {
                            heroes[heroIndex].tick = 0;
                        }
                        if(selectedMonster.targetIndex >= animTable[selectedMonster.slot2 % animTable.length].frameTable[selectedMonster.frameX][1]) {
                            switch(BattleUnit.sharedEffect.mode) {
                                case 0:
                                    selectedMonster.frameX = 0;
                                    break;
                                case 1:
                                    selectedMonster.frameX = 1;
                                    break;
                                default:
                                    break;
                            }
                            selectedMonster.typeCode = 8;
                            heroes[heroIndex].typeCode = 5;
                            heroes[heroIndex].frameX = 0;
                            selectedMonster.targetIndex = 0;
                            waitingFlag = false;
                            changePage(pageId, (byte) 16);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Pages 9, 10 and 11 play the action of hero pageId - 9, using that hero's sprite set
            // for frame counts. subState selects the kind of action. Attacks and enemy skills use
            // the same two-phase waitingFlag scheme as page 8.
            case 9:
            case 10:
            case 11:
                isPaused = true;
                switch(subState) {
                    case 0:
                        heroes[pageId - 9].targetIndex++;
                        if(!waitingFlag) {
                            // The windup has ended. The enemy takes its hit pose with typeCode 4,
                            // and the hero moves on to its next animation.
                            if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                                heroes[pageId - 9].typeCode = 2;
                                heroes[pageId - 9].frameX++;
                                enemies[enemyIndex].typeCode = 4;
                                enemies[enemyIndex].tick = 0;
                                enemies[enemyIndex].frameX = 2;
                                waitingFlag = true;
                                heroes[pageId - 9].targetIndex = 0;
                            }
                            break;
                        }
                        if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                            heroes[pageId - 9].typeCode = 8;
                            if(heroes[pageId - 9].isSelected) {
                                heroes[pageId - 9].frameX = 0;
                            } else {
                                heroes[pageId - 9].frameX = 1;
                            }
                            // A defeated enemy is held. At turnsLeft 4 it takes its death pose,
                            // then turnsLeft counts down 3, 2, 1, 0 over the following frames, and
                            // the frame after that ends the action. That is five frames after the
                            // animation ends.
                            if(enemies[enemyIndex].hp <= 0) {
                                if(turnsLeft == 4) {
                                    enemies[enemyIndex].typeCode = 6;
                                    enemies[enemyIndex].frameX = 3;
                                }
                                if(turnsLeft > 0) {
                                    turnsLeft--;
                                } else {
                                    heroes[pageId - 9].typeCode = 8;
                                    heroes[pageId - 9].targetIndex = 0;
                                    turnsLeft = 4;
                                    waitingFlag = false;
                                    changePage(pageId, (byte) 16);
                                }
                            } else {
                                // A surviving enemy returns to its rest pose, and the action ends
                                // at once.
                                enemies[enemyIndex].frameX = 0;
                                enemies[enemyIndex].typeCode = 5;
                                heroes[pageId - 9].typeCode = 8;
                                heroes[pageId - 9].targetIndex = 0;
                                waitingFlag = false;
                                changePage(pageId, (byte) 16);
                            }
                        }
                        break;
                    case 1:
                        heroes[pageId - 9].targetIndex++;
                        // Skills on every enemy hit each active enemy together. The defeated are
                        // counted once the animation ends.
                        if(BattleUnit.sharedEffect.isMultiTarget) {
                            if(!waitingFlag) {
                                if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                                    heroes[pageId - 9].typeCode = 3;
                                    heroes[pageId - 9].frameX++;
                                    for(int i = 0; i < enemies.length; i++) {
                                        if(((Monster) enemies[i]).isActive) {
                                            enemies[i].typeCode = 10;
                                            enemies[i].tick = 99;
                                            enemies[i].frameX = 2;
                                        }
                                    }
                                    waitingFlag = true;
                                    heroes[pageId - 9].targetIndex = 0;
                                    // turnsLeft is reset here so that the death hold starts from
                                    // 4.
                                    turnsLeft = 4;
                                }
                                break;
                            }
                            if(heroes[pageId - 9].targetIndex == spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1] - 15) {
                                for(int i = 0; i < enemies.length; i++) {
                                    if(((Monster) enemies[i]).isActive) {
                                        enemies[i].tick = 0;
                                    }
                                }
                            }
                            if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                                // defeated counts every enemy whose hp is at or below zero,
                                // including enemies that were already down before this skill.
                                int defeated = 0;
                                switch(BattleUnit.sharedEffect.mode) {
                                    case 0:
                                        heroes[pageId - 9].frameX = 0;
                                        break;
                                    case 1:
                                        heroes[pageId - 9].frameX = 1;
                                        break;
                                    default:
                                        break;
                                }
                                for(int i = 0; i < enemies.length; i++) {
                                    if(enemies[i].hp <= 0) {
                                        if(turnsLeft == 4) {
                                            enemies[i].typeCode = 7;
                                            enemies[i].frameX = 3;
                                        }
                                        defeated++;
                                    } else {
                                        enemies[i].typeCode = 5;
                                        enemies[i].frameX = 0;
                                    }
                                }
                                // If any enemy is down, the action waits out the turnsLeft hold.
                                // Otherwise every enemy returns to rest and the action ends at
                                // once.
                                if(defeated > 0) {
                                    if(turnsLeft > 0) {
                                        turnsLeft--;
                                    } else {
                                        // After the hold, every defeated enemy leaves play and is
                                        // removed from the turn order.
                                        for(int i = 0; i < enemies.length; i++) {
                                            if(enemies[i].hp <= 0) {
                                                ((Monster) enemies[i]).isActive = false;
                                                allUnits.removeElement(enemies[i]);
                                            } else {
                                                enemies[i].frameX = 0;
                                                enemies[i].typeCode = 5;
                                            }
                                        }
                                        heroes[pageId - 9].typeCode = 8;
                                        heroes[pageId - 9].targetIndex = 0;
                                        turnsLeft = 4;
                                        waitingFlag = false;
                                        changePage(pageId, (byte) 16);
                                    }
                                } else {
                                    for(int i = 0; i < enemies.length; i++) {
                                        enemies[i].frameX = 0;
                                        enemies[i].typeCode = 5;
                                    }
                                    heroes[pageId - 9].typeCode = 8;
                                    heroes[pageId - 9].targetIndex = 0;
                                    waitingFlag = false;
                                    changePage(pageId, (byte) 16);
                                }
                            }
                            break;
                        }
                        // Single-target skill on enemies[enemyIndex], with the enemy's tick held
                        // at 99 until fifteen frames before the end.
                        if(!waitingFlag) {
                            if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                                heroes[pageId - 9].typeCode = 3;
                                heroes[pageId - 9].frameX++;
                                enemies[enemyIndex].typeCode = 4;
                                enemies[enemyIndex].tick = 99;
                                enemies[enemyIndex].frameX = 2;
                                waitingFlag = true;
                                heroes[pageId - 9].targetIndex = 0;
                            }
                            break;
                        }
                        if(heroes[pageId - 9].targetIndex == spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1] - 15) {
                            enemies[enemyIndex].tick = 0;
                        }
                        if(heroes[pageId - 9].targetIndex >= spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                            switch(BattleUnit.sharedEffect.mode) {
                                case 0:
                                    heroes[pageId - 9].frameX = 0;
                                    break;
                                case 1:
                                    heroes[pageId - 9].frameX = 1;
                                    break;
                                default:
                                    break;
                            }
                            // This is the same five-frame hold as the attack, but here the enemy
                            // is also taken out of play when the hold ends. On the attack path,
                            // page 16 does that instead.
                            if(enemies[enemyIndex].hp <= 0) {
                                if(turnsLeft == 4) {
                                    enemies[enemyIndex].typeCode = 6;
                                    enemies[enemyIndex].frameX = 3;
                                }
                                if(turnsLeft > 0) {
                                    turnsLeft--;
                                } else {
                                    ((Monster) enemies[enemyIndex]).isActive = false;
                                    allUnits.removeElement(enemies[enemyIndex]);
                                    heroes[pageId - 9].typeCode = 8;
                                    heroes[pageId - 9].targetIndex = 0;
                                    turnsLeft = 4;
                                    waitingFlag = false;
                                    changePage(pageId, (byte) 16);
                                }
                            } else {
                                enemies[enemyIndex].frameX = 0;
                                enemies[enemyIndex].typeCode = 5;
                                heroes[pageId - 9].typeCode = 8;
                                heroes[pageId - 9].targetIndex = 0;
                                waitingFlag = false;
                                changePage(pageId, (byte) 16);
                            }
                        }
                        break;
                    // Skills on allies have no two-phase wait. Ticks reset fifteen frames before
                    // the end, and the action ends when targetIndex equals the length exactly. It
                    // then goes straight to page 3 and skips page 16.
                    case 3:
                        heroes[pageId - 9].targetIndex++;
                        if(heroes[pageId - 9].targetIndex == spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1] - 15) {
                            for(int i = 0; i < heroCount; i++) {
                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                    heroes[i].tick = 0;
                                }
                            }
                        }
                        if(heroes[pageId - 9].targetIndex == spriteSets[pageId - 9].frameTable[heroes[pageId - 9].frameX][1]) {
                            heroes[pageId - 9].typeCode = 5;
                            for(int i = 0; i < heroCount; i++) {
                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                    heroes[i].frameX = 0;
                                    heroes[i].targetIndex = 0;
                                }
                            }
                            // Effect frames are rewound so the next action plays its effect from
                            // the start.
                            for(int i = 0; i < effects.length; i++) {
                                if(effects[i] != null) {
                                    effects[i].setFrame(0);
                                }
                            }
                            // Marking hasActed here does the bookkeeping that page 16 would
                            // otherwise do.
                            currentUnit.hasActed = true;
                            changePage(pageId, (byte) 3);
                        }
                        break;
                    // Item use runs on a fixed timeline: ticks reset at frame 9 and the action
                    // ends at frame 24.
                    case 15:
                        heroes[pageId - 9].targetIndex++;
                        if(heroes[pageId - 9].targetIndex == 9) {
                            for(int i = 0; i < heroCount; i++) {
                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                    heroes[i].tick = 0;
                                }
                            }
                        }
                        if(heroes[pageId - 9].targetIndex == 24) {
                            for(int i = 0; i < heroCount; i++) {
                                if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                                    heroes[i].typeCode = 5;
                                    heroes[i].frameX = 0;
                                    heroes[i].targetIndex = 0;
                                }
                            }
                            for(int i = 0; i < effects.length; i++) {
                                if(effects[i] != null) {
                                    effects[i].setFrame(0);
                                }
                            }
                            currentUnit.hasActed = true;
                            changePage(pageId, (byte) 3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Page 15 counts frameCounter up. On the fourth frame it applies a hero's action and
            // chooses that hero's animation page, or for a monster it sets up the poses for page
            // 8.
            case 15:
                isPaused = true;
                frameCounter++;
                if(frameCounter >= 4) {
                    if(currentUnit.heroId == 0) {
                        // menuIndex 0 is a plain attack, and attackUnit is applied here, before
                        // the animation plays.
                        if(menuIndex == 0) {
                            heroes[0].frameX = 4;
                            heroes[0].typeCode = 11;
                            enemies[enemyIndex].typeCode = 12;
                            heroes[0].attackUnit(enemies[enemyIndex]);
                        } else if(menuIndex == 1) {
                            // For a skill, frameX comes from a per-hero table indexed by
                            // scrollTop, the skill's position in the list. The mp cost is paid
                            // now.
                            heroes[0].frameX = (short) GameData2.levelSizes[scrollTop];
                            heroes[0].typeCode = 11;
                            heroes[0].mp -= BattleUnit.sharedEffect.mpCost;
                            // Multi-target skills assist every active enemy and mark each one with
                            // 13. Single-target skills assist enemies[enemyIndex] and mark it with
                            // 12.
                            if(BattleUnit.sharedEffect.isMultiTarget) {
                                for(int i = 0; i < enemies.length; i++) {
                                    if(((Monster) enemies[i]).isActive) {
                                        heroes[0].assist(enemies[i]);
                                        enemies[i].typeCode = 13;
                                    }
                                }
                            } else {
                                heroes[0].assist(enemies[enemyIndex]);
                                enemies[enemyIndex].typeCode = 12;
                            }
                        }
                        changePage(pageId, (byte) 9);
                        break;
                    }
                    if(currentUnit.heroId == 1) {
                        if(menuIndex == 0) {
                            heroes[1].frameX = 4;
                            enemies[enemyIndex].typeCode = 12;
                            heroes[1].typeCode = 11;
                            heroes[1].attackUnit(enemies[enemyIndex]);
                        } else if(menuIndex == 1) {
                            heroes[1].frameX = (short) GameData2.panelSizes[scrollTop];
                            heroes[1].typeCode = 11;
                            heroes[1].mp -= BattleUnit.sharedEffect.mpCost;
                            if(BattleUnit.sharedEffect.isMultiTarget) {
                                for(int i = 0; i < enemies.length; i++) {
                                    if(((Monster) enemies[i]).isActive) {
                                        heroes[1].assist(enemies[i]);
                                        enemies[i].typeCode = 13;
                                    }
                                }
                            } else {
                                heroes[1].assist(enemies[enemyIndex]);
                                enemies[enemyIndex].typeCode = 12;
                            }
                        }
                        changePage(pageId, (byte) 10);
                        break;
                    }
                    if(currentUnit.heroId == 2) {
                        if(menuIndex == 0) {
                            heroes[2].frameX = 4;
                            enemies[enemyIndex].typeCode = 12;
                            heroes[2].typeCode = 11;
                            heroes[2].attackUnit(enemies[enemyIndex]);
                        } else if(menuIndex == 1) {
                            heroes[2].frameX = (short) GameData2.frameSizes[scrollTop];
                            heroes[2].typeCode = 11;
                            heroes[2].mp -= BattleUnit.sharedEffect.mpCost;
                            if(BattleUnit.sharedEffect.isMultiTarget) {
                                for(int i = 0; i < enemies.length; i++) {
                                    if(((Monster) enemies[i]).isActive) {
                                        heroes[2].assist(enemies[i]);
                                        enemies[i].typeCode = 13;
                                    }
                                }
                            } else {
                                heroes[2].assist(enemies[enemyIndex]);
                                enemies[enemyIndex].typeCode = 12;
                            }
                        }
                        changePage(pageId, (byte) 11);
                        break;
                    }
                    // Otherwise the unit is a monster. attackMode 0 sets subState 0 and frameX 4
                    // for page 8's plain attack, and any other mode sets subState 1.
                    if(attackMode == 0) {
                        subState = 0;
                        selectedMonster.frameX = 4;
                        selectedMonster.typeCode = 11;
                        heroes[heroIndex].typeCode = 12;
                        heroes[heroIndex].frameX = 0;
                    } else {
                        subState = 1;
                        // skills[0] animates from frameX 6 and skills[1] from frameX 8.
                        if(BattleUnit.sharedEffect == selectedMonster.skills[0]) {
                            selectedMonster.frameX = 6;
                        } else {
                            selectedMonster.frameX = 8;
                        }
                        // A single-target skill marks only heroes[heroIndex] with 12. The all-hero
                        // skill marks every active party hero with 13.
                        if(attackMode == 2) {
                            selectedMonster.typeCode = 11;
                            GameScreen.heroes[heroIndex].typeCode = 12;
                            heroes[heroIndex].frameX = 0;
                        } else {
                            selectedMonster.typeCode = 11;
                            for(int i = 0; i < heroCount; i++) {
                                if(((BattleUnit) GameScreen.heroes[i]).isActive && GameScreen.heroes[i].isMoving) {
                                    GameScreen.heroes[i].typeCode = 13;
                                }
                            }
                        }
                    }
                    changePage(pageId, (byte) 8);
                }
                break;
            // Page 16 counts frameCounter back down from 4 and then settles the action. Downed
            // heroes become inactive with hp 0 and hasActed true, downed enemies leave allUnits,
            // and effect sprites are rewound and released. The turn then returns to page 3.
            case 16:
                isPaused = true;
                frameCounter--;
                if(frameCounter <= 0) {
                    for(int i = 0; i < heroCount; i++) {
                        if(heroes[i].hp <= 0) {
                            heroes[i].typeCode = 6;
                            ((BattleUnit) heroes[i]).isActive = false;
                            heroes[i].hasActed = true;
                            // Negative hp is raised to zero.
                            heroes[i].hp = 0;
                            heroes[i].frameX = 3;
                        } else {
                            heroes[i].typeCode = 5;
                            heroes[i].frameX = 0;
                        }
                    }
                    for(int i = 0; i < enemies.length; i++) {
                        if(enemies[i].hp <= 0) {
                            enemies[i].typeCode = -128;
                            ((Monster) enemies[i]).isActive = false;
                            allUnits.removeElement(enemies[i]);
                        }
                        // Enemies holding typeCode 6 or 7 keep it, and every other enemy gets 5.
                        if(enemies[i].typeCode != 6 && enemies[i].typeCode != 7) {
                            enemies[i].typeCode = 5;
                        }
                    }
                    // The acting unit is finished for this round.
                    currentUnit.hasActed = true;
                    for(int i = 0; i < enemies.length; i++) {
                        enemies[i].frameX = 0;
                    }
                    for(int i = 0; i < effects.length; i++) {
                        if(effects[i] != null) {
                            effects[i].setFrame(0);
                        }
                    }
                    // releaseResources drops the effect sprites, so loadEffect reloads them for
                    // the next action.
                    releaseResources();
                    changePage(pageId, (byte) 3);
                }
                break;
            // After five frames, the field screen is reset and reloaded and the loading screen
            // switches to the title screen with state 13. The battle statics are cleared so a
            // later battle starts empty.
            case 32:
                if(++timer > 4) {
                    timer = 0;
                    canvas.fieldScreen.reset();
                    canvas.fieldScreen.load();
                    canvas.loadingScreen.changeState(this, canvas.titleScreen, (byte) 13);
                    enemyIndex = 0;
                    heroIndex = 0;
                    enemies = null;
                    targetUnit = null;
                    selectedMonster = null;
                    allUnits.removeAllElements();
                }
                break;
            case 33:
            case 34:
                // textPhase cycles from 0 to 100 and wraps back to 0. The skill and item key
                // handlers reset it to 0.
                textPhase = ++textPhase % 101;
                break;
            default:
                break;
        }
    }

    /**
     * Key releases have no effect in battle.
     */
    @Override
    public void handleKeyRelease(int key) {}

    /**
     * Starts a battle once enemies and the party are set. It stores the canvas, builds the
     * speed-sorted turn order, picks the first active unit, clears statusTurns of party heroes,
     * places monsters and heroes vertically and opens page 0. It must run before any page logic,
     * because every page reads allUnits and currentUnit.
     */
    public void attachData(GameCanvas canvas) {
        BattleScene.canvas = canvas;
        buildTurnOrder();
        for(int i = 0; i < allUnits.size(); i++) {
            if(!((BattleUnit) allUnits.elementAt(i)).hasActed && ((BattleUnit) allUnits.elementAt(i)).isActive) {
                currentUnit = (BattleUnit) allUnits.elementAt(i);
                break;
            }
        }
        for(int i = 0; i < heroCount; i++) {
            if(heroes[i].isMoving) {
                heroes[i].statusTurns = 0;
            }
        }
        for(int i = 0; i < allUnits.size(); i++) {
            // Monsters take their y position from BattleUnit.POSITIONS by slot2.
            if(((BattleUnit) allUnits.elementAt(i)).heroId == 3) {
                ((Monster) allUnits.elementAt(i)).posY = BattleUnit.POSITIONS[((Monster) allUnits.elementAt(i)).slot2][1];
            }
        }
        int slot = 0;
        // Party heroes get formation slots 0, 1, 2 in array order, skipping heroes not in the
        // party. posY reads row partySize - slot after slot has been bumped, which is the row
        // paint uses. With partySize 2, the first party hero gets slot 0 and row 1, and the second
        // gets slot 1 and row 0.
        for(int i = 0; i < heroes.length; i++) {
            if(heroes[i].isMoving) {
                heroes[i].formationIndex = (byte) slot;
                slot++;
                heroes[i].posY = BattleUnit.ROUTES[GameScreen.partySize - 1][GameScreen.partySize - slot][1];
            }
        }
        // The from-page -128 matches no case in releasePageImages, so nothing is released when
        // page 0 opens.
        changePage((byte) -128, (byte) 0);
    }

    /**
     * Drops the hero and monster animation sprites and the entries of Monster.skills2. animTable
     * is set to null afterwards, so it must be non-null on entry and must be loaded again before
     * page 8 runs.
     */
    public void releaseSprites() {
        for(int i = 0; i < spriteSets.length; i++) {
            spriteSets[i] = null;
        }
        for(int i = 0; i < animTable.length; i++) {
            animTable[i] = null;
        }
        animTable = null;
        for(int i = 0; i < Monster.skills2.length; i++) {
            Monster.skills2[i] = null;
        }
    }

    /**
     * Frees the scene's images: the backdrop, tab images 0 to 7 and the listed ui images.
     * releaseSprites then frees the sprites.
     */
    public void release() {
        background = null;
        int[] battleIndexes = {0, 1, 2, 3, 4, 5, 6, 7};
        clearImages(tabImages, battleIndexes);
        int[] uiIndexes = {0, 1, 5, 7, 11, 19};
        clearImages(uiImages, uiIndexes);
        releaseSprites();
    }

    /**
     * Runs on a page change. Entering any of the listed menu and status pages first frees the
     * images the previous page loaded, and then the new page's images are loaded. Entering any
     * other page keeps the previous page's images.
     */
    public void enterPage(byte from, byte to) {
        switch(to) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
            case 27:
            case 28:
                releasePageImages(from);
                break;
            default:
                break;
        }
        loadPageImages(to);
    }

    /**
     * Frees the ui images that loadPageImages loads for the same page. The index lists in the two
     * methods must stay equal, or images are either kept loaded or missing.
     */
    public void releasePageImages(byte page) {
        switch(page) {
            case 4:
                {
                    int[] indexes = {12, 16};
                    clearImages(uiImages, indexes);
                    break;
                }
            case 12:
                {
                    int[] indexes = {6, 8, 10, 14, 15, 16};
                    clearImages(uiImages, indexes);
                    break;
                }
            case 13:
                {
                    int[] indexes = {4, 6, 9, 14, 16, 17, 18};
                    clearImages(uiImages, indexes);
                    break;
                }
            case 17:
            case 18:
            case 19:
                {
                    int[] indexes = {4, 6, 8, 12, 16};
                    clearImages(uiImages, indexes);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Loads the ui images a page needs from the normalUI set. Only pages 4, 12, 13 and 17 to 19
     * need extra images.
     */
    public void loadPageImages(byte page) {
        switch(page) {
            case 4:
                {
                    int[] indexes = {12, 16};
                    loadImages(uiImages, indexes, "normalUI");
                    break;
                }
            case 12:
                {
                    int[] indexes = {6, 8, 10, 14, 15, 16};
                    loadImages(uiImages, indexes, "normalUI");
                    break;
                }
            case 13:
                {
                    int[] indexes = {4, 6, 9, 14, 16, 17, 18};
                    loadImages(uiImages, indexes, "normalUI");
                    break;
                }
            case 17:
            case 18:
            case 19:
                {
                    int[] indexes = {4, 6, 8, 12, 16};
                    loadImages(uiImages, indexes, "normalUI");
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Leaving any page makes paint redraw the whole field on the next frame.
     */
    public void leavePage(byte from, byte to) {
        isPaused = true;
    }

    /**
     * Empties every effect slot but keeps the array, so loadEffect can fill the slots again.
     */
    public void releaseResources() {
        for(int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
    }

    /**
     * Loads an effect into the slot index only when that slot is empty, using
     * /effect/spriteId.sprite and /effect/imageId.png. A filled slot is kept even if other ids are
     * passed, until releaseResources clears it. Example: loadEffect(14, 12, 14) fills slot 14 from
     * sprite 12 and image 14.
     */
    public void loadEffect(int index, int spriteId, int imageId) {
        if(effects[index] == null) {
            effects[index] = new Sprite(new StringBuffer().append("/effect/").append(spriteId).append(".sprite").toString(),
                    loadImage(new StringBuffer().append("/effect/").append(imageId).append(".png").toString()));
        }
    }

    /**
     * Ends a battle and returns to the field. It clears per-battle hero flags, resets the party
     * heroes, draws a new encounter step count, clears the battle statics, resets hero 0's action
     * and switches to the field screen with state 51.
     */
    private void resetBattle() {
        heroes[0].typeCode = 0;
        for(int i = 0; i < heroCount; i++) {
            heroes[i].hasActed = false;
            heroes[i].targetSlot = -1;
            if(heroes[i].isMoving) {
                heroes[i].resetState();
                heroes[i].statusTurns = 0;
            }
        }
        // stepCount restarts at 0, and encounterSteps gets a new random value between the game
        // data's minEncounter and maxEncounter.
        GameScreen2.stepCount = 0;
        GameScreen2.encounterSteps = (byte) GameCanvas.randomInt(GameScreen2.gameData2.minEncounter, GameScreen2.gameData2.maxEncounter);
        allUnits.removeAllElements();
        enemyIndex = 0;
        heroIndex = 0;
        enemies = null;
        selectedMonster = null;
        targetUnit = null;
        heroes[0].setAction(BattleUnit.heroCell, heroes[0].direction);
        canvas.loadingScreen.changeState(this, canvas.fieldScreen, (byte) 51);
    }

    /**
     * Draws the whole backdrop with its top at y 27, just below the top panel, which starts at -5
     * and is 32 pixels tall.
     */
    private void drawBackground() {
        drawImageClipped(background, 0, 27, background.getWidth(), background.getHeight(), 0, 0);
    }

    /**
     * Draws the four command icons from tabImages[1]. Each icon is 26 pixels square and cut from x
     * 26 * i. Icon i sits at x 27 + 53 * i, which gives 27, 80, 133 and 186. The selected icon is
     * raised from y 233 to y 221 and gets the marker from uiImages[11] 8 pixels to its left.
     */
    private void drawMenu() {
        for(int i = 0; i < 4; i++) {
            if(i == menuIndex) {
                drawImageClipped(tabImages[1], 27 + (menuSpacing + 26) * i, 221, 26, 26, 26 * i, 0);
                drawImageClipped(uiImages[11], 19 + (menuSpacing + 26) * i, 228, 16, 12, 0, 0);
            } else {
                drawImageClipped(tabImages[1], 27 + (menuSpacing + 26) * i, 233, 26, 26, 26 * i, 0);
            }
        }
    }

    /**
     * Draws the status of each party hero at its formation slot.
     */
    private void drawUnits() {
        for(int i = 0; i < heroCount; i++) {
            if(heroes[i].isMoving) {
                drawPartyMemberStatus(heroes[i], heroes[i].formationIndex);
            }
        }
    }

    /**
     * Draws the battlefield. Units are sorted for depth and up to three get their damage numbers
     * queued. The backdrop may shake, and then bodies and damage numbers are drawn in depth order.
     * Screen effect 3 instead draws only the units in the action over a full-screen fill, and a
     * flash may follow. The sorted array is local and is cleared at the end.
     */
    private void drawScene() {
        BattleUnit[] units = new BattleUnit[allUnits.size()];
        for(int i = 0; i < units.length; i++) {
            units[i] = (BattleUnit) allUnits.elementAt(i);
        }
        // sort by vertical then horizontal position so nearer units are drawn last
        int length = units.length;
        // Bubble sort: each pass pushes the unit lowest on screen to the end, with ties broken by
        // the larger posX. Later units overlap earlier ones.
        while(--length >= 0) {
            for(int i = 0; i < length; i++) {
                if(units[i].posY > units[i + 1].posY) {
                    BattleUnit swap = units[i];
                    units[i] = units[i + 1];
                    units[i + 1] = swap;
                } else if(units[i].posY == units[i + 1].posY && units[i].posX > units[i + 1].posX) {
                    BattleUnit swap = units[i];
                    units[i] = units[i + 1];
                    units[i + 1] = swap;
                }
            }
        }
        // damage numbers are drawn after the last unit on the same row as their owner
        int[] drawAfter = new int[3];
        // damageOwner holds a marked unit's sorted index and drawAfter holds the index after which
        // its damage is drawn, with -1 for unused. The arrays hold at most three marked units.
        int[] damageOwner = new int[3];
        for(int i = 0; i < drawAfter.length; i++) {
            drawAfter[i] = -1;
            damageOwner[i] = -1;
        }
        short rowY = -1;
        int marked = 0;
        for(int i = 0; i < units.length; i++) {
            // Units with typeCode 4, 10 or 15 are always marked. While the current unit has
            // typeCode 14, set on pages 6 and 28 for ally skills, the caster is marked too, along
            // with targeted party units at rest, or all of them for an all-ally skill.
            if(units[i].typeCode != 4 && units[i].typeCode != 10 && units[i].typeCode != 15) {
                if(units[i].typeCode == 5 && currentUnit.typeCode == 14 && units[i].heroId != 3) {
                    if(BattleUnit.sharedEffect.targetsAllAllies || targetUnit == units[i]) {
                        damageOwner[marked] = i;
                        drawAfter[marked] = i;
                        marked++;
                        rowY = units[i].posY;
                    }
                } else if(currentUnit.typeCode == 14 && units[i] == currentUnit) {
                    damageOwner[marked] = i;
                    drawAfter[marked] = i;
                    marked++;
                    rowY = units[i].posY;
                }
            } else {
                damageOwner[marked] = i;
                drawAfter[marked] = i;
                marked++;
                rowY = units[i].posY;
            }
            // Each later unit on the row of the last marked unit moves that unit's damage draw
            // after itself. Example: a unit marked at sorted index 2, with units 3 and 4 on its
            // row, ends with drawAfter 4.
            if(marked > 0 && damageOwner[marked - 1] != -1 && units[i].posY == rowY) {
                drawAfter[marked - 1] = i;
            }
        }
        // screen shake while a shaking effect plays
        for(int i = 0; i < units.length; i++) {
            // On effect frames 0, 4, 8 and 12 the backdrop is drawn shifted by (-2, -2), and on
            // frames 2, 6, 10 and 14 by (2, 2). The second loop undoes the shift, so the units are
            // drawn in place. Effect frames from 16 on do not shake.
            if((units[i].typeCode == 4 || units[i].typeCode == 10) && BattleUnit.sharedEffect != null && BattleUnit.sharedEffect.screenEffect == 1) {
                if(effects[BattleUnit.sharedEffect.effectId].getFrame() % 4 == 0 && effects[BattleUnit.sharedEffect.effectId].getFrame() < 16) {
                    graphics.translate(-2, -2);
                    break;
                }
                if(effects[BattleUnit.sharedEffect.effectId].getFrame() % 4 == 2 && effects[BattleUnit.sharedEffect.effectId].getFrame() < 16) {
                    graphics.translate(2, 2);
                    break;
                }
            }
        }
        drawBackground();
        for(int i = 0; i < units.length; i++) {
            if((units[i].typeCode == 4 || units[i].typeCode == 10) && BattleUnit.sharedEffect != null && BattleUnit.sharedEffect.screenEffect == 1) {
                if(effects[BattleUnit.sharedEffect.effectId].getFrame() % 4 == 0 && effects[BattleUnit.sharedEffect.effectId].getFrame() < 16) {
                    graphics.translate(2, 2);
                    break;
                }
                if(effects[BattleUnit.sharedEffect.effectId].getFrame() % 4 == 2 && effects[BattleUnit.sharedEffect.effectId].getFrame() < 16) {
                    graphics.translate(-2, -2);
                    break;
                }
            }
        }
        // Screen effect 3: units not in the action are drawn in order until the first unit with
        // typeCode 3, 4 or 10. The screen is then covered, and only units with those codes are
        // drawn over it, so uninvolved units later in the order are not drawn.
        if(BattleUnit.sharedEffect != null && BattleUnit.sharedEffect.screenEffect == 3) {
            int i = 0;
            while(i < units.length) {
                if(units[i].typeCode != 3 && units[i].typeCode != 4 && units[i].typeCode != 10) {
                    // Id 3 draws the monster itself, and heroes are drawn through the heroes array
                    // by their id.
                    if(units[i].heroId == 3) {
                        ((Monster) units[i]).drawBody();
                    } else if(units[i].heroId == 2) {
                        heroes[2].drawBody();
                    } else if(units[i].heroId == 1) {
                        heroes[1].drawBody();
                    } else {
                        heroes[0].drawBody();
                    }
                    for(int j = 0; j < drawAfter.length; j++) {
                        if(i == drawAfter[j]) {
                            units[damageOwner[j]].drawDamage();
                            break;
                        }
                    }
                    i++;
                    continue;
                }
                // darken the screen and redraw only the units involved in the action
                fillRectAligned(0, 0, 0, 240, 320, 0);
                for(int j = 0; j < units.length; j++) {
                    if(units[j].heroId == 3 && (units[j].typeCode == 3 || units[j].typeCode == 4 || units[j].typeCode == 10)) {
                        ((Monster) units[j]).drawBody();
                    } else if(units[j].heroId == 2 && (units[j].typeCode == 3 || units[j].typeCode == 4 || units[j].typeCode == 10)) {
                        heroes[2].drawBody();
                    } else if(units[j].heroId == 1 && (units[j].typeCode == 3 || units[j].typeCode == 4 || units[j].typeCode == 10)) {
                        heroes[1].drawBody();
                    } else if(units[j].heroId == 0 && (units[j].typeCode == 3 || units[j].typeCode == 4 || units[j].typeCode == 10)) {
                        heroes[0].drawBody();
                    }
                    for(int n = 0; n < drawAfter.length; n++) {
                        if(j == drawAfter[n]) {
                            units[damageOwner[n]].drawDamage();
                            break;
                        }
                    }
                }
                break;
            }
        } else {
            for(int i = 0; i < units.length; i++) {
                if(units[i].heroId == 3) {
                    ((Monster) units[i]).drawBody();
                } else if(units[i].heroId == 2) {
                    heroes[2].drawBody();
                } else if(units[i].heroId == 1) {
                    heroes[1].drawBody();
                } else {
                    heroes[0].drawBody();
                }
                for(int j = 0; j < drawAfter.length; j++) {
                    if(i == drawAfter[j]) {
                        units[damageOwner[j]].drawDamage();
                        break;
                    }
                }
            }
        }
        // red flash on hit
        for(int i = 0; i < units.length; i++) {
            // After a plain attack, when the caster's typeCode is 2, the flash shows on effect
            // 14's frames 1 and 3 if the hit was critical. Otherwise, a skill with screen effect 2
            // flashes on frames 1 and 3 of its own effect.
            if(units[i].typeCode == 4 || units[i].typeCode == 10) {
                if(currentUnit.typeCode == 2) {
                    if(units[i].isCritical && (effects[14].getFrame() == 1 || effects[14].getFrame() == 3)) {
                        fillRectAligned(16711680, 0, 0, 240, 320, 0);
                        break;
                    }
                } else if(BattleUnit.sharedEffect != null && BattleUnit.sharedEffect.screenEffect == 2 && (effects[BattleUnit.sharedEffect.effectId].getFrame() == 1 || effects[BattleUnit.sharedEffect.effectId].getFrame() == 3)) {
                    fillRectAligned(16711680, 0, 0, 240, 320, 0);
                    break;
                }
            }
        }
        // The entries of the sort array are cleared before the array is dropped.
        for(int i = 0; i < units.length; i++) {
            units[i] = null;
        }
    }

    /**
     * Page 2: keys -4 and -3 cycle through the four commands with wraparound. Confirm starts the
     * chosen command by setting subState and opening that command's page.
     */
    public void handleCommandKey(int key) {
        switch(key) {
            case -6:
            case -5:
                switch(menuIndex) {
                    case 0:
                        subState = 0;
                        // The attack cursor starts on the first active enemy.
                        for(int i = 0; i < enemies.length; i++) {
                            if(((Monster) enemies[i]).isActive) {
                                enemyIndex = i;
                                break;
                            }
                        }
                        changePage(pageId, (byte) 5);
                        break;
                    case 1:
                        subState = 1;
                        scrollTop = 0;
                        scrollIndex = 0;
                        // The skill list opens at its top.
                        setListLayout(156, 114, 140, GameData2.lineHeight);
                        changePage(pageId, (byte) 12);
                        break;
                    case 2:
                        subState = 15;
                        scrollTop = 0;
                        scrollIndex = 0;
                        tabIndex = 4;
                        setListLayout(156, 90, 140, GameData2.lineHeight);
                        // buildPotionList fills displayList. When the list is empty, selectedItem
                        // is null, and handleLootKey returns to page 2 on confirm.
                        buildPotionList();
                        if(!displayList.isEmpty()) {
                            selectedItem = hoveredItem = (PackedRecord) displayList.elementAt(0);
                        } else {
                            selectedItem = hoveredItem = null;
                        }
                        changePage(pageId, (byte) 13);
                        break;
                    case 3:
                        {
                            subState = 2;
                            byte highestLevel = 0;
                            // highestLevel ends as the highest rank among the monsters in
                            // allUnits.
                            for(int i = 0; i < allUnits.size(); i++) {
                                if(((BattleUnit) allUnits.elementAt(i)).heroId == 3 && highestLevel < ((BattleUnit) allUnits.elementAt(i)).rank) {
                                    highestLevel = ((BattleUnit) allUnits.elementAt(i)).rank;
                                }
                            }
                            // escape chance grows with the level gap
                            if(canEscape && GameCanvas.randomInt(0, 99) <= 20 + 2 * (currentUnit.rank - highestLevel)) {
                                // A successful escape drops the minion loot and both rewards
                                // before resetBattle runs.
                                if(Monster.minions != null) {
                                    for(int i = 0; i < Monster.minions.length; i++) {
                                        Monster.minions[i] = null;
                                    }
                                    Monster.minions = null;
                                }
                                Monster.expReward = 0;
                                Monster.goldReward = 0;
                                resetBattle();
                                break;
                            }
                            // A failed escape shows page 26, whose key handler ends the hero's
                            // turn.
                            changePage(pageId, (byte) 26);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case -4:
                menuIndex++;
                menuIndex %= 4;
                break;
            case -3:
                // Adding 3 modulo 4 steps back one place, so 0 becomes 3.
                menuIndex += 3;
                menuIndex %= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Page 5 chooses an enemy for an attack or a single-target skill. -7 cancels back to page 2,
     * and -2 and -1 move enemyIndex with wraparound. Confirm puts the party in typeCode 9, sets
     * the hero's starting frame and effect, and starts the page 15 windup.
     */
    public void handleItemKey(int key) {
        switch(key) {
            case -7:
                BattleUnit.sharedEffect = null;
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                for(int i = 0; i < heroCount; i++) {
                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                        heroes[i].typeCode = 9;
                    }
                }
                if(currentUnit.heroId == 0) {
                    // subState 0 is an attack: it starts from frameX 0 or 1 by isSelected and uses
                    // effect slot 14. subState 1 is a skill: it starts from the frame its mode
                    // gives and uses its own effect.
                    switch(subState) {
                        case 0:
                            if(heroes[0].isSelected) {
                                heroes[0].frameX = 0;
                            } else {
                                heroes[0].frameX = 1;
                            }
                            loadEffect(14, 12, 14);
                            break;
                        case 1:
                            switch(BattleUnit.sharedEffect.mode) {
                                case 0:
                                    heroes[0].frameX = 0;
                                    break;
                                case 1:
                                    heroes[0].frameX = 1;
                                    break;
                                default:
                                    break;
                            }
                            loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                            break;
                        default:
                            break;
                    }
                    heroes[0].typeCode = 8;
                } else if(currentUnit.heroId == 1) {
                    switch(subState) {
                        case 0:
                            if(heroes[1].isSelected) {
                                heroes[1].frameX = 0;
                            } else {
                                heroes[1].frameX = 1;
                            }
                            loadEffect(14, 12, 14);
                            break;
                        case 1:
                            switch(BattleUnit.sharedEffect.mode) {
                                case 0:
                                    heroes[1].frameX = 0;
                                    break;
                                case 1:
                                    heroes[1].frameX = 1;
                                    break;
                                default:
                                    break;
                            }
                            loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                            break;
                        default:
                            break;
                    }
                    heroes[1].typeCode = 8;
                } else {
                    switch(subState) {
                        case 0:
                            if(heroes[2].isSelected) {
                                heroes[2].frameX = 0;
                            } else {
                                heroes[2].frameX = 1;
                            }
                            loadEffect(14, 12, 14);
                            break;
                        case 1:
                            switch(BattleUnit.sharedEffect.mode) {
                                case 0:
                                    heroes[2].frameX = 0;
                                    break;
                                case 1:
                                    heroes[2].frameX = 1;
                                    break;
                                default:
                                    break;
                            }
                            loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                            break;
                        default:
                            break;
                    }
                    heroes[2].typeCode = 8;
                }
                // frameCounter restarts so that page 15 counts four frames.
                frameCounter = 0;
                changePage(pageId, (byte) 15);
                break;
            case -2:
                // enemyIndex wraps from the last enemy to 0. If that enemy is down, the handler
                // calls itself to step again, so at least one enemy must be active.
                enemyIndex++;
                if(enemyIndex > enemies.length - 1) {
                    enemyIndex = 0;
                }
                if(!((Monster) enemies[enemyIndex]).isActive) {
                    handleItemKey(-2);
                }
                break;
            case -1:
                enemyIndex--;
                if(enemyIndex < 0) {
                    enemyIndex = enemies.length - 1;
                }
                if(!((Monster) enemies[enemyIndex]).isActive) {
                    handleItemKey(-1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Page 6 chooses an ally for a single-ally skill. Confirm refuses an inactive target with page
     * 24 and a target at full hp with page 21. Otherwise it applies the skill through assist, pays
     * the mp cost, loads the effect and sets subState 3. For the skills listed below it also opens
     * the caster's animation page.
     */
    private void handleTargetKey(int key) {
        switch(key) {
            case -7:
                BattleUnit.sharedEffect = null;
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                if(!((BattleUnit) targetUnit).isActive) {
                    changePage(pageId, (byte) 24);
                    return;
                }
                if(targetUnit.hp == targetUnit.maxHp) {
                    changePage(pageId, (byte) 21);
                    return;
                }
                // The skill takes effect at confirm, before any animation plays.
                currentUnit.assist(targetUnit);
                currentUnit.typeCode = 14;
                for(int i = 0; i < heroCount; i++) {
                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                        heroes[i].tick = 99;
                    }
                }
                subState = 3;
                currentUnit.mp -= BattleUnit.sharedEffect.mpCost;
                loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                // Only skill 1 cast by hero 0, and skills 6, 9 and 11 cast by hero 1, take a frame
                // from the hero's table by scrollTop and open page 9 or 10. For any other cast the
                // page does not change here.
                switch(BattleUnit.sharedEffect.skillId) {
                    case 1:
                        if(currentUnit.heroId == 0) {
                            heroes[0].frameX = (short) GameData2.levelSizes[scrollTop];
                            changePage(pageId, (byte) 9);
                        }
                        break;
                    case 6:
                    case 9:
                    case 11:
                        if(currentUnit.heroId == 1) {
                            heroes[1].frameX = (short) GameData2.panelSizes[scrollTop];
                            changePage(pageId, (byte) 10);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // Moves the target to the previous party hero, wrapping around. The search always
                // ends because the current target is itself in the party. With three heroes and
                // hero 1 out of the party, moving from hero 2 skips hero 1 and lands on hero 0.
                for(int i = 0; i < heroCount; i++) {
                    if(heroes[i].isMoving && targetUnit == heroes[i]) {
                        heroes[i].isTargeted = false;
                        int next;
                        for(next = (i + (heroCount - 1)) % heroCount; !heroes[next].isMoving; next = (next + (heroCount - 1)) % heroCount) {}
                        heroes[next].isTargeted = true;
                        targetUnit = heroes[next];
                        break;
                    }
                }
                break;
            case -1:
                // Same search going forward: from hero 0 with hero 1 out of the party, it lands on
                // hero 2.
                for(int i = 0; i < heroCount; i++) {
                    if(heroes[i].isMoving && targetUnit == heroes[i]) {
                        heroes[i].isTargeted = false;
                        int next;
                        for(next = (i + 1) % heroCount; !heroes[next].isMoving; next++, next %= heroCount) {}
                        heroes[next].isTargeted = true;
                        targetUnit = heroes[next];
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Page 7 chooses the ally who receives the selected item. Confirm refuses an inactive target
     * unless the item is kind 10. It also refuses an hp or mp item on a target whose stat is full
     * unless the item is kind 9. Otherwise it applies the item, revives the target for kind 10,
     * and plays the item timeline with subState 15 on the user's animation page.
     */
    private void handleEnemyTargetKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                // With no item in displayList, the turn is dispatched again from page 3 without
                // being spent.
                if(displayList.size() > 0) {
                    if(!((BattleUnit) targetUnit).isActive && selectedItem.kind != 10) {
                        changePage(pageId, (byte) 25);
                        return;
                    }
                    // When hp and mp are both full, any item with hp or mp is refused, and hp is
                    // checked first. When only hp is full, items with hp and no mp are refused;
                    // when only mp is full, items with mp and no hp are refused. An item with both
                    // passes when one stat is not full.
                    if(targetUnit.hp == targetUnit.maxHp && targetUnit.mp == targetUnit.maxMp) {
                        if(selectedItem.hp != 0 && selectedItem.kind != 9) {
                            changePage(pageId, (byte) 22);
                            return;
                        }
                        if(selectedItem.mp != 0 && selectedItem.kind != 9) {
                            changePage(pageId, (byte) 23);
                            return;
                        }
                    } else if(targetUnit.hp == targetUnit.maxHp) {
                        if(selectedItem.hp != 0 && selectedItem.mp == 0 && selectedItem.kind != 9) {
                            changePage(pageId, (byte) 22);
                            return;
                        }
                    } else if(targetUnit.mp == targetUnit.maxMp && selectedItem.mp != 0 && selectedItem.hp == 0 && selectedItem.kind != 9) {
                        changePage(pageId, (byte) 23);
                        return;
                    }
                    subState = 15;
                    // Stats are applied now, and the animation that follows only shows them.
                    GameScreen.applyItemStats(targetUnit, selectedItem);
                    if(selectedItem.kind == 10) {
                        ((BattleUnit) targetUnit).isActive = true;
                    }
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            heroes[i].tick = 99;
                        }
                    }
                    // typeCode 15 marks the receiver so drawScene queues its damage number.
                    targetUnit.typeCode = 15;
                    if(selectedItem.hp == 0 && selectedItem.mp != 0) {
                        loadEffect(1, 1, 1);
                    } else {
                        loadEffect(1, 1, 1);
                    }
                    // The animation page is 9 plus the user's heroId. targetIndex restarts for the
                    // fixed 24-frame item timeline.
                    if(currentUnit.heroId == 0) {
                        heroes[0].targetIndex = 0;
                        changePage(pageId, (byte) 9);
                        break;
                    }
                    if(currentUnit.heroId == 1) {
                        heroes[1].targetIndex = 0;
                        changePage(pageId, (byte) 10);
                        break;
                    }
                    heroes[2].targetIndex = 0;
                    changePage(pageId, (byte) 11);
                    break;
                }
                changePage(pageId, (byte) 3);
                break;
            case -2:
                // Target moves on page 7 search like those on page 6, but return as soon as a hero
                // is found.
                for(int i = 0; i < heroCount; i++) {
                    if(heroes[i].isMoving && targetUnit == heroes[i]) {
                        heroes[i].isTargeted = false;
                        int next;
                        for(next = (i + (heroCount - 1)) % heroCount; !heroes[next].isMoving; next = (next + (heroCount - 1)) % heroCount) {}
                        heroes[next].isTargeted = true;
                        targetUnit = heroes[next];
                        return;
                    }
                }
                return;
            case -1:
                for(int i = 0; i < heroCount; i++) {
                    if(heroes[i].isMoving && targetUnit == heroes[i]) {
                        heroes[i].isTargeted = false;
                        // i is bumped before the search, so the search starts at the next hero.
                        i++;
                        int next;
                        for(next = i % heroCount; !heroes[next].isMoving; next++, next %= heroCount) {}
                        heroes[next].isTargeted = true;
                        targetUnit = heroes[next];
                        return;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Builds allUnits from every enemy followed by the party heroes, then sorts it fastest first,
     * ordering equal speeds by larger posX first. The array has room for enemies.length +
     * partySize, so the number of party heroes must equal partySize. Example: speeds 5, 9, 9 with
     * posX 10, 40, 20 give the order 9 at 40, 9 at 20, then 5.
     */
    private void buildTurnOrder() {
        BattleUnit[] units = new BattleUnit[enemies.length + partySize];
        System.arraycopy(enemies, 0, units, 0, enemies.length);
        int count = 0;
        for(int i = 0; i < heroCount; i++) {
            if(heroes[i].isMoving) {
                units[enemies.length + count] = heroes[i];
                count++;
            }
        }
        // faster units act first
        int length = units.length;
        while(--length >= 0) {
            for(int i = 0; i < length; i++) {
                if(units[i].speed < units[i + 1].speed) {
                    BattleUnit swap = units[i];
                    units[i] = units[i + 1];
                    units[i + 1] = swap;
                } else if(units[i].speed == units[i + 1].speed && units[i].posX < units[i + 1].posX) {
                    BattleUnit swap = units[i];
                    units[i] = units[i + 1];
                    units[i + 1] = swap;
                }
            }
        }
        // Units are appended, so allUnits must be empty before this runs. resetBattle and page 32
        // empty it.
        for(int i = 0; i < units.length; i++) {
            allUnits.addElement(units[i]);
        }
    }

    /**
     * Skill list of hero 0 on page 12. Confirm refuses a skill whose cost is more than the hero's
     * mp with page 20. Otherwise it stores the skill in sharedEffect and picks the target page: 27
     * for all enemies, 6 for one ally starting on the caster, 28 for all allies, or 5 for one
     * enemy. -2 and -1 move scrollTop through skillCount. Key 51, the value of Canvas.KEY_NUM3,
     * opens page 33.
     */
    private void handleHeroOneKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                if(heroes[0].mp < heroes[0].skills[scrollTop].mpCost) {
                    changePage(pageId, (byte) 20);
                    break;
                }
                BattleUnit.sharedEffect = heroes[0].skills[scrollTop];
                // The flags are tested in this order, so a skill flagged both multi-target and
                // ally-targeting goes to page 27.
                if(BattleUnit.sharedEffect.isMultiTarget) {
                    changePage(pageId, (byte) 27);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAlly) {
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            heroes[i].isTargeted = false;
                        }
                    }
                    heroes[0].isTargeted = true;
                    targetUnit = heroes[0];
                    changePage(pageId, (byte) 6);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAllAllies) {
                    changePage(pageId, (byte) 28);
                    break;
                }
                for(int i = 0; i < enemies.length; i++) {
                    if(((Monster) enemies[i]).isActive) {
                        enemyIndex = i;
                        break;
                    }
                }
                changePage(pageId, (byte) 5);
                break;
            case -2:
                scrollTop = moveCursor(-2, heroes[0].skillCount, pageSize, scrollTop);
                break;
            case -1:
                scrollTop = moveCursor(-1, heroes[0].skillCount, pageSize, scrollTop);
                break;
            case 51:
                textPhase = 0;
                changePage(pageId, (byte) 33);
                break;
            default:
                break;
        }
    }

    /**
     * Page 33 for hero 0: -7 returns to the list on page 12, while confirm and the moves reuse the
     * page 12 handler. The moves also restart textPhase.
     */
    private void handleHeroOneAltKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 12);
                break;
            case -6:
            case -5:
                handleHeroOneKey(-6);
                break;
            case -2:
                textPhase = 0;
                handleHeroOneKey(-2);
                break;
            case -1:
                textPhase = 0;
                handleHeroOneKey(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Same logic as handleHeroOneKey for heroes[1], with the same refusal, target pages and cursor
     * moves.
     */
    private void handleHeroTwoKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                if(heroes[1].mp < heroes[1].skills[scrollTop].mpCost) {
                    changePage(pageId, (byte) 20);
                    break;
                }
                BattleUnit.sharedEffect = heroes[1].skills[scrollTop];
                if(BattleUnit.sharedEffect.isMultiTarget) {
                    changePage(pageId, (byte) 27);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAlly) {
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            heroes[i].isTargeted = false;
                        }
                    }
                    heroes[1].isTargeted = true;
                    targetUnit = heroes[1];
                    changePage(pageId, (byte) 6);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAllAllies) {
                    changePage(pageId, (byte) 28);
                    break;
                }
                for(int i = 0; i < enemies.length; i++) {
                    if(((Monster) enemies[i]).isActive) {
                        enemyIndex = i;
                        break;
                    }
                }
                changePage(pageId, (byte) 5);
                break;
            case -2:
                scrollTop = moveCursor(-2, heroes[1].skillCount, pageSize, scrollTop);
                break;
            case -1:
                scrollTop = moveCursor(-1, heroes[1].skillCount, pageSize, scrollTop);
                break;
            case 51:
                textPhase = 0;
                changePage(pageId, (byte) 33);
                break;
            default:
                break;
        }
    }

    /**
     * Page 33 for hero 1, delegating in the same way as for hero 0.
     */
    private void handleHeroTwoAltKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 12);
                break;
            case -6:
            case -5:
                handleHeroTwoKey(-6);
                break;
            case -2:
                textPhase = 0;
                handleHeroTwoKey(-2);
                break;
            case -1:
                textPhase = 0;
                handleHeroTwoKey(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Same logic for heroes[2]. This handler is also reached for any heroId other than 0 or 1.
     */
    private void handleHeroThreeKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                if(heroes[2].mp < heroes[2].skills[scrollTop].mpCost) {
                    changePage(pageId, (byte) 20);
                    break;
                }
                BattleUnit.sharedEffect = heroes[2].skills[scrollTop];
                if(BattleUnit.sharedEffect.isMultiTarget) {
                    changePage(pageId, (byte) 27);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAlly) {
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            heroes[i].isTargeted = false;
                        }
                    }
                    heroes[2].isTargeted = true;
                    targetUnit = heroes[2];
                    changePage(pageId, (byte) 6);
                    break;
                }
                if(BattleUnit.sharedEffect.targetsAllAllies) {
                    changePage(pageId, (byte) 28);
                    break;
                }
                for(int i = 0; i < enemies.length; i++) {
                    if(((Monster) enemies[i]).isActive) {
                        enemyIndex = i;
                        break;
                    }
                }
                changePage(pageId, (byte) 5);
                break;
            case -2:
                scrollTop = moveCursor(-2, heroes[2].skillCount, pageSize, scrollTop);
                break;
            case -1:
                scrollTop = moveCursor(-1, heroes[2].skillCount, pageSize, scrollTop);
                break;
            case 51:
                textPhase = 0;
                changePage(pageId, (byte) 33);
                break;
            default:
                break;
        }
    }

    /**
     * Page 33 for any hero other than heroes 0 and 1.
     */
    private void handleHeroThreeAltKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 12);
                break;
            case -6:
            case -5:
                handleHeroThreeKey(-6);
                break;
            case -2:
                textPhase = 0;
                handleHeroThreeKey(-2);
                break;
            case -1:
                textPhase = 0;
                handleHeroThreeKey(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Item list on page 13. Confirm with an item chooses the last party hero in array order as
     * targetUnit and opens page 7. With no item, it returns to page 2. The moves keep selectedItem
     * and hoveredItem on the item at scrollTop. Key 51 opens page 34.
     */
    private void handleLootKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 2);
                break;
            case -6:
            case -5:
                if(selectedItem != null) {
                    for(int i = 0; i < heroCount; i++) {
                        if(heroes[i].isMoving) {
                            targetUnit = heroes[i];
                        }
                    }
                    changePage(pageId, (byte) 7);
                    break;
                }
                changePage(pageId, (byte) 2);
                break;
            case -2:
                if(selectedItem != null) {
                    scrollTop = moveCursor(-2, displayList.size(), pageSize, scrollTop);
                    selectedItem = hoveredItem = (PackedRecord) displayList.elementAt(scrollTop);
                }
                break;
            case -1:
                if(selectedItem != null) {
                    scrollTop = moveCursor(-1, displayList.size(), pageSize, scrollTop);
                    selectedItem = hoveredItem = (PackedRecord) displayList.elementAt(scrollTop);
                }
                break;
            case 51:
                textPhase = 0;
                changePage(pageId, (byte) 34);
                break;
            default:
                break;
        }
    }

    /**
     * Page 34: -7 returns to the item list, and the other keys reuse page 13's handler, with the
     * moves restarting textPhase.
     */
    private void handleLootAltKey(int key) {
        switch(key) {
            case -7:
                changePage(pageId, (byte) 13);
                break;
            case -6:
            case -5:
                handleLootKey(-6);
                break;
            case -2:
                textPhase = 0;
                handleLootKey(-2);
                break;
            case -1:
                textPhase = 0;
                handleLootKey(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Page 20 returns to the skill list on page 12 on -7, -6 or -5.
     */
    private void handleSettleKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * Page 24 returns to ally choice on page 6.
     */
    private void handleWinKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 6);
                break;
            default:
                break;
        }
    }

    /**
     * Page 25 returns to item target choice on page 7.
     */
    private void handleLoseKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 7);
                break;
            default:
                break;
        }
    }

    /**
     * Page 26: the failed escape costs the turn, so the hero is marked as acted before page 3.
     */
    private void handleBonusKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                currentUnit.hasActed = true;
                changePage(pageId, (byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Page 21 returns to the skill list on page 12.
     */
    private void handleMiscKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * Pages 22 and 23 return to the item list on page 13.
     */
    private void handleDialogKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 13);
                break;
            default:
                break;
        }
    }

    /**
     * Page 27 confirms a skill on every enemy. The party goes to typeCode 9 and the caster goes to
     * its mode's starting frame with typeCode 8. The effect loads and the page 15 windup starts.
     * -7 drops the skill and goes back to the list.
     */
    private void handleSkillKey(int key) {
        switch(key) {
            case -7:
                BattleUnit.sharedEffect = null;
                changePage(pageId, (byte) 12);
                break;
            case -6:
            case -5:
                for(int i = 0; i < heroCount; i++) {
                    if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                        heroes[i].typeCode = 9;
                    }
                }
                if(currentUnit.heroId == 0) {
                    switch(BattleUnit.sharedEffect.mode) {
                        case 0:
                            heroes[0].frameX = 0;
                            break;
                        case 1:
                            heroes[0].frameX = 1;
                            break;
                        default:
                            break;
                    }
                    heroes[0].typeCode = 8;
                } else if(currentUnit.heroId == 1) {
                    switch(BattleUnit.sharedEffect.mode) {
                        case 0:
                            heroes[1].frameX = 0;
                            break;
                        case 1:
                            heroes[1].frameX = 1;
                            break;
                        default:
                            break;
                    }
                    heroes[1].typeCode = 8;
                } else {
                    switch(BattleUnit.sharedEffect.mode) {
                        case 0:
                            heroes[2].frameX = 0;
                            break;
                        case 1:
                            heroes[2].frameX = 1;
                            break;
                        default:
                            break;
                    }
                    heroes[2].typeCode = 8;
                }
                loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                frameCounter = 0;
                changePage(pageId, (byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * Page 28 confirms a skill on every ally. If every active party hero is at full hp, which
     * includes the case of none being active, page 21 is shown. Otherwise each hero is assisted at
     * once, the caster is marked 14, the mp cost is paid and the effect loaded. The frame and page
     * are then set for the same skills as in handleTargetKey.
     */
    private void handleItemUseKey(int key) {
        switch(key) {
            case -7:
                BattleUnit.sharedEffect = null;
                changePage(pageId, (byte) 12);
                break;
            case -6:
            case -5:
                {
                    byte alive = 0;
                    byte fullHp = 0;
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            alive++;
                            if(heroes[i].hp == heroes[i].maxHp) {
                                fullHp++;
                            }
                        }
                    }
                    // Example: two active heroes, both at max hp, give alive 2 and fullHp 2.
                    if(alive == fullHp) {
                        changePage(pageId, (byte) 21);
                        return;
                    }
                    for(int i = 0; i < heroCount; i++) {
                        if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                            currentUnit.assist(heroes[i]);
                            heroes[i].tick = 99;
                        }
                    }
                    currentUnit.typeCode = 14;
                    subState = 3;
                    currentUnit.mp -= BattleUnit.sharedEffect.mpCost;
                    loadEffect((int) BattleUnit.sharedEffect.effectId, (int) BattleUnit.sharedEffect.effectAltId, (int) BattleUnit.sharedEffect.effectId);
                    switch(BattleUnit.sharedEffect.skillId) {
                        case 1:
                            if(currentUnit.heroId == 0) {
                                heroes[0].frameX = (short) GameData2.levelSizes[scrollTop];
                                changePage(pageId, (byte) 9);
                            }
                            return;
                        case 6:
                        case 9:
                        case 11:
                            if(currentUnit.heroId == 1) {
                                heroes[1].frameX = (short) GameData2.panelSizes[scrollTop];
                                changePage(pageId, (byte) 10);
                            }
                            return;
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Page 4: confirm gives Monster.expReward to each active party hero and goldReward to the
     * shared gold, drops the minions and loot, and zeroes both rewards. It then shows the level-up
     * of the first hero whose experience reached nextLevelExp below rank 99, or goes to page 1 to
     * leave. -2 and -1 scroll the loot.
     */
    private void handleVictoryKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                for(int i = 0; i < heroCount; i++) {
                    if(heroes[i].isMoving && ((BattleUnit) heroes[i]).isActive) {
                        // Every surviving party hero gets the full reward; it is not split between
                        // them.
                        heroes[i].experience += Monster.expReward;
                    }
                }
                BattleUnit.gold += Monster.goldReward;
                if(Monster.minions != null) {
                    for(int i = 0; i < Monster.minions.length; i++) {
                        Monster.minions[i] = null;
                    }
                    Monster.minions = null;
                }
                if(lootArray != null) {
                    for(int i = 0; i < lootArray.length; i++) {
                        lootArray[i] = null;
                    }
                    lootArray = null;
                }
                lootList = null;
                Monster.expReward = 0;
                Monster.goldReward = 0;
                // Each check raises one level. Pages 29 to 31 lead through the status pages into
                // handleLevelUpKey and handleCloseKey, which check the remaining heroes in order.
                if(heroes[0].experience >= heroes[0].nextLevelExp && heroes[0].rank < 99) {
                    heroes[0].levelUp();
                    changePage(pageId, (byte) 29);
                    return;
                }
                if(heroes[1].experience >= heroes[1].nextLevelExp && heroes[1].rank < 99) {
                    heroes[1].levelUp();
                    changePage(pageId, (byte) 30);
                    return;
                }
                if(heroes[2].experience >= heroes[2].nextLevelExp && heroes[2].rank < 99) {
                    heroes[2].levelUp();
                    changePage(pageId, (byte) 31);
                    return;
                }
                changePage(pageId, (byte) 1);
                break;
            case -2:
                if(lootArray != null) {
                    scrollTop = moveCursor(-2, lootArray.length, pageSize, scrollTop);
                }
                break;
            case -1:
                if(lootArray != null) {
                    scrollTop = moveCursor(-1, lootArray.length, pageSize, scrollTop);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Page 17, after hero 0's status: checks hero 1 and then hero 2 for a level-up, or else leaves
     * through page 1.
     */
    private void handleLevelUpKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                if(heroes[1].experience >= heroes[1].nextLevelExp && heroes[1].rank < 99) {
                    heroes[1].levelUp();
                    changePage(pageId, (byte) 30);
                    break;
                }
                if(heroes[2].experience >= heroes[2].nextLevelExp && heroes[2].rank < 99) {
                    heroes[2].levelUp();
                    changePage(pageId, (byte) 31);
                    break;
                }
                changePage(pageId, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Page 18, after hero 1's status: only hero 2 is left to check.
     */
    private void handleCloseKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                if(heroes[2].experience >= heroes[2].nextLevelExp && heroes[2].rank < 99) {
                    heroes[2].levelUp();
                    changePage(pageId, (byte) 31);
                    break;
                }
                changePage(pageId, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Page 19, the last status page, always leaves through page 1.
     */
    private void handleRestKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Page 14: any of the three keys starts the page 32 exit to the title screen.
     */
    private void handleEndKey(int key) {
        switch(key) {
            case -7:
            case -6:
            case -5:
                changePage(pageId, (byte) 32);
                break;
            default:
                break;
        }
    }

    /**
     * Page 31: any key except -2 shows hero 2's status on page 19.
     */
    private void handleWaitKey(int key) {
        if(key != -2) {
            changePage(pageId, (byte) 19);
        }
    }

    /**
     * Page 30 leads to hero 1's status on page 18 in the same way.
     */
    private void handleTurnEndKey(int key) {
        if(key != -2) {
            changePage(pageId, (byte) 18);
        }
    }

    /**
     * Page 29 leads to hero 0's status on page 17 in the same way.
     */
    private void handleRetreatKey(int key) {
        if(key != -2) {
            changePage(pageId, (byte) 17);
        }
    }

    /**
     * Draws the 28 by 28 cursor image tabImages[2] at x, y, clipped to its size. When mirrored, it
     * draws the image flipped using MIDP transform 2, Sprite.TRANS_MIRROR; cursors over heroes use
     * this.
     */
    private void drawSprite(GameCanvas canvas, int x, int y, boolean mirrored) {
        // cursor bobs every few frames
        int offset;
        // Frames 0 to 3 of each eight draw the cursor at x, and frames 4 to 7 draw it at x - 3.
        if(canvas.frameCount % 8 < 4) {
            offset = 0;
        } else {
            offset = 1;
        }
        if(!mirrored) {
            graphics.setClip(x - 3 * offset, y, 28, 28);
            graphics.drawImage(tabImages[2], x - 3 * offset, y, 0);
        } else {
            graphics.setClip(x - 3 * offset, y, 28, 28);
            graphics.drawRegion(tabImages[2], 0, 0, 28, 28, 2, x - 3 * offset, y, 0);
        }
    }

    /**
     * True when no enemy is active; an empty enemies array also gives true.
     */
    private boolean noEnemiesLeft() {
        for(int i = 0; i < enemies.length; i++) {
            if(((Monster) enemies[i]).isActive) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no hero is both active and in the party.
     */
    private boolean noHeroesAlive() {
        byte alive = 0;
        for(int i = 0; i < heroCount; i++) {
            if(((BattleUnit) heroes[i]).isActive && heroes[i].isMoving) {
                alive++;
            }
        }
        if(alive == 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts a dropped record in lootList. If a record with the same index is already there, its
     * element is increased. Otherwise the passed record is added with element 1. Two drops with
     * the same index give one entry with element 2.
     */
    private void addLoot(PackedRecord loot) {
        int isNew = 1;
        if(lootList != null) {
            lootEnumerator = lootList.elements();
            while(lootEnumerator.hasMoreElements()) {
                currentLoot = (PackedRecord) lootEnumerator.nextElement();
                if(loot.index == currentLoot.index) {
                    isNew = 0;
                    currentLoot.element++;
                    break;
                }
            }
            if(isNew != 0) {
                loot.element = 1;
                lootList.addElement(loot);
            }
        } else {
            lootList = new Vector<>();
            loot.element = 1;
            lootList.addElement(loot);
        }
        currentLoot = null;
    }

    /**
     * Copies lootList into a new lootArray in list order. When lootList is null, the old lootArray
     * is kept.
     */
    private void buildLootArray() {
        if(lootList != null) {
            lootArray = new PackedRecord[lootList.size()];
            lootEnumerator = lootList.elements();
            int i = 0;
            while(lootEnumerator.hasMoreElements()) {
                lootArray[i] = (PackedRecord) lootEnumerator.nextElement();
                i++;
            }
        }
    }
}
