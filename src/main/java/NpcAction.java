/**
 * Holds the parameters of one scripted event step, and execute() applies that step by switching on
 * actionType and writing directly into shared static state: dialog lines, story and recruit flags,
 * switch and variable values, the lead hero, map actors, the camera, items, shop level and party
 * size. Most branches first test BattleUnit.defaultLevel against the inclusive range
 * rangeMin..rangeMax and, outside it, only mark the step done. The done flag is the only result.
 * Movement and camera branches can return with done still false, so they finish only over several
 * calls.
 */
public class NpcAction {

    /**
     * Selects the branch in execute(). Values with no case, such as 20 or 21, do nothing and never
     * set done.
     */
    public byte actionType;
    /**
     * Passed to setState on the lead hero (case 1) or on matching actors (case 12) before the
     * countdown is checked.
     */
    public byte moveDirection;
    /**
     * In cases 1 and 12, 0 calls endTurn, clears typeCode and tests for completion; any other
     * value only animates, so done stays false.
     */
    public byte mode;
    /**
     * Index into storyFlags/recruitFlags and switchValues/varValues, and also the spriteId that
     * map actors are matched against in cases 2, 3 and 12.
     */
    public short slot;
    /**
     * 1 selects storyFlags and switchValues; any other value selects recruitFlags and varValues.
     */
    public byte flagGroup;
    public short slotValue;
    public byte extra;
    public byte level;
    /**
     * 0 and 2 scroll the camera vertically through dirDy; 1 and 3 scroll it horizontally through
     * dirDx. Other values set lastDirection but move nothing and never finish.
     */
    public byte facing;
    /**
     * Pixels added to the scroll position on each call, multiplied by the direction table entry
     * for facing.
     */
    public byte speed;
    /**
     * Remaining scroll calls. It counts down to 1, and the call that finds stepsLeft - 1 <= 0
     * makes the last move and ends the step.
     */
    public short stepsLeft;
    /**
     * Lower bound that case 6 raises defaultLevel to. The level is never lowered.
     */
    public short minValue;
    public short targetX;
    public short targetY;
    public boolean active = false;
    public byte rank;
    /**
     * Set when the step has finished. Nothing in execute() clears it.
     */
    public boolean done = false;
    public boolean enabled;
    /**
     * Inclusive level window. For example, rangeMin 2 and rangeMax 5 run the step only while
     * defaultLevel is 2 through 5.
     */
    public short rangeMin;
    public short rangeMax;
    /**
     * Compared with each dialog table's tableId in cases 0, 10 and 16.
     */
    public short mapId;
    public short itemId;
    /**
     * Number of times case 17 adds itemId. Zero or a negative count adds nothing.
     */
    public short repeatTimes;
    public short value;
    /**
     * Frame coordinates passed to setFrame on the hero or actor while it moves and when it stops
     * on a nonzero cellY.
     */
    public short offsetX;
    public short offsetY;
    /**
     * Written to cellY. If cellY is 0 when the countdown finishes, the frame is set to (-1, -1).
     */
    public short duration;
    public short maxValue;
    /**
     * Seeds cellX when it is -1, which marks a countdown that has not started.
     */
    public short startValue;
    /**
     * Set once case 2 finds a matching actor. The test after the loop reads it, and execute()
     * never resets it.
     */
    public boolean found = false;

