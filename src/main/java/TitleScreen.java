/*
 * Runs the title flow: a start page that waits before taking a sound choice, a logo animation, a
 * seven-entry main menu, a save-slot page, an options page, two text pages, a quit confirmation,
 * and short timed pages that either switch page or hand control to the field screen. handleKey,
 * update and paint each switch on the inherited pageId, so one page number picks the input
 * handler, the timer and the drawing together. enterPage clears the images listed for its first
 * argument and loads those listed for its second. Save data sits in a record store named "RMS":
 * loadRecords fills the static slot arrays, loadGame rebuilds heroes, inventory and GameData
 * values from one slot, and loadGeneralData builds a new party from /general.bin.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class TitleScreen extends GameScreen {

   	  
   //===========================================基本变量==============================
			private byte menuIndex=0;
			/**UI背景图**/ 
			public Image background;
			/**动画计数器**/int animFrame=0;

			/**动画参数**/int stepSize=8;
			/**
			 * Nine vertical offsets played once per logo piece. For the middle piece,
			 * slideProgress 34..42 gives animFrame 12..20, and animFrame - 12 walks indexes 0..8.
			 */
			int[] bounceOffsets={-10,-5,0,5,0,-5,-10,-5,0}; 

		    
		    /**logo坐标**/int blockX=13,blockY=80,blockWidth=70,blockHeight=120; 
		     
	 
		    
		    /**
		     * First byte of each of the three save records; -1 marks an empty slot, and
		     * handleMenuKey only loads a slot whose value is above -1.
		     */
		    static byte[] recordSlotValid = new byte[3];
		    /**
		     * The long stored right after the slot's first byte; loadGame reads the same long into
		     * lastTickTime.
		     */
		    static long[] recordScores = new long[3];
	 

  

    public TitleScreen() {
		playMode = 1;
	}

	/**
	 * Pages 0 and 6 share handleStartKey. Page 2 zeroes slideProgress before each key is handled.
	 * Pages with no case here ignore keys.
	 */
	public void handleKey(int key) {
		switch (pageId) {
			case 0:
				handleStartKey(key);
				break;

			case 1:
				handleMainMenuKey(key);
				break;

			case 2:
				slideProgress = 0;
				handleDialogKey(key);
				break;

			case 3:
				handleMenuKey(key);
				break;

			case 4:
				handleConfirmKey(key);
				break;

			case 5:
				handleOptionKey(key);
				break;

			case 6:
				handleStartKey(key);
				break;

			case 7:
				handleAnyKey(key);
				break;

			case 21:
				handleQuitKey(key);
				break;

			case 22:
				handleLinkKey(key);
				break;

		}
	}

	/**
	 * Pages 8 to 13 draw an ordinary page and then overlay clearScreen or drawFullScreenFade.
	 * update keeps them up for five ticks before switching pages.
	 */
	public void paint() {
		switch (pageId) {
			case 0:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawImageClipped(cardImages[0], 120 - cardImages[0].getWidth() / 2, 160, cardImages[0].getWidth(), cardImages[0].getHeight(), 0, 0);
				drawImageClipped(cardImages[14], (240 - cardImages[14].getWidth()) / 2, 30, cardImages[14].getWidth(), cardImages[14].getHeight(), 0, 0);
				// Image 15 shows from frame 30 on, the same threshold handleStartKey checks, so
				// keys are ignored until it is drawn.
				if (slideProgress >= 30) {
					drawImageClipped(cardImages[15], 0, 320 - cardImages[15].getHeight(), cardImages[15].getWidth(), cardImages[15].getHeight(), 0, 0);
				}
				break;

			case 1:
				drawMenuA();
				break;

			case 2:
				drawBackdrop();
				drawTiles();
				drawMenuList();  //特殊绘制
				break;

			case 3:
				drawMenuB();
				break;

			case 4:
				drawMenuE();
				break;

			case 5:
				drawMenuC();
				break;

			case 6:
				drawMenuD();
				break;

			case 7:
				drawLogoState();
				break;

			case 8:
				clearScreen();
				break;

			case 9:
				drawFullScreenFade();
				break;

			case 10:
				drawMenuD();
				clearScreen();
				break;

			case 11:
				drawMenuA();
				drawFullScreenFade();
				break;

			case 12:
				drawMenuB();
				drawFullScreenFade();
				break;

			case 13:
				drawMenuA();
				clearScreen();
				break;

			case 20:
				// Logo animation page; it uses the sixteen-entry cardImages array that
				// loadStateResources builds for action 8.
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawImageClipped(cardImages[3], 0, 0, cardImages[3].getWidth(), cardImages[3].getHeight(), 0, 0);

				// Up to frame 17 the three pieces stand still. Frames 18–20 shift them down by
				// stepSize per frame, and at frame 21 none of them is drawn.
				if (slideProgress <= 17) {
					drawImageClipped(cardImages[4], blockX + blockWidth + (blockWidth - cardImages[4].getWidth()) / 2, blockY + (blockHeight - cardImages[4].getHeight()) / 2, cardImages[4].getWidth(), cardImages[4].getHeight(), 0, 0);
					drawImageClipped(cardImages[5], blockX + blockWidth + blockWidth + (blockWidth - cardImages[5].getWidth()) / 2, blockY + (blockHeight - cardImages[5].getHeight()) / 2, cardImages[5].getWidth(), cardImages[5].getHeight(), 0, 0);
					drawImageClipped(cardImages[6], blockX + (blockWidth - cardImages[6].getWidth()) / 2, blockY + (blockHeight - cardImages[6].getHeight()) / 2, cardImages[6].getWidth(), cardImages[6].getHeight(), 0, 0);
				} else if (slideProgress <= 20) {
					drawImageClipped(cardImages[4], blockX + blockWidth + (blockWidth - cardImages[4].getWidth()) / 2, blockY + (blockHeight - cardImages[4].getHeight()) / 2 + slideProgress % 17 * stepSize, cardImages[4].getWidth(), cardImages[4].getHeight(), 0, 0);
					drawImageClipped(cardImages[5], blockX + blockWidth + blockWidth + (blockWidth - cardImages[5].getWidth()) / 2, blockY + (blockHeight - cardImages[5].getHeight()) / 2 + slideProgress % 17 * stepSize, cardImages[5].getWidth(), cardImages[5].getHeight(), 0, 0);
					drawImageClipped(cardImages[6], blockX + (blockWidth - cardImages[6].getWidth()) / 2, blockY + (blockHeight - cardImages[6].getHeight()) / 2 + slideProgress % 17 * stepSize, cardImages[6].getWidth(), cardImages[6].getHeight(), 0, 0);
				}

				if (slideProgress > 21) {
					// The middle column cycles images 9, 10 and 11 and leaves a blank frame
					// whenever animFrame % 4 == 3, up to frame 33. From frame 34 image 6 bounces
					// through bounceOffsets and then settles.
					if (animFrame % 4 < 3 && slideProgress <= 33) {
						drawImageClipped(cardImages[9 + animFrame % 4], blockX + blockWidth + (blockWidth - cardImages[9].getWidth()) / 2, blockY + (blockHeight - cardImages[9].getHeight()) / 2, cardImages[9].getWidth(), cardImages[9].getHeight(), 0, 0);
					} else if (slideProgress > 33) {
						if (slideProgress <= 42) {
							drawImageClipped(cardImages[6], blockX + blockWidth + (blockWidth - cardImages[6].getWidth()) / 2, blockY + (blockHeight - cardImages[6].getHeight()) / 2 + bounceOffsets[animFrame - 12], cardImages[6].getWidth(), cardImages[6].getHeight(), 0, 0);
						} else {
							drawImageClipped(cardImages[6], blockX + blockWidth + (blockWidth - cardImages[6].getWidth()) / 2, blockY + (blockHeight - cardImages[6].getHeight()) / 2, cardImages[6].getWidth(), cardImages[6].getHeight(), 0, 0);
						}
					}

					if (slideProgress > 26) {
						// The right column starts at frame 27 with its cycle one frame behind, so
						// (animFrame - 1) % 4 picks the image. From frame 47 image 8 bounces;
						// animFrame - 25 runs 0..8 over frames 47..55.
						if ((animFrame - 1) % 4 < 3 && slideProgress <= 46) {
							drawImageClipped(cardImages[9 + (animFrame - 1) % 4], blockX + blockWidth + blockWidth + (blockWidth - cardImages[9].getWidth()) / 2, blockY + (blockHeight - cardImages[9].getHeight()) / 2, cardImages[9].getWidth(), cardImages[9].getHeight(), 0, 0);
						} else if (slideProgress > 46) {
							if (slideProgress <= 55) {
								drawImageClipped(cardImages[8], blockX + blockWidth + blockWidth + (blockWidth - cardImages[8].getWidth()) / 2, blockY + (blockHeight - cardImages[8].getHeight()) / 2 + bounceOffsets[animFrame - 25], cardImages[8].getWidth(), cardImages[8].getHeight(), 0, 0);
							} else {
								drawImageClipped(cardImages[8], blockX + blockWidth + blockWidth + (blockWidth - cardImages[8].getWidth()) / 2, blockY + (blockHeight - cardImages[8].getHeight()) / 2, cardImages[8].getWidth(), cardImages[8].getHeight(), 0, 0);
							}
						}
					}

					if (slideProgress > 28) {
						// The left column starts at frame 29, three frames behind. Image 7 bounces
						// over frames 39..47, where animFrame - 17 runs 0..8.
						if ((animFrame - 3) % 4 < 3 && slideProgress <= 38) {
							drawImageClipped(cardImages[9 + (animFrame - 3) % 4], blockX + (blockWidth - cardImages[9].getWidth()) / 2, blockY + (blockHeight - cardImages[9].getHeight()) / 2, cardImages[9].getWidth(), cardImages[9].getHeight(), 0, 0);
						} else if (slideProgress > 38) {
							if (slideProgress <= 47) {
								drawImageClipped(cardImages[7], blockX + (blockWidth - cardImages[7].getWidth()) / 2, blockY + (blockHeight - cardImages[7].getHeight()) / 2 + bounceOffsets[animFrame - 17], cardImages[7].getWidth(), cardImages[7].getHeight(), 0, 0);
							} else {
								drawImageClipped(cardImages[7], blockX + (blockWidth - cardImages[7].getWidth()) / 2, blockY + (blockHeight - cardImages[7].getHeight()) / 2, cardImages[7].getWidth(), cardImages[7].getHeight(), 0, 0);
							}
						}
					}
				}
				break;

			case 21:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// Quit prompt: text centred on the 240x320 screen, with images 1 and 2 in the
				// lower left and lower right corners from the five-entry array loaded for action
				// 21.
				drawTextAligned("确定退出吗？", 0xFFFFFF, GameData2.smallFont, 240 / 2, (320 - GameData2.fontHeight) / 2, 1);
				drawImageClipped(cardImages[1], 0, 320 - cardImages[1].getHeight() - 2, cardImages[1].getWidth(), cardImages[1].getHeight(), 0, 0);
				drawImageClipped(cardImages[2], 240 - cardImages[2].getWidth(), 320 - cardImages[2].getHeight() - 2, cardImages[2].getWidth(), cardImages[2].getHeight(), 0, 0);
				break;

			case 22:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// Draws indexes 0, 3 and 4 of the same five-entry array. Action 22 is not in
				// enterPage's clearing list, so setStateAssets, which nulls cardImages for 21, is
				// not run when entering with action 22.
				drawImageClipped(cardImages[0], (240 - cardImages[0].getWidth()) / 2, (320 - cardImages[0].getHeight()) / 2, cardImages[0].getWidth(), cardImages[0].getHeight(), 0, 0);
				drawImageClipped(cardImages[4], 0, 320 - cardImages[4].getHeight() - 2, cardImages[4].getWidth(), cardImages[4].getHeight(), 0, 0);
				drawImageClipped(cardImages[3], 240 - cardImages[3].getWidth(), 320 - cardImages[3].getHeight() - 2, cardImages[3].getWidth(), cardImages[3].getHeight(), 0, 0);
				break;
		}
	}

	public void update() {
		switch (pageId) {
			case 0:
				slideProgress++;
				break;

			case 3:
				// Keeps textPhase cycling through 0..100; handleMenuKey resets it to 0 whenever
				// the slot changes.
				textPhase = ++textPhase % 101;
				break;

			case 8:
				// Pre-increment means the switch happens on the fifth tick: timer reaches 5 and is
				// reset to 0 for the next timed page.
				if (++timer > 4) {
					timer = 0;
					GameScreen.canvas.running = false;
					changePage(pageId, (byte) 0);
				}
				break;

			case 9:
				if (++timer > 4) {
					timer = 0;
					// Starts sound 0 with a loop count of -1 only when music was left enabled,
					// then moves to page 7 and asks the loading screen to switch to the title
					// screen.
					if (musicEnabled) {
						playSound(0, -1);
					}
					changePage(pageId, (byte) 7);
					canvas.loadingScreen.changeState(this, canvas.titleScreen);
				}
				break;

			case 10:
				if (++timer > 4) {
					timer = 0;
					menuIndex = 0;
					slideProgress = 0;
					changePage(pageId, (byte) 6);
				}
				break;

			case 11:
				if (++timer > 4) {
					timer = 0;
					// New game: builds the starting party, clears the saved tick value and loads
					// stage 14 before the loading screen moves on to the field screen.
					loadGeneralData();
					lastTickTime = 0L;
					canvas.fieldScreen.needsReload = true;
					canvas.fieldScreen.loadStage((short) 14);
					canvas.loadingScreen.changeState(this, canvas.fieldScreen, (byte) 53);
				}
				break;

			case 12:
				if (++timer > 4) {
					timer = 0;
					menuIndex = 0;
					// Loads the slot chosen on page 3. The loadGame result is not checked, so the
					// field screen is entered even if the slot could not be read.
					loadGame(canvas.fieldScreen.cursor);
					canvas.loadingScreen.changeState(this, canvas.fieldScreen, (byte) 54);
				}
				break;

			case 13:
				if (++timer > 4) {
					timer = 0;
					changePage(pageId, (byte) 1);
				}
				break;

			case 20:
				slideProgress++;
				// animFrame only starts counting after frame 22, which produces the offset paint
				// subtracts. After frame 70 the animation ends with page 9.
				if (slideProgress > 22) {
					animFrame++;
				}

				if (slideProgress > 70) {
					slideProgress = 0;
					changePage(pageId, (byte) 9);
				}
				break;
		}
	}

	public void handleKeyRelease(int key) {
	}

	public void attachData(GameCanvas canvas) {
		TitleScreen.canvas = canvas;
	}

	public void release() {
		// Frees the portrait, slot and UI images used by the menu pages; the sets match those
		// loaded for actions 1, 3, 4 and 7.
		background = null;
		int[] ids6 = { 1, 2, 5, 6, 7 };
		clearImages(portraitImages, ids6);
		int[] ids5 = { 1 };
		clearImages(slotImages, ids5);
		int[] ids2 = { 1, 7, 11, 19, 20, 21, 22 };
		clearImages(uiImages, ids2);
	}

	public void enterPage(byte state, byte action) {
		// Only these actions first clear the images listed for the state; actions 0, 6 and 11 to
		// 22 leave them loaded.
		switch (action) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
				setStateAssets(state);
		}

		loadStateResources(action);
	}

	/**
	 * Drops, for each page, the images that loadStateResources loads for the matching number. For
	 * 20 and 21 the whole cardImages array is released.
	 */
	public void setStateAssets(byte state) {
		switch (state) {
			case 1: {
				// 主菜单 - 释放菜单图片
				int[] ids = { 1 };
				clearImages(portraitImages, ids);
				break;
			}
			case 2:
			case 4: {
				int[] ids = { 6 };
				clearImages(portraitImages, ids);
				break;
			}
			case 3: {
				// 读档页 - 释放多个图片集
				int[] ids1 = { 2, 6 };
				clearImages(portraitImages, ids1);
				int[] ids2 = { 1 };
				clearImages(slotImages, ids2);
				int[] ids3 = { 1, 7, 11, 19, 20, 21, 22 };
				clearImages(uiImages, ids3);

				break;
			}
			case 5:
			case 6: {
				int[] ids = { 3 };
				clearImages(portraitImages, ids);
				break;
			}
			case 7: {
				int[] ids = { 4 };
				clearImages(portraitImages, ids);
				break;
			}
			case 20: {
				cardImages = null;
				break;
			}
			case 21: {
				cardImages = null;
				break;
			}
		}
	}

	public void loadStateResources(byte state) {
		// Loads the images that each page draws. Indexes refer to slots in the shared image
		// arrays, and the last argument names the image group.
		switch (state) {
			case 1: {
				int[] ids = { 1 };
				loadImages(portraitImages, ids, "startMenu");
				break;
			}
			case 2:
			case 4: {
				int[] ids1 = { 6 };
				loadImages(portraitImages, ids1, "startMenu");
				break;
			}
			case 3: {

				int[] ids4 = { 2, 6 };
				loadImages(portraitImages, ids4, "startMenu");
				int[] ids3 = { 1 };
				loadImages(slotImages, ids3, "out");
				int[] ids2 = { 1, 7, 11, 19, 20, 21, 22 };
				loadImages(uiImages, ids2, "normalUI");
				break;
			}
			case 5:
			case 10: {
				int[] ids = { 3 };
				loadImages(portraitImages, ids, "startMenu");
				break;
			}
			case 7: {
				int[] ids = { 4 };
				loadImages(portraitImages, ids, "startMenu");
				break;
			}
			case 8: {

				// Action 8 allocates every shared image array before anything else here fills
				// them, so it has to come before the other actions.
				uiImages = new Image[25]; 
				slotImages = new Image[3];
				iconImages = new Image[2];
				portraitImages = new Image[8]; 
				tabImages = new Image[8]; 
				BattleScene.effects = new Sprite[15]; 
				
				
				// Sixteen entries, indexed directly by paint for pages 0 and 20. Indexes 1 and 2
				// stay null in this set.
				cardImages = new Image[16];
				cardImages[0] = loadImage("/logo/b.png");
		 
				
				cardImages[3] = loadImage("/logo/bg 240.png");
			 
				 
				cardImages[4] = loadImage("/logo/logo0.png");
				cardImages[5] = loadImage("/logo/logo1.png");
				cardImages[6] = loadImage("/logo/logo2.png");
				cardImages[7] = loadImage("/logo/logo3.png");
				cardImages[8] = loadImage("/logo/logo4.png");
				cardImages[9] = loadImage("/logo/logo51.png");
				cardImages[10] = loadImage("/logo/logo5.png");
				cardImages[11] = loadImage("/logo/logo52.png");
					
				cardImages[12] = loadImage("/logo/03.png");
				cardImages[13] = loadImage("/logo/04.png");
				
				cardImages[14] = loadImage("/logo/bgs.png");
				cardImages[15] = loadImage("/logo/soundAsk.png");
								 
	
				int[] ids6 = { 3, 24 };
				loadImages(uiImages, ids6, "normalUI");
				
				
				break;
			}
			case 21: {
				// Replaces the sixteen-entry set with five entries for pages 21 and 22, so the
				// same indexes now refer to different images.
				cardImages = new Image[5];
				cardImages[0] = loadImage("/logo/last.png");
				cardImages[1] = loadImage("/logo/03.png");
				cardImages[2] = loadImage("/logo/04.png");
				cardImages[3] = loadImage("/logo/05.png");
				cardImages[4] = loadImage("/logo/06.png");
				 
	
				
				
				break;
			}
		}
	}

	public void leavePage(byte state, byte action) {
	}

	/**
	 * 主菜单按键：左右切换选项（共 7 项，循环），确定键执行当前选项。
	 */
	private void handleMainMenuKey(int key) {
		switch (key) {
			case -4:
				// menuIndex is a byte, so decrementing from 0 gives -1 and the check wraps it to
				// 6. Both directions cycle through seven entries.
				if (++menuIndex >= 7) {
					menuIndex = 0;
				}
				break;
			case -3:
				if (--menuIndex < 0) {
					menuIndex = 6;
				}
				break;
			case -6:
			case -5: {
				switch (menuIndex) {
					case 0: {
						// loadRecords runs before a new game as well, so an empty store gets its
						// three empty records created.
						loadRecords();
						changePage(pageId, (byte) 11);
						break;
					}
					case 1: {
						loadRecords();
						// The load page always opens on slot 0 and shows that slot's hover text.
						canvas.fieldScreen.cursor = 0;
						setHoverText((int) slotSelection[canvas.fieldScreen.cursor]);
						textPhase = 0;
						changePage(pageId, (byte) 3);
						break;
					}
					case 2: {
						try {
							// Opens a web page through the platform; a failure is only printed and
							// the menu stays put.
							canvas.app.platformRequest("http://portal.example/gamecms/go/jpgd");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
						break;
					}
					case 3: {
						// The options page reuses menuIndex as its 0/1 choice, so the index is
						// reset before entering.
						menuIndex = 0;
						changePage(pageId, (byte) 5);
						break;
					}
					case 4: {
						changePage(pageId, (byte) 2);
						break;
					}
					case 5: {
						changePage(pageId, (byte) 4);
						break;
					}
					case 6: {
						changePage(pageId, (byte) 21);
						break;
					}
				}
			}
		}
	}

	private void handleMenuKey(int key) {
		switch (key) {
			case -7: {
				// Goes back to the main menu with entry 1 selected, the entry that opened this
				// page.
				menuIndex = 1;
				changePage(pageId, (byte) 1);
				break;
			}
			case -6:
			case -5: {
				// Empty slots (first byte -1) ignore the confirm keys.
				if (recordSlotValid[canvas.fieldScreen.cursor] > -1) {
					changePage(pageId, (byte) 12);
				}
				break;
			}
			case -2: {
				// The cursor wraps over the three slots in both directions. Each move refreshes
				// the hover text from the slot's stored byte and restarts textPhase.
				canvas.fieldScreen.cursor++;
				if (canvas.fieldScreen.cursor > 2) {
					canvas.fieldScreen.cursor = 0;
				}
				setHoverText((int) slotSelection[canvas.fieldScreen.cursor]);
				textPhase = 0;
				break;
			}
			case -1: {
				canvas.fieldScreen.cursor--;
				if (canvas.fieldScreen.cursor < 0) {
					canvas.fieldScreen.cursor = 2;
				}
				setHoverText((int) slotSelection[canvas.fieldScreen.cursor]);
				textPhase = 0;
				break;
			}
		}
	}

	private void handleOptionKey(int key) {
		switch (key) {
			case -7: {
				menuIndex = 3;
				changePage(pageId, (byte) 1);
				break;
			}
			case -6:
			case -5: {
				// Choice 0 turns music on and starts the loop only if it was off, so it is not
				// restarted. Any other choice turns music off and stops all sounds.
				if (menuIndex == 0) {
					if (!musicEnabled) {
						musicEnabled = true;
						playSound(0, -1);
					}
				} else {
					musicEnabled = false;
					stopAllSounds();
				}
				// Both confirm and back return to the main menu with the options entry (3)
				// selected.
				menuIndex = 3;
				changePage(pageId, (byte) 1);
				break;
			}
			case -4:
			case -3: {
				// Both directions have the same effect: with two choices, adding one and taking
				// the remainder by 2 toggles between 0 and 1.
				menuIndex++;
				menuIndex %= 2;
				break;
			}
		}
	}

	private void handleDialogKey(int key) {
		switch (key) {
			case -7:
			case -6:
			case -5: {
				changePage(pageId, (byte) 1);
				break;
			}
		}
	}

	private void handleConfirmKey(int key) {
		switch (key) {
			case -7:
			case -6:
			case -5: {
				changePage(pageId, (byte) 1);
				break;
			}
		}
	}

	private void handleStartKey(int key) {
		// Keys are ignored before frame 30. -7 starts the logo page with music off, and -6 starts
		// it with music on.
		if (slideProgress >= 30) {
			switch (key) {
				case -7: {
					musicEnabled = false;
					stopAllSounds();
					slideProgress = 0;
					changePage(pageId, (byte) 20);
					break;
				}
				case -6: {
					if (!musicEnabled) {
						musicEnabled = true;
					}
					slideProgress = 0;
					changePage(pageId, (byte) 20);
					break;
				}
			}
		}
	}

	/**
	 * -7 accepts and moves to page 22; -6 returns to the main menu.
	 */
	private void handleQuitKey(int key) {
		switch (key) {
			case -7:
				changePage(pageId, (byte) 22);
				break;
			case -6:
				changePage(pageId, (byte) 1);
				break;
		}
	}

	private void handleLinkKey(int key) {
		switch (key) {
			case -7: {
				// Sets the canvas exit request; -6 first opens the web page, then exits.
				canvas.exitRequested = true;
				break;
			}
			case -6: {
				try {
					canvas.app.platformRequest("http://portal.example/gamecms/go/jpgd");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				canvas.exitRequested = true;
				break;
			}
		}
	}

	/**
	 * Any key leaves this page for the main menu.
	 */
	private void handleAnyKey(int key) {
		changePage(pageId, (byte) 1);
	}

	public static void loadRecords() {
		// Marks every slot empty first, so any failure below still leaves unread slots at -1.
		for (int i = 0; i < recordSlotValid.length; i++) {
			recordSlotValid[i] = -1;
		}

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("RMS", true);
			// A new or empty store gets three one-byte records holding -1. Record ids start at 1,
			// so these become slots 0–2 as ids 1–3.
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < 3; i++) {
					byte[] record = new byte[1];
					record[0] = -1;
					store.addRecord(record, 0, record.length);
				}

				store.closeRecordStore();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(store);
			return;
		}

		try {
			for (int i = 0; i < 3; i++) {
				// A one-byte record is an empty slot. A longer record holds the flag byte, then
				// the long read into recordScores, then one byte read into slotSelection, which
				// later drives the hover text.
				byte[] data = store.getRecord(i + 1);
				recordSlotValid[i] = data[0];
				if (data.length != 1) {
					ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
					DataInputStream dataIn = new DataInputStream(byteIn);
					dataIn.skipBytes(1);
					recordScores[i] = dataIn.readLong();
					slotSelection[i] = dataIn.readByte();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A read failure prints the error, closes the store and keeps whatever slots were
			// already read.
			e.printStackTrace();
			closeQuietly(store);
			return;
		}
		store = null;
	}

	/** closes a record store that a failed read or write left open */
	static void closeQuietly(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Returns false only when the store cannot be opened or read or has no records. Once the
	 * record is fetched it returns true, and parse errors below are printed and not reported to
	 * the caller.
	 */
	public boolean loadGame(int slot) {
		RecordStore store = null;
		byte[] data;

		try {
			store = RecordStore.openRecordStore("RMS", false);
			if (store.getNumRecords() == 0) {
				return false;
			}
			data = store.getRecord(slot + 1);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}

		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(byteIn);
		// Replaces every hero with a new Hero before reading, so no earlier state survives.
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new Hero((byte) i);
		}
		try {
			// Skips the slot flag byte; the long that follows is the value loadRecords keeps in
			// recordScores.
			dataIn.readByte();
			lastTickTime = dataIn.readLong();
			BattleUnit.defaultLevel = dataIn.readByte();
			BattleUnit.heroCell = dataIn.readShort();
			this.heroes[0].direction = dataIn.readByte();
			BattleUnit.gold = dataIn.readInt();
			byte stageId = dataIn.readByte();
			// The stage is loaded before setAction so the lead hero is placed with the cell and
			// direction just read.
			canvas.fieldScreen.loadStage((short) stageId);
			this.heroes[0].setAction(BattleUnit.heroCell, this.heroes[0].direction);
			partySize = dataIn.readByte();
			heroCount = dataIn.readByte();

			// Each saved hero block has a fixed order: 18 bytes, the weapon id with eight stat
			// shorts and a colour byte, armor and ring ids only, the boots id with the same stat
			// block, four code bytes, ten stat shorts, two ints and a boolean. Changing any read
			// here shifts every later field.
			for (int i = 0; i < GameData2.slotCount; i++) {
				heroes[i].facing = dataIn.readByte();
				heroes[i].row = dataIn.readByte();
				heroes[i].column = dataIn.readByte();
				heroes[i].slot = dataIn.readByte();
				heroes[i].rank = dataIn.readByte();
				heroes[i].animFrame = dataIn.readByte();
				heroes[i].animTimer = dataIn.readByte();
				heroes[i].skillPower = dataIn.readByte();
				heroes[i].skillCost = dataIn.readByte();
				heroes[i].skillRange = dataIn.readByte();
				heroes[i].skillCooldown = dataIn.readByte();
				heroes[i].buffTurns = dataIn.readByte();
				heroes[i].debuffTurns = dataIn.readByte();
				heroes[i].shieldAmount = dataIn.readByte();
				heroes[i].healAmount = dataIn.readByte();
				heroes[i].poisonAmount = dataIn.readByte();
				heroes[i].burnAmount = dataIn.readByte();
				heroes[i].freezeAmount = dataIn.readByte();
				heroes[i].weaponId = dataIn.readShort();
				heroes[i].weapon = new PackedRecord();
				heroes[i].weapon.loadRecord(heroes[i].weaponId);
				heroes[i].weapon.hp = dataIn.readShort();
				heroes[i].weapon.mp = dataIn.readShort();
				heroes[i].weapon.attack = dataIn.readShort();
				heroes[i].weapon.defense = dataIn.readShort();
				heroes[i].weapon.agility = dataIn.readShort();
				heroes[i].weapon.luck = dataIn.readShort();
				heroes[i].weapon.speed = dataIn.readShort();
				heroes[i].weapon.critRate = dataIn.readShort();
				heroes[i].weapon.colorIndex = dataIn.readByte();
				heroes[i].armorId = dataIn.readShort();
				heroes[i].armor = new PackedRecord();
				heroes[i].armor.loadRecord(heroes[i].armorId);
				heroes[i].ringId = dataIn.readShort();
				((BattleUnit) heroes[i]).ring = new PackedRecord();
				((BattleUnit) heroes[i]).ring.loadRecord(heroes[i].ringId);
				heroes[i].bootsId = dataIn.readShort();
				heroes[i].boots = new PackedRecord();
				heroes[i].boots.loadRecord(heroes[i].bootsId);
				heroes[i].boots.hp = dataIn.readShort();
				heroes[i].boots.mp = dataIn.readShort();
				heroes[i].boots.attack = dataIn.readShort();
				heroes[i].boots.defense = dataIn.readShort();
				heroes[i].boots.agility = dataIn.readShort();
				heroes[i].boots.luck = dataIn.readShort();
				heroes[i].boots.speed = dataIn.readShort();
				heroes[i].boots.critRate = dataIn.readShort();
				heroes[i].boots.colorIndex = dataIn.readByte();
				heroes[i].stateCode = dataIn.readByte();
				heroes[i].actionCode = dataIn.readByte();
				heroes[i].phaseCode = dataIn.readByte();
				heroes[i].animCode = dataIn.readByte();
				// equip runs before the hero's own stats are read, so the saved hp, maxHp and
				// other stats replace whatever equip set.
				heroes[i].equip(heroes[i].weapon, heroes[i].armor, ((BattleUnit) heroes[i]).ring, heroes[i].boots);
				heroes[i].hp = dataIn.readShort();
				heroes[i].mp = dataIn.readShort();
				heroes[i].maxHp = dataIn.readShort();
				heroes[i].maxMp = dataIn.readShort();
				heroes[i].attack = dataIn.readShort();
				heroes[i].defense = dataIn.readShort();
				heroes[i].agility = dataIn.readShort();
				heroes[i].luck = dataIn.readShort();
				heroes[i].speed = dataIn.readShort();
				heroes[i].critRate = dataIn.readShort();
				heroes[i].experience = dataIn.readInt();
				heroes[i].nextLevelExp = dataIn.readInt();
				heroes[i].isMoving = dataIn.readBoolean();
			}
				
			// 读取物品数量
			short itemCount = dataIn.readShort();
			if (this.inventory == null) {
				this.inventory = new Vector();
			}
			inventory.removeAllElements();
			for (int i = 0; i < itemCount; i++) {
				PackedRecord temp = new PackedRecord();
				temp.index = dataIn.readShort();
				temp.loadRecord(temp.index);
				// Only item kinds 0, 1, 2 and 7 store a stat block; other kinds store just the
				// index and the trailing valid byte, so the kind from loadRecord decides how many
				// bytes follow.
				switch (temp.kind) {
					case 0:
					case 1:
					case 2:
					case 7: {
						temp.hp = dataIn.readShort();
						temp.mp = dataIn.readShort();
						temp.attack = dataIn.readShort();
						temp.defense = dataIn.readShort();
						temp.agility = dataIn.readShort();
						temp.luck = dataIn.readShort();
						temp.speed = dataIn.readShort();
						temp.critRate = dataIn.readShort();
						temp.colorIndex = dataIn.readByte();
					}
				}
				temp.valid = dataIn.readByte();
				inventory.addElement(temp);
				temp = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Flags are read in a separate try after buffs are cleared, continuing from wherever
			// the stream stopped.
			for (int i = 0; i < this.heroes.length; ++i) {
				this.heroes[i].clearBuffs();
			}

			for (int i = 0; i < GameData.storyFlags.length; ++i) {
				GameData.storyFlags[i] = dataIn.readBoolean();
			}

			for (int i = 0; i < GameData.recruitFlags.length; ++i) {
				GameData.recruitFlags[i] = dataIn.readBoolean();
			}

			for (int i = 0; i < GameData.switchValues.length; ++i) {
				GameData.switchValues[i] = dataIn.readShort();
			}

			for (int i = 0; i < GameData.varValues.length; ++i) {
				GameData.varValues[i] = dataIn.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	private void drawIconOne(int x, int y) {
		// Strips are stacked in 13-pixel rows, and the source y 13 * menuIndex picks the
		// highlighted label; drawSlotIcon does the same with the slot cursor.
		drawImageClipped(portraitImages[1], x, y, 49, 13, 0, 13 * menuIndex);
	}

	private void drawSlotIcon(int x, int y) {
		drawImageClipped(portraitImages[2], x, y, 37, 13, 0, 13 * canvas.fieldScreen.cursor);
	}

	private void drawIconThree(int x, int y) {
		drawImageClipped(portraitImages[3], x, y, 36, 13, 0, 13 * menuIndex);
	}

	private void drawSmallButton(int x, int y, int pressed) {
		// The 20x9 image holds two 10-pixel frames side by side: 0 draws the left frame, anything
		// else the right one.
		if (pressed == 0) {
			drawImageClipped(portraitImages[5], x, y, 10, 9, 0, 0);
		} else {
			drawImageClipped(portraitImages[5], x, y, 10, 9, 10, 0);
		}
	}

	private void drawBackdrop() {
		drawImageClipped(background, (240 - background.getWidth()) / 2, (320 - background.getHeight()) / 2, background.getWidth(), background.getHeight(), 0, 0);
	}

	private void drawIconFour(int x, int y) {
		drawImageClipped(portraitImages[4], x, y, 61, 13, 0, 0);
	}

	private void drawTiles() {
		// An 8x8 grid of 30x40 tiles covers exactly 240x320.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				drawImageClipped(portraitImages[6], 0 + 30 * j, 0 + 40 * i, 30, 40, 0, 0);
			}
		}
	}

	private void drawLogoState() {
		drawBackdrop();
		// frameCount % 25 / 13 is 0 for frames 0–12 and 1 for 13–24, so the prompt blinks with a
		// 25-frame period.
		if (canvas.frameCount % 25 / 13 == 0) {
			drawIconFour(90, 243);
		}
	}

	private void drawMenuA() {
		drawBackdrop();
		drawIconOne(96, 243);
		// The offset index changes every three frames over four steps. The left arrow moves by
		// +offset from x=37 and the right by -offset from x=193, so the two mirror each other.
		drawSmallButton(37 + arrowOffsets[canvas.frameCount / 3 % 4], 246, 0);
		drawSmallButton(193 - arrowOffsets[canvas.frameCount / 3 % 4], 246, 1);
	}

	private void drawMenuB() {
		drawBackdrop();
		drawSlotIcon(101, 243);
		drawSmallButton(37 + arrowOffsets[canvas.frameCount / 3 % 4], 246, 0);
		drawSmallButton(193 - arrowOffsets[canvas.frameCount / 3 % 4], 246, 1);
		drawTiles();
		// The load page draws the tiled panel and the selected slot's party details on top of the
		// menu strip.
		drawPartyPage(32, 36);
	}

	private void drawMenuC() {
		drawBackdrop();
		drawIconThree(102, 243);
		drawSmallButton(37 + arrowOffsets[canvas.frameCount / 3 % 4], 246, 0);
		drawSmallButton(193 - arrowOffsets[canvas.frameCount / 3 % 4], 246, 1);
	}

	private void drawMenuD() {
		// The same option strip drawn on a black screen, centred lower at y=153.
		fillRectAligned(0, 0, 0, 240, 320, 0);
		drawIconThree(102, 153);
		drawSmallButton(37 + arrowOffsets[canvas.frameCount / 3 % 4], 155, 0);
		drawSmallButton(193 - arrowOffsets[canvas.frameCount / 3 % 4], 155, 1);
	}




	public void drawMenuList() {

			// 描边
			for (int i = 0; i < GameData2.dialogLines.length; i++) {
				// Outline: each line is drawn in black at the four diagonal ±1 offsets around x =
				// textX - 3, then in white at textX. The block is centred vertically: with 10
				// lines and fontHeight 14 it is 150 pixels tall and starts at y = (320 - 150) / 2
				// = 85.
				drawTextAligned(GameData2.dialogLines[i], 0, GameData2.smallFont, GameData2.textX - 3 - 1, (320 - GameData2.dialogLines.length * (GameData2.fontHeight + 1)) / 2 + i * (GameData2.fontHeight + 1) - 1, 0);
				drawTextAligned(GameData2.dialogLines[i], 0, GameData2.smallFont, GameData2.textX - 3 + 1, (320 - GameData2.dialogLines.length * (GameData2.fontHeight + 1)) / 2 + i * (GameData2.fontHeight + 1) - 1, 0);
				drawTextAligned(GameData2.dialogLines[i], 0, GameData2.smallFont, GameData2.textX - 3 - 1, (320 - GameData2.dialogLines.length * (GameData2.fontHeight + 1)) / 2 + i * (GameData2.fontHeight + 1) + 1, 0);
				drawTextAligned(GameData2.dialogLines[i], 0, GameData2.smallFont, GameData2.textX - 3 + 1, (320 - GameData2.dialogLines.length * (GameData2.fontHeight + 1)) / 2 + i * (GameData2.fontHeight + 1) + 1, 0);
			}

			// 绘制文字
			for (int i = 0; i < GameData2.dialogLines.length; i++) {
				drawTextAligned(GameData2.dialogLines[i], 0xFFFFFF, GameData2.smallFont, GameData2.textX, (320 - GameData2.dialogLines.length * (GameData2.fontHeight + 1)) / 2 + i * (GameData2.fontHeight + 1), 0);
			}
	}

	
	private void drawMenuE() {
		drawBackdrop();
		drawTiles();

		for (int i = 0; i < GameData2.confirmLines.length; i++) {
			// Centred lines (anchor 1 at x=120) starting at 160 - fontHeight * 7 / 2; with
			// fontHeight 14 that is y=111. Black is drawn at four ±1 offsets first, then white on
			// top.
			drawTextAligned(GameData2.confirmLines[i], 0, GameData2.smallFont, 240 / 2 - 1, 160 - GameData2.fontHeight * 7 / 2 + i * (GameData2.fontHeight + 1) - 1, 1);
			drawTextAligned(GameData2.confirmLines[i], 0, GameData2.smallFont, 240 / 2 + 1, 160 - GameData2.fontHeight * 7 / 2 + i * (GameData2.fontHeight + 1) - 1, 1);
			drawTextAligned(GameData2.confirmLines[i], 0, GameData2.smallFont, 240 / 2 - 1, 160 - GameData2.fontHeight * 7 / 2 + i * (GameData2.fontHeight + 1) + 1, 1);
			drawTextAligned(GameData2.confirmLines[i], 0, GameData2.smallFont, 240 / 2 + 1, 160 - GameData2.fontHeight * 7 / 2 + i * (GameData2.fontHeight + 1) + 1, 1);
		}

		for (int i = 0; i < GameData2.confirmLines.length; i++) {
			drawTextAligned(GameData2.confirmLines[i], 0xFFFFFF, GameData2.smallFont, 240 / 2, 160 - GameData2.fontHeight * 7 / 2 + i * (GameData2.fontHeight + 1), 1);
		}
	}

	private void loadGeneralData() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new Hero((byte) i);
		}

		// /general.bin starts with a hero count and a second short that is skipped, then one
		// record per hero.
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/general.bin"));

		try {
			try {
				short heroCount = stream.readShort();
				stream.readShort();

				for (int i = 0; i < heroCount; i++) {
					// facing is set to heroId and not read, so the stream layout begins with row.
					heroes[i].facing = heroes[i].heroId;
					heroes[i].row = stream.readByte();
					heroes[i].column = stream.readByte();
					heroes[i].slot = stream.readByte();
					heroes[i].rank = stream.readByte();
					heroes[i].maxHp = heroes[i].hp = stream.readShort();
					heroes[i].maxMp = heroes[i].mp = stream.readShort();
					heroes[i].attack = stream.readShort();
					heroes[i].defense = stream.readShort();
					heroes[i].agility = stream.readShort();
					heroes[i].luck = stream.readShort();
					heroes[i].speed = stream.readShort();
					heroes[i].critRate = stream.readShort();
					heroes[i].stateCode = stream.readByte();
					heroes[i].actionCode = stream.readByte();
					heroes[i].phaseCode = stream.readByte();
					heroes[i].animCode = stream.readByte();
					heroes[i].weaponId = stream.readShort();
					heroes[i].armorId = stream.readShort();
					heroes[i].ringId = stream.readShort();
					heroes[i].bootsId = stream.readShort();
					// A negative id means no item in that slot, and the reference is left as
					// constructed.
					if (heroes[i].weaponId >= 0) {
						heroes[i].weapon = new PackedRecord();
						heroes[i].weapon.loadRecord(heroes[i].weaponId);
					}

					if (heroes[i].armorId >= 0) {
						heroes[i].armor = new PackedRecord();
						heroes[i].armor.loadRecord(heroes[i].armorId);
					}

					if (heroes[i].ringId >= 0) {
						((BattleUnit) heroes[i]).ring = new PackedRecord();
						((BattleUnit) heroes[i]).ring.loadRecord(heroes[i].ringId);
					}

					if (heroes[i].bootsId >= 0) {
						heroes[i].boots = new PackedRecord();
						heroes[i].boots.loadRecord(heroes[i].bootsId);
					}

					heroes[i].animFrame = stream.readByte();
					heroes[i].animTimer = stream.readByte();
					heroes[i].skillPower = stream.readByte();
					heroes[i].skillCost = stream.readByte();
					heroes[i].skillRange = stream.readByte();
					heroes[i].skillCooldown = stream.readByte();
					heroes[i].buffTurns = stream.readByte();
					heroes[i].debuffTurns = stream.readByte();
					heroes[i].shieldAmount = stream.readByte();
					heroes[i].healAmount = stream.readByte();
					heroes[i].poisonAmount = stream.readByte();
					heroes[i].burnAmount = stream.readByte();
					heroes[i].freezeAmount = stream.readByte();
				}

				stream.close();
				stream = null;
			} catch (Exception e) {
				stream = null;
			}
		} catch (Throwable e) {
			stream = null;
			throw e;
		}

		// Equips and sets experience only for heroes 0–2, so the file must define at least three
		// heroes. Heroes 1 and 2 need 120 experience for the next level, hero 0 needs 100.
		heroes[0].equip(heroes[0].weapon, heroes[0].armor, ((BattleUnit) heroes[0]).ring, heroes[0].boots);
		heroes[1].equip(heroes[1].weapon, heroes[1].armor, ((BattleUnit) heroes[1]).ring, heroes[1].boots);
		heroes[2].equip(heroes[2].weapon, heroes[2].armor, ((BattleUnit) heroes[2]).ring, heroes[2].boots);
		heroes[0].experience = 0;
		heroes[0].nextLevelExp = 100;
		heroes[1].experience = 0;
		heroes[1].nextLevelExp = 120;
		heroes[2].experience = 0;
		heroes[2].nextLevelExp = 120;
		// Gives three each of items 105 and 108, then one each of 106, 109 and 111.
		for (int i = 0; i <= 2; i++) {
			GameScreen.addItem((short) 105);
			GameScreen.addItem((short) 108);

		}
		GameScreen.addItem((short) 106);
		GameScreen.addItem((short) 109);
		GameScreen.addItem((short) 111);

		// Marks hero 0 as moving and adds one member to the party before the flags are reset.
		heroes[0].isMoving = true;
		partySize++;
		resetFlags();

	}

	private void resetFlags() {
		// Sets every story flag to true and the switch value with the same index to -1, so
		// switchValues must be at least as long as storyFlags. Flags 0, 2, 35, 72 and 84 then
		// start false.
		for (int i = 0; i < GameData.storyFlags.length; i++) {
			GameData.storyFlags[i] = true;
			GameData.switchValues[i] = -1;
		}
		GameData.storyFlags[0] = false;
		GameData.storyFlags[2] = false;
		GameData.storyFlags[35] = false;
		GameData.storyFlags[72] = false;
		GameData.storyFlags[84] = false;

		// Same pattern for recruit flags and varValues, so varValues must be at least as long as
		// recruitFlags.
		for (int i = 0; i < GameData.recruitFlags.length; i++) {
			GameData.recruitFlags[i] = true;
			GameData.varValues[i] = -1;
		}

	}


}
