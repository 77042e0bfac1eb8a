/*
 * A transitional screen that sits between two screens and loads the next screen's resources one
 * batch per update call while it draws a progress bar. changeState records the outgoing and
 * incoming screens, releases the outgoing one, fixes up the shared map image cache for some mode
 * changes, loads the loading icons and installs this screen as GameCanvas.game. Each update then
 * advances loadStep through loadStepResources, which picks its batch from the incoming screen's
 * playMode and fills static caches in GameData, BattleScene, Monster and MapImageCache. When a
 * step reports false, update resets loadStep, hands control and music to the incoming screen and
 * clears the loading icons.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LoadingScreen extends GameScreen{
    /**
     * Set only by changeState, and read by loadStepResources, syncMenuSelection and drawProgress.
     */
    GameScreen previousState;
    GameScreen nextState;

    /**
     * Mode 3 marks the loading screen itself. syncMenuSelection checks for it when it chooses
     * music.
     */
    public LoadingScreen() {
        playMode = (byte)3;
    }
    
    public void attachData(GameCanvas data) {
        canvas = data;
    }
    
    /**
     * Delegates to the boolean overload. That overload does not set pageId and does not touch
     * MapImageCache.
     */
    public boolean changeState(GameScreen previousScreen, GameScreen nextScreen) {
        return changeState(previousScreen, nextScreen, true);
    }

    /**
     * Returns false when nextScreen is null, leaving previousState, nextState and the current game
     * unchanged.
     */
    public boolean changeState(GameScreen previousScreen, GameScreen nextScreen,
                               byte pageType) {
        if (nextScreen == null)
            return false;
        previousState = previousScreen;
        nextState = nextScreen;
        nextState.pageId = pageType;
        if (previousState != null) {
            previousState.release();

            // Going from mode 0, the mode that loads map and NPC resources, to mode 1 drops every
            // cached map image reference but keeps the array length.
            if (previousState.playMode == (byte)0 &&
                nextState.playMode == (byte)1) {
                // 释放地图图片缓存
                for (int i = 0; i < MapImageCache.images.length; i++)
                    MapImageCache.images[i] = null;
            }

            // Leaving the mode that loads battle resources (2) for any mode but 1 rebuilds the map
            // image cache. Battle loading step 1 nulls it out.
            if (previousState.playMode == (byte)2 &&
                nextState.playMode != (byte)1) {
                // 离开战斗时重新加载地图图片
                try {
                    // The .tmx.ff file holds an image count byte, then a slot index byte to skip,
                    // then one image number byte per slot.
                    DataInputStream inputStream =
                            new DataInputStream(getClass().
                                                getResourceAsStream("/map/" +
                            GameScreen2.gameData2.stageId + ".tmx.ff"));
                    byte imageCount = inputStream.readByte();
                    byte imageIndex = inputStream.readByte();

                    MapImageCache.images = new Image[imageCount];
                    for (int i = 0; i < imageCount; i++) {
                        byte imgNum = inputStream.readByte();
                        // Slot i loads /mapImg/<num>.png unless i is the skip index or num is 90
                        // or more; those slots stay null. For example, the bytes 3,1,4,7,95 load
                        // only slot 0, from 4.png.
                        if(i != imageIndex && imgNum < 90) {
                            MapImageCache.images[i] = loadImage("/mapImg/" + imgNum +
                                ".png");
                        }

                    }
                    inputStream.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }

        // Icons 0 and 1 are the two images drawProgress draws. update clears them again once
        // loading ends.
        int[] indexOfIcons = {
                0, 1};
        loadImages(iconImages, indexOfIcons, "loading");
        // The loading screen becomes the current game until syncMenuSelection replaces it with
        // nextState. Resetting loadStep is left to update.
        GameCanvas.game = this;
        slideProgress = 0;
        return true;

    }

    public boolean changeState(GameScreen previousScreen, GameScreen nextScreen,
                               boolean deleteOld) {
        if (nextScreen == null)
            return false;

        previousState = previousScreen;
        nextState = nextScreen;
        if (previousState != null) {
            previousState.release();
        }

        int[] indexOfIcons = {
                0, 1};
        loadImages(iconImages, indexOfIcons, "loading");

        GameCanvas.game = this;
        slideProgress = 0;

        return true;

    }

    /**
     * Increments loadStep before it checks anything, so the first call runs step 1. It returns
     * true while a step has work, and false to end loading. Mode 0 runs steps 1 to 6. Steps 3, 4
     * and 6 also need a non-null map; without one they fall through to false and loading ends
     * early.
     */
    private boolean loadStepResources() {
        loadStep++;
        if (nextState.playMode == (byte)0) {
            if (loadStep == 1) {
                // The hero animation is shared statically and is built only once, on the first map
                // entry.
                if (Hero.animation == null) {
                    Hero.animation = new Sprite("/npcSpx/0.sprite",
                            loadImage("/npcSpx/0.png"));
                }
                return true;
            } else if (loadStep == 2) {
                GameScreen2.gameData2.load();
                return true;
            } 
            // 加载根据当前地图加载NPC资源
            else if (loadStep == 3 &&
                       GameScreen2.gameData2.map != null) {
                // Skips the last two actors, which step 5 handles as companions. Each sprite slot
                // is loaded only once.
                for (int i = 0;
                             i <
                             GameScreen2.gameData2.map.actors.length -
                             2; i++) {
                    if(GameData.sprites[GameScreen2.gameData2.map.actors[i].spriteSlot] == null) {
                        GameData.sprites[GameScreen2.gameData2.map.actors[i].spriteSlot] = new Sprite("/npcSpx/" +
                                GameData2.spriteIndexC[
                                GameScreen2.gameData2.map.actors[i].spriteId] + ".sprite",
                                loadImage("/npcSpx/" +
                                          GameData2.spriteIndexB[
                                          GameScreen2.gameData2.map.actors[i].spriteId] + ".png"));
                    }
                }
                return true;
            } else if (loadStep == 4 &&
                       GameScreen2.gameData2.map != null) {
                for (int i = 0;  i < GameScreen2.gameData2.map.events.length; i++) {
                    // Stop-NPC images are cached by event id, so events that share an id share one
                    // image.
                    if(GameData.stopNpcImages[GameScreen2.gameData2.map.events[i].id] == null) {
                        GameData.stopNpcImages[GameScreen2.gameData2.map.events[i].id] = loadImage("/stopNpc/" +
                                GameScreen2.gameData2.
                                map.events[i].id +
                                ".png");
                    }
                }
                return true;
            } else if (loadStep == 5 ) {
                int[] indexOfSlot = {
                        0};
                // Loads slot image 0, then, for each of the last two actor slots that is occupied,
                // the fixed companion sprite 1 or 2.
                loadImages(slotImages, indexOfSlot, "out");
                // 同屏上的两个随从
                if (GameScreen2.gameData2.map.actors[
                                GameScreen2.gameData2.map.actors.
                                length -
                                (GameData2.slotCount - 1)] != null) {
                    if (GameData.sprites[1] == null)
                        GameData.sprites[1] = new Sprite("/npcSpx/" + 1 + ".sprite",
                                GameScreen.canvas.loadingScreen.loadImage("/npcSpx/" +
                                1 + ".png"));
                }
                if (GameScreen2.gameData2.map.actors[
                                GameScreen2.gameData2.map.actors.
                                length -
                                (GameData2.slotCount - 2)] != null) {
                    if (GameData.sprites[2] == null)
                        GameData.sprites[2] = new Sprite("/npcSpx/" + 2 + ".sprite",
                                GameScreen.canvas.loadingScreen.loadImage("/npcSpx/" +
                                2 + ".png"));
                }
                return true;
            }  else if (loadStep == 6 &&
                        GameScreen2.gameData2.map != null) {
                // Fills every null door image slot from /doorNpc/<i>.png.
                for (int i = 0; i < GameData.doorNpcImages.length; i++) {
                    if (GameData.doorNpcImages[i] == null)
                        GameData.doorNpcImages[i] = loadImage("/doorNpc/" + i +
                                ".png");
                }
                return true;
            }
        } else if (nextState.playMode == (byte)2) {
            // Mode 2 step 1 only nulls the map image entries to free memory. changeState reloads
            // them when the battle ends.
            if (loadStep == 1) {
                if(MapImageCache.images != null) {
                    for (int i = 0; i < MapImageCache.images.length; i++) {
                        MapImageCache.images[i] = null;
                    }
                }
                return true;
            }
            // 加载战斗精灵动画
            else if (loadStep == 2) {
                loadFightSprites();
                return true;
            } else if (loadStep == 3) {
                // Battle tab images 0 to 7, each loaded only if its slot is empty.
                int[] indexOfLabels = {0, 1, 2, 3, 4, 5, 6, 7};
                for (int i = 0; i < indexOfLabels.length; i++) {
                    if (tabImages[indexOfLabels[i]] == null) {
                        tabImages[indexOfLabels[i]] =
                                loadImage("/battel/" + indexOfLabels[i] +
                                ".png");
                    }
                }
                return true;
            } else if (loadStep == 4) {
                int[] indexOfLabels = {0, 1, 5, 7, 11, 19};
                for (int i = 0; i < indexOfLabels.length; i++) {
                    if (uiImages[indexOfLabels[i]] == null)
                        uiImages[indexOfLabels[i]] =
                                loadImage("/normalUI/" +
                                          indexOfLabels[i] + ".png");
                }
                return true;
            } else {
                // Step 5 and later choose a background file by stageId; stage 8, for example, gets
                // /battelBg/2.png. If a background is already set it is kept, whatever the stage,
                // and the step returns false. So loading ends at step 5 when a background already
                // exists, or at step 6 right after one is loaded.
                switch (GameScreen2.gameData2.stageId) {
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 30:
                case 31:
                case 32:
                case 33:
                    if (canvas.battleScene.background == null)
                        canvas.battleScene.background =
                                loadImage("/battelBg/0.png");
                    else {
                        return false;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                    if (canvas.battleScene.background == null)
                        canvas.battleScene.background =
                                loadImage("/battelBg/2.png");
                    else {
                        return false;
                    }
                    break;

                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 34:
                case 35:
                    if (canvas.battleScene.background == null)
                        canvas.battleScene.background =
                                loadImage("/battelBg/1.png");
                    else {
                        return false;
                    }
                    break;
                default:
                    if (canvas.battleScene.background == null)
                        canvas.battleScene.background =
                                loadImage("/battelBg/3.png");
                    else {
                        return false;
                    }
                }
                return true;
            }
        } 
        // 初始化开始界面
        else if (nextState.playMode == (byte)1) {
            // Mode 1 needs only the title background and the start menu portraits 1 and 5, so it
            // ends on the third call.
            if (loadStep == 1) {
                if (canvas.titleScreen.background == null)
                    canvas.titleScreen.background =
                            loadImage("/startMenu/7.png");
                return true;
            }  else if (loadStep == 2) {
                int[] indexOfLabels = {
                        1, 5};
                for (int i = 0; i < indexOfLabels.length; i++) {
                    if (portraitImages[indexOfLabels[i]] == null)
                        portraitImages[indexOfLabels[i]] =
                                loadImage("/startMenu/" +
                                indexOfLabels[i] + ".png");
                }
                return true;
            }
        }
        return false;
    }

    // 加载战斗精灵动画
    public boolean loadFightSprites() {
        // Only heroes with isMoving set get a battle sprite. The sprite file is named by slot and
        // the image by column, cached per hero index.
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i] != null) {
                if (heroes[i].isMoving) {
                    if (BattleScene.spriteSets[i] == null) {
                        BattleScene.spriteSets[i] = new Sprite("/fightSpx/" +
                                heroes[i].slot + ".sprite",
                                loadImage(
                                        "/fightSpx/" +
                                        heroes[i].column + ".png"));
                    }
                }
            }
        }

        // Resets the frame index so every battle animation starts from its first frame.
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i] != null && heroes[i].isMoving)
                heroes[i].frameX = 0;
        }

        // 加载敌人动画
        if (BattleScene.animTable == null)
            BattleScene.animTable =
                    new Sprite[
                    GameScreen2.gameData2.animCount];
        // animTable is sized to animCount only on first use. Enemy sprites are cached in
        // Monster.skills2 by column, so enemies that share a column share one Sprite through
        // animTable[i].
        if (BattleScene.enemies != null) {
            for (int i = 0; i < BattleScene.enemies.length; i++) {
                if (Monster.skills2[BattleScene.
                        enemies[i].column] ==
                    null) {
                    Monster.skills2[BattleScene.
                            enemies[i].column] = new Sprite(
                            "/fightSpx/" +
                            BattleScene.enemies[i].slot +
                            ".sprite",
                            loadImage(
                            "/fightSpx/" +
                            BattleScene.enemies[i].column +
                            ".png"));

                }
                BattleScene.animTable[i] =
                        Monster.skills2[BattleScene.
                        enemies[i].column];

            }

            for (int i = 0; i < BattleScene.enemies.length;
                         i++) {
                BattleScene.enemies[i].frameX = 0;
            }


        }
        // Always returns false; loadStepResources ignores the value.
        return false;
    }

    public void update() {

        // A false result is the only exit from loading. The step counter goes back to 0 so the
        // next transition starts at step 1 again.
        if (!loadStepResources()) {
            loadStep = 0;
            syncMenuSelection();
            int[] indexOfIcons = {
                    0, 1};
            clearImages(iconImages, indexOfIcons);
        }
    }

    /**
     * Installs nextState as the current game and sets isPaused, then picks music from the new
     * current game's playMode.
     */
    private void syncMenuSelection() {
        if (nextState != null) {
            nextState.attachData(canvas);
            GameCanvas.game = nextState;
            isPaused = true;
        }

        if (musicEnabled) {
            // While the current game is still in mode 3, a pending category other than -1 is
            // played as given.
            if (GameCanvas.game.playMode == (byte)3) {
                if (pendingAction != -1) {
                    musicCategory = pendingAction;
                    playSound(musicCategory, -1);
                }
            } else if (GameCanvas.game.playMode == (byte)2) {
                musicCategory = 5;
                // pendingAction remembers the category last started, so moving between screens
                // that share a category does not restart the track.
                if (pendingAction != musicCategory) {
                    pendingAction = musicCategory;
                    playSound(musicCategory, -1);
                }
            } else if (GameCanvas.game.playMode == (byte)0) {
                // On the map, setMusicCategory derives the category from stageId before it is
                // compared.
                setMusicCategory((int)GameScreen2.gameData2.stageId);
                if (pendingAction != musicCategory) {
                    pendingAction = musicCategory;
                    playSound(musicCategory, -1);
                }
            } else if(GameCanvas.game.playMode==(byte)1) {
                musicCategory=0;
                if (pendingAction != musicCategory) {
                    pendingAction = musicCategory;
                    playSound(musicCategory, -1);
                }
            }
        }
    }


    public void paint() {

        drawProgress();
    }

    public void release() {

    }

    /**
     * The input and lifecycle hooks are empty, so key presses are ignored while loading.
     */
    public void enterPage(byte keyPressed, byte key) {
    }

    public void leavePage(byte keyCode, byte status) {
    }

    public void handleKey(int keyCode) {
    }

    public void handleKeyRelease(int keyCode) {
    }
    
    /**
     * The current load step. drawProgress scales both the percentage text and the bar width by it.
     */
    public int loadStep;
    private void drawProgress() {
        // Clears a 240 by 320 area with colour 0, then draws the background strip and the animated
        // icon.
        fillRectAligned(0, 0, 0, 240, 320, 0);
        drawImageClipped(iconImages[1], 0, 140, 240, 40, 0, 0);
        // The size argument 36 + 28 * (frameCount % 6) / 5 cycles through 36, 41, 47, 52, 58 and
        // 64 as the frame counter advances.
        drawImageClipped(iconImages[0], 67, 125, 36 + 28 * (canvas.frameCount % 6) / 5, 13, 0, 0);
        // A 180 by 5 frame with a 178 by 3 cleared inner track; the coloured fill is drawn inside
        // the track.
        fillRectAligned(0x807056,30, 150, 180, 5, 0);
        fillRectAligned(0x00000000,31, 151, 178, 3, 0);
        if(nextState.playMode == (byte)0) {
            // Each mode has its own per-step scale. In mode 0, step 3 shows "42%" and a fill 75
            // pixels wide; in mode 2 each step adds 16% and 29 pixels; in mode 1 each step adds
            // 25% and 44 pixels.
            drawTextAligned(14 * loadStep + "%", 0xE9C200, GameData2.smallFont, 140, 142-GameData2.fontHeight, 0);
            fillRectAligned(0xE9C200,31, 151, 25 * loadStep, 3, 0);
        } else if(nextState.playMode == (byte)2) {
            drawTextAligned(16 * loadStep + "%", 0xE9C200, GameData2.smallFont, 140, 142-GameData2.fontHeight, 0);
            fillRectAligned(0xE9C200,31, 151, 29 * loadStep, 3, 0);
        } else if(nextState.playMode == (byte)1) {
            drawTextAligned(25 * loadStep + "%", 0xE9C200, GameData2.smallFont, 140, 142-GameData2.fontHeight, 0);
            fillRectAligned(0xE9C200,31, 151, 44 * loadStep, 3, 0);
        }
    }
}