    public void execute() {
        switch (actionType) {
            case 0:
            case 16:
                // Cleared before the range test, so a skipped step, or one whose mapId matches no
                // table, leaves no dialog showing.
                GameScreen2.dialogLines = (String[][]) null;
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // The first table whose tableId equals mapId wins, and the search stops there.
                for (int i1 = 0; i1 < GameData.dialogTables.length; ++i1) {
                    if (this.mapId != GameData.dialogTables[i1].tableId) continue;
                    GameScreen2.dialogLines = GameData.dialogTables[i1].lines;
                    break;
                }
                this.done = true;
                break;
            case 1:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Starts the countdown only when none is running, so a later call does not restart
                // it from startValue.
                if (GameScreen.heroes[0].cellX == -1) {
                    GameScreen.heroes[0].cellX = this.startValue;
                }
                GameScreen.heroes[0].cellY = this.duration;
                GameScreen.heroes[0].setState(this.moveDirection);
                if (this.mode == 0) {
                    GameScreen.heroes[0].endTurn();
                    GameScreen.heroes[0].typeCode = 0;
                    // The step finishes when cellX has reached 0 with no turns left, or when cellX
                    // is back at -1.
                    if (GameScreen.heroes[0].cellX == 0 && GameScreen.heroes[0].turnsLeft == 0) {
                        this.done = true;
                    } else if (GameScreen.heroes[0].cellX == -1) {
                        this.done = true;
                    }
                } else {
                    if (!GameScreen2.pendingScene) {
                        GameScreen.heroes[0].updateAnimation();
                    } else {
                        GameScreen.heroes[0].resetStats();
                    }
                }
                // Resetting cellX to -1 lets the next step of this kind seed its own countdown.
                if (this.done) {
                    GameScreen.heroes[0].cellX = -1;
                    if (GameScreen.heroes[0].cellY == 0) {
                        GameScreen.heroes[0].setFrame((short) -1, (short) -1);
                        break;
                    }
                    GameScreen.heroes[0].setFrame(this.offsetX, this.offsetY);
                    if (Hero.animation == null) break;
                    // Holds the hero on the last frame of the sequence. For example,
                    // frameTable[frameX][1] = 4 gives turnsLeft 3.
                    GameScreen.heroes[0].turnsLeft = Hero.animation.frameTable[GameScreen.heroes[0].frameX][1] - 1;
                    break;
                }
                GameScreen.heroes[0].setFrame(this.offsetX, this.offsetY);
                break;
            case 2: {
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Records the value first and then updates the actor, so the flag arrays hold the
                // value even when no actor on this map matches.
                if (this.flagGroup == 1) {
                    GameData.storyFlags[this.slot] = true;
                    GameData.switchValues[this.slot] = this.slotValue;
                } else {
                    GameData.recruitFlags[this.slot] = true;
                    GameData.varValues[this.slot] = this.slotValue;
                }
                int i1 = 0;
                // Only the first actor whose spriteId equals slot is changed, since every path
                // through the match leaves the loop.
                while (i1 < GameScreen2.gameData2.map.actors.length) {
                    if (GameScreen2.gameData2.map.actors[i1] == null || GameScreen2.gameData2.map.actors[i1].spriteId != this.slot) {
                        ++i1;
                        continue;
                    }
                    this.found = true;
                    GameScreen2.gameData2.map.actors[i1].setAction(this.slotValue);
                    if (GameScreen2.gameData2.map.actors[i1].cellX == -1) {
                        GameScreen2.gameData2.map.actors[i1].cellX = this.startValue;
                    }
                    GameScreen2.gameData2.map.actors[i1].cellY = this.duration;
                    if (GameScreen2.gameData2.map.actors[i1].cellX == 0 && GameScreen2.gameData2.map.actors[i1].turnsLeft == 0) {
                        this.done = true;
                    } else if (GameScreen2.gameData2.map.actors[i1].cellX == -1) {
                        this.done = true;
                    }
                    if (this.done) {
                        GameScreen2.gameData2.map.actors[i1].cellX = -1;
                        if (GameScreen2.gameData2.map.actors[i1].cellY == 0) {
                            GameScreen2.gameData2.map.actors[i1].setFrame((short) -1, (short) -1);
                        } else {
                            GameScreen2.gameData2.map.actors[i1].setFrame(this.offsetX, this.offsetY);
                            // This break leaves the while loop, so turnsLeft is not set when the
                            // sprite slot is empty.
                            if (GameData.sprites[GameScreen2.gameData2.map.actors[i1].spriteSlot] == null) break;
                            GameScreen2.gameData2.map.actors[i1].turnsLeft = GameData.sprites[GameScreen2.gameData2.map.actors[i1].spriteSlot].frameTable[GameScreen2.gameData2.map.actors[i1].frameX][1] - 1;
                        }
                        break;
                    }
                    GameScreen2.gameData2.map.actors[i1].setFrame(this.offsetX, this.offsetY);
                    break;
                }
                if (this.found) break;
                // With no matching actor there is nothing to wait for, so the step finishes at
                // once.
                this.done = true;
                break;
            }
            case 3:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                if (this.flagGroup == 1) {
                    GameData.storyFlags[this.slot] = false;
                } else {
                    GameData.recruitFlags[this.slot] = false;
                }
                // Clears the flag, then deactivates only the first actor with a matching spriteId.
                for (int i1 = 0; i1 < GameScreen2.gameData2.map.actors.length; ++i1) {
                    if (GameScreen2.gameData2.map.actors[i1] == null || GameScreen2.gameData2.map.actors[i1].spriteId != this.slot) continue;
                    GameScreen2.gameData2.map.actors[i1].deactivate();
                    break;
                }
                this.done = true;
                break;
            case 4:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                this.done = true;
                break;
            case 5:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // reserved and lastTick act as a working copy of cameraX and cameraY. They are
                // seeded only while both are 0, so a scroll that is already under way keeps its
                // position across calls.
                if (Hero.reserved == 0 && Hero.lastTick == 0) {
                    Hero.reserved = Hero.cameraX;
                    Hero.lastTick = Hero.cameraY;
                }
                Hero.lastDirection = this.facing;
                switch (this.facing) {
                    case 0:
                    case 2: {
                        if (this.stepsLeft - 1 > 0) {
                            Hero.lastTick += this.speed * GameData2.dirDy[this.facing];
                            // The working value always moves, but the camera follows only within 0
                            // to mapHeight - 320, so it stops at the map edge.
                            if (Hero.lastTick >= 0 && Hero.lastTick <= GameScreen2.gameData2.map.mapHeight - 320) {
                                Hero.cameraY = Hero.lastTick;
                            }
                            // Example: stepsLeft 3 moves on this path for two calls (3 to 2, then
                            // 2 to 1), and the third call takes the final path below, for three
                            // moves in all.
                            --this.stepsLeft;
                            break;
                        }
                        Hero.lastTick += this.speed * GameData2.dirDy[this.facing];
                        if (Hero.lastTick >= 0 && Hero.lastTick <= GameScreen2.gameData2.map.mapHeight - 320) {
                            Hero.cameraY = Hero.lastTick;
                        }
                        // Zeroing the working values lets the next scroll seed them again from the
                        // camera.
                        Hero.reserved = 0;
                        Hero.lastTick = 0;
                        this.stepsLeft = 0;
                        this.done = true;
                        break;
                    }
                    case 1:
                    case 3: {
                        if (this.stepsLeft - 1 > 0) {
                            Hero.reserved += this.speed * GameData2.dirDx[this.facing];
                            // Same clamp as the vertical case, using mapWidth - 240 for the
                            // horizontal view.
                            if (Hero.reserved >= 0 && Hero.reserved <= GameScreen2.gameData2.map.mapWidth - 240) {
                                Hero.cameraX = Hero.reserved;
                            }
                            --this.stepsLeft;
                            break;
                        }
                        Hero.reserved += this.speed * GameData2.dirDx[this.facing];
                        if (Hero.reserved >= 0 && Hero.reserved <= GameScreen2.gameData2.map.mapWidth - 240) {
                            Hero.cameraX = Hero.reserved;
                        }
                        Hero.reserved = 0;
                        Hero.lastTick = 0;
                        this.stepsLeft = 0;
                        this.done = true;
                    }
                }
                break;
            case 6:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Only raises the level. A defaultLevel already at or above minValue is left as it
                // is. The cast keeps the low byte of minValue.
                if (BattleUnit.defaultLevel < this.minValue) {
                    BattleUnit.defaultLevel = (byte) this.minValue;
                    this.done = true;
                    break;
                }
                this.done = true;
                break;
            case 7:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Refills the lead hero's hp and mp to their maximums.
                GameScreen.heroes[0].hp = GameScreen.heroes[0].maxHp;
                GameScreen.heroes[0].mp = GameScreen.heroes[0].maxMp;
                this.done = true;
                break;
            case 8:
                this.done = true;
                break;
            case 9:
                this.done = true;
                break;
            case 10:
                GameScreen2.dialogLines = (String[][]) null;
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                for (int i1 = 0; i1 < GameData.dialogTables.length; ++i1) {
                    if (this.mapId != GameData.dialogTables[i1].tableId) continue;
                    GameScreen2.dialogLines = GameData.dialogTables[i1].lines;
                    break;
                }
                this.done = true;
                break;
            case 11:
                this.done = true;
                break;
            case 12:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Unlike case 2, the loop does not stop at the first match, so every actor with
                // this spriteId is driven. A done set by one of them also applies to the matches
                // that follow in the same call.
                for (int i1 = 0; i1 < GameScreen2.gameData2.map.actors.length; ++i1) {
                    if (GameScreen2.gameData2.map.actors[i1] == null || GameScreen2.gameData2.map.actors[i1].spriteId != this.slot) continue;
                    if (GameScreen2.gameData2.map.actors[i1].cellX == -1) {
                        GameScreen2.gameData2.map.actors[i1].cellX = this.startValue;
                    }
                    GameScreen2.gameData2.map.actors[i1].cellY = this.duration;
                    GameScreen2.gameData2.map.actors[i1].setState(this.moveDirection);
                    if (this.mode == 0) {
                        GameScreen2.gameData2.map.actors[i1].endTurn();
                        GameScreen2.gameData2.map.actors[i1].typeCode = 0;
                        // Stores the actor's current cellIndex in switchValues under its slot on
                        // each mode-0 call.
                        GameData.switchValues[this.slot] = GameScreen2.gameData2.map.actors[i1].cellIndex;
                        if (GameScreen2.gameData2.map.actors[i1].cellX == 0 && GameScreen2.gameData2.map.actors[i1].turnsLeft == 0) {
                            this.done = true;
                        } else if (GameScreen2.gameData2.map.actors[i1].cellX == -1) {
                            this.done = true;
                        }
                    } else if (!GameScreen2.gameData2.map.actors[i1].isBusy) {
                        GameScreen2.gameData2.map.actors[i1].updateAnimation();
                    } else {
                        GameScreen2.gameData2.map.actors[i1].resetStats();
                    }
                    if (this.done) {
                        GameScreen2.gameData2.map.actors[i1].cellX = -1;
                        if (GameScreen2.gameData2.map.actors[i1].cellY == 0) {
                            GameScreen2.gameData2.map.actors[i1].setFrame((short) -1, (short) -1);
                        } else {
                            GameScreen2.gameData2.map.actors[i1].setFrame(this.offsetX, this.offsetY);
                            if (GameData.sprites[GameScreen2.gameData2.map.actors[i1].spriteSlot] == null) continue;
                            GameScreen2.gameData2.map.actors[i1].turnsLeft = GameData.sprites[GameScreen2.gameData2.map.actors[i1].spriteSlot].frameTable[GameScreen2.gameData2.map.actors[i1].frameX][1] - 1;
                            continue;
                        }
                        continue;
                    }
                    GameScreen2.gameData2.map.actors[i1].setFrame(this.offsetX, this.offsetY);
                }
                break;
            case 13:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Makes the hero visible and runs the same countdown as case 1, without setState
                // or endTurn.
                Hero.visible = true;
                if (GameScreen.heroes[0].cellX == -1) {
                    GameScreen.heroes[0].cellX = this.startValue;
                }
                GameScreen.heroes[0].cellY = this.duration;
                if (GameScreen.heroes[0].cellX == 0 && GameScreen.heroes[0].turnsLeft == 0) {
                    this.done = true;
                } else if (GameScreen.heroes[0].cellX == -1) {
                    this.done = true;
                }
                if (this.done) {
                    GameScreen.heroes[0].cellX = -1;
                    if (GameScreen.heroes[0].cellY == 0) {
                        GameScreen.heroes[0].setFrame((short) -1, (short) -1);
                        break;
                    }
                    GameScreen.heroes[0].setFrame(this.offsetX, this.offsetY);
                    if (Hero.animation == null) break;
                    GameScreen.heroes[0].turnsLeft = Hero.animation.frameTable[GameScreen.heroes[0].frameX][1] - 1;
                    break;
                }
                GameScreen.heroes[0].setFrame(this.offsetX, this.offsetY);
                break;
            case 14:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Hides the hero without touching its position or countdown.
                Hero.visible = false;
                this.done = true;
                break;
            case 15:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Loads sprite slot 1 only on first use and reuses it after that.
                if (GameData.sprites[1] == null) {
                    GameData.sprites[1] = new Sprite("/npcSpx/1.sprite", GameScreen.canvas.fieldScreen.loadImage("/npcSpx/1.png"));
                }
                GameData la = new GameData();
                la.spriteId = 32;
                la.cellIndex = BattleUnit.heroCell;
                // Turns the hero's cell index into pixels on a 24-pixel grid. For example, 20
                // columns and cell 45 give x = 5 * 24 = 120 and y = 2 * 24 = 48.
                la.x = (short) (la.cellIndex % GameScreen2.gameData2.map.columns * 24);
                la.y = (short) (la.cellIndex / GameScreen2.gameData2.map.columns * 24);
                la.scale = 1;
                la.spriteSlot = 1;
                la.setFrame((short) -1, (short) -1);
                // Writes to a fixed slot counted back from the end of the actor array, replacing
                // whatever was there. Case 22 uses the next slot (slotCount - 2), so the two
                // spawned actors do not overwrite each other.
                GameScreen2.gameData2.map.actors[GameScreen2.gameData2.map.actors.length - (GameData2.slotCount - 1)] = la;
                // Sets the story flag for spriteId 32, the id just given to the spawned actor.
                GameData.storyFlags[32] = true;
                this.done = true;
                break;
            case 17:
                for (int i1 = 0; i1 < this.repeatTimes; ++i1) {
                    // Adds the item once per repetition.
                    GameScreen.addItem(this.itemId);
                }
                this.done = true;
                break;
            case 18:
                // Only the low byte of value is kept.
                GameScreen2.shopLevel = (byte) this.value;
                this.done = true;
                break;
            case 19:
                GameScreen.heroCount++;
                // heroCount is capped at 3.
                if (GameScreen.heroCount > 3) {
                    GameScreen.heroCount = 3;
                }
                // Reaching 2 or 3 enables the matching party member and grows partySize.
                switch (GameScreen.heroCount) {
                    case 2:
                        GameScreen.heroes[1].isMoving = true;
                        ++GameScreen.partySize;
                        break;
                    case 3:
                        GameScreen.heroes[2].isMoving = true;
                        ++GameScreen.partySize;
                        break;
                }
                this.done = true;
                break;
            case 22:
                if (BattleUnit.defaultLevel < this.rangeMin || BattleUnit.defaultLevel > this.rangeMax) {
                    this.done = true;
                    break;
                }
                // Lazily loads sprite slot 2, in the same way case 15 loads slot 1.
                if (GameData.sprites[2] == null) {
                    GameData.sprites[2] = new Sprite("/npcSpx/2.sprite", GameScreen.canvas.fieldScreen.loadImage("/npcSpx/2.png"));
                }
                GameData actor = new GameData();
                actor.spriteId = 33;
                actor.cellIndex = BattleUnit.heroCell;
                actor.x = (short) (actor.cellIndex % GameScreen2.gameData2.map.columns * 24);
                actor.y = (short) (actor.cellIndex / GameScreen2.gameData2.map.columns * 24);
                actor.scale = 1;
                actor.spriteSlot = 2;
                actor.setFrame((short) -1, (short) -1);
                GameScreen2.gameData2.map.actors[GameScreen2.gameData2.map.actors.length - (GameData2.slotCount - 2)] = actor;
                // Sets the story flag for spriteId 33, the id given to this spawned actor.
                GameData.storyFlags[33] = true;
                this.done = true;
                break;
        }
    }
}
