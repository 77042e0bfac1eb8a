/*
 * Shared base for the menu and battle screens. It keeps the party, the item inventory and the list
 * being shown as static state. It builds filtered item lists from the inventory, applies
 * equipment, consumables and enhancements to hero stats, and draws every panel, list and number
 * through a few clipped-image helpers. Subclasses supply the page lifecycle: changePage runs
 * leavePage and then enterPage before storing the new pageId, and the paint code reads pageId and
 * playMode to choose which branch of each panel to draw. The inventory methods share the static
 * iterator and currentItem fields as scratch space, so each one must finish before another starts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Each instance carries its own cursor, layout and animation fields. The party, inventory, image
 * arrays, graphics context and sound players are static, so every screen instance reads and writes
 * the same copies.
 */
abstract class GameScreen
{
    /**
     * Static canvas read for frameCount, which drives the bobbing arrows and blinking cursors, and
     * for fieldScreen.cursor, which selects a row on the party page.
     */
    static GameCanvas canvas;
    /**
     * Offsets cycled by frameCount / 4 % 4, so each value holds for four frames and the pattern
     * repeats every sixteen. Frames 0 to 3 give -1, 4 to 7 give 0, 8 to 11 give 1 and 12 to 15
     * give 0 again. Panels add the offset to one arrow and subtract it from the other so the pair
     * bobs in opposite directions.
     */
    public byte[] arrowOffsets = new byte[]{-1, 0, 1, 0};
    /**
     * Null means no hint is shown. setHoverText fills it from GameData2.questHints, and
     * drawPartyPage scrolls it across the footer as a marquee.
     */
    public String hoverText = null;
    /**
     * Every drawing helper draws through this static context, so it must be assigned before any
     * paint call. drawImageClipped leaves the clip narrowed to its last rectangle, so direct calls
     * on graphics reset the clip themselves first.
     */
    static Graphics graphics;
    static boolean isPaused;
    String soundPromptText = "\u662f\u5426\u5f00\u542f\u97f3\u6548";
    /**
     * pageSize, columnOffset and rowOffset are set together by setListLayout. The list painters
     * read them to stop after one page of rows and to centre the rows inside the list area.
     */
    int pageSize;
    int columnOffset;
    int rowOffset;
    /**
     * Horizontal gap used by drawPartyMemberStatus, whose slot x is panelSpacing * (slot + 1) + 58
     * * slot. With 16 the three 58-pixel cards start at 16, 90 and 164, so the last one ends at
     * 222 of the 240-pixel width.
     */
    int panelSpacing = 16;

    /** 切换状态码 **/
    byte pageId;
    /** 切换状态码 **/

    public static byte[] slotSelection = new byte[3];

    /**
     * The list code uses this as the absolute cursor index, not as a scroll position.
     * drawVectorList highlights the row where scrollTop - scrollIndex equals the row number, and
     * useSkill and drawHeroPanel pick skills[scrollTop].
     */
    public short scrollTop = 0;
    /**
     * Index of the first visible row. moveCursor adjusts it as the cursor moves, and every list
     * painter starts reading entries at this index.
     */
    public short scrollIndex;
    public short visibleRows = 0;

    /**
     * Progress of the panel slide animation, used in the 0 to 10 range by drawSlideIn and
     * drawSlideOut. At 0 a sliding panel is fully above the screen, and at 10 it rests at y 36.
     */
    int slideProgress;
    int timer;
    /**
     * Phase of the scrolling-text marquee. Painters use textPhase % 101, so the phase repeats
     * every 101 steps, with 0 placing the text at the right edge of its box and 100 placing it
     * just past the left edge.
     */
    int textPhase;

    /**
     * Size of soundPlayers, so valid sound ids run from 0 to maxSounds - 1. playSound indexes the
     * array directly with the id it is given.
     */
    public static int maxSounds = 13;
    public static Player soundPlayers[] = new Player[maxSounds];
    /**
     * Id of the player playSound last set up, or -1 when none is held. playSound closes that
     * player before starting another.
     */
    public static int currentSoundId = -1;
    /**
     * Written by playSound only in the branch that closes a previously current sound; playSound's
     * own parameter with the same name shadows it.
     */
    public static int loopCount = 0;

    /**
     * Hero whose slots and stats equipItem changes. drawVectorList and drawEquipmentPanel also
     * read its equipment ids and records, so it must be non-null on those pages.
     */
    public static BattleUnit activeHero;
    /**
     * Sized by GameData2.slotCount. Several methods index entries 0, 1 and 2 directly and loop up
     * to heroCount, so those three entries are expected to exist.
     */
    public static BattleUnit heroes[] = new BattleUnit[GameData2.slotCount];
    /**
     * Number of heroes that the all-hero loops visit, such as filter 3 of the build methods and
     * drawBattleResult.
     */
    public static byte heroCount = 1;
    public static byte partySize;

    /** UI素材 **/
    static Image slotImages[];
    static Image cardImages[];
    /**
     * Shared UI sprite sheets, indexed by fixed numbers in the painters, for example 0 for bar
     * strips, 1 for portraits, 16 and 19 for digit strips and 24 for frame corners. loadImages
     * fills entries and clearImages empties them.
     */
    static Image uiImages[];
    static Image iconImages[];
    static Image portraitImages[];
    static Image tabImages[];
    /** UI素材 **/

    static long lastTickTime;
    /**
     * When false, playSound returns before touching any player, so no sound starts and the current
     * one is neither stopped nor closed.
     */
    public static boolean musicEnabled;
    static byte pendingAction = -1;
    /**
     * Set by setMusicCategory to a value from 1 to 4. An id not listed there leaves the previous
     * value in place.
     */
    static byte musicCategory;

    /** 数值结构 **/
    public static PackedRecord hoveredItem;
    /**
     * Holds PackedRecord entries. Records whose index passes the stacking test in addItem share
     * one entry whose valid field counts copies, up to 99. Every other record is stored once per
     * copy.
     */
    public static Vector inventory = new Vector();
    /**
     * Rebuilt by the build*List methods and appended to by the add*ToList methods and
     * applyStatGains. Its entries are the same objects held in the inventory or on the heroes, so
     * changing a record's valid field through one list shows in the other.
     */
    public static Vector displayList = new Vector();
    /**
     * Static Enumeration reused by every inventory method. A method that is walking it must not
     * call another such method mid-loop, or the walk would be replaced.
     */
    public static Enumeration iterator;
    /**
     * Scratch reference used while scanning or building lists. Every method that sets it resets it
     * to null before returning.
     */
    public static PackedRecord currentItem;
    public static PackedRecord lastItem;
    /**
     * Item whose material requirements drawInventoryPanel lists on pages 26 to 29 and 64. Its mode
     * field gives the number of requirement rows to draw.
     */
    public static PackedRecord selectedItem;

    /**
     * Mode that, together with pageId, chooses which branch a painter draws. The shown code tests
     * the values 0, 1 and 2.
     */
    public byte playMode;
    /**
     * Selected tab of the six-icon strip. In drawVectorList tabs 0 to 3 choose which equipment
     * slot's equipped count drives the marks, and tabs 4 and 5 only show stack counts.
     */
    public byte tabIndex;

    /**
     * slotSelection is static, so building any screen resets the shared three-entry selection to
     * -1 for every screen.
     */
    public GameScreen()
    {
        for (int i = 0; i < slotSelection.length; i++)
            slotSelection[i] = -1;
    }

    public abstract void attachData(GameCanvas canvas);

    /**
     * Nulls the listed entries so that a later loadImages call reloads them from their resources.
     */
    public void clearImages(Image[] images, int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
            images[ids[i]] = null;
    }

    /**
     * Each id is used both as the array index and as the file name, so id 3 with folder "ui" loads
     * "/ui/3.png" into images[3].
     */
    public void loadImages(Image[] images, int[] ids, String folder)
    {
        for (int i = 0; i < ids.length; i++)
        {
            // Only empty entries are loaded, so calling this again for images already loaded costs
            // nothing. A missing resource leaves the entry null because loadImage returns null on
            // IOException.
            if (images[ids[i]] == null)
                images[ids[i]] = loadImage("/" + folder + "/" + ids[i] + ".png");
        }
    }

    public abstract void release();

    public abstract void enterPage(byte buttonIndex, byte action);

    public abstract void leavePage(byte buttonIndex, byte action);

    public abstract void handleKey(int keyCode);

    public abstract void handleKeyRelease(int keyCode);

    public abstract void paint();

    public abstract void update();

    /**
     * Switches the screen to a new page by running the subclass hooks and then recording the id.
     */
    public void changePage(byte buttonIndex, byte newPageId)
    {
        // leavePage runs before enterPage, and both receive the new id while pageId still holds
        // the old one. The hooks can therefore compare the two; assigning pageId first would lose
        // the old value.
        leavePage(buttonIndex, newPageId);
        enterPage(buttonIndex, newPageId);
        pageId = newPageId;
    }

    /**
     * Moves a wrapping list cursor and keeps scrollIndex showing it. Codes -4 and -2 step forward
     * and -3 and -1 step back; any other code, or an itemCount of 0, returns the cursor unchanged.
     * The caller stores the returned cursor, while scrollIndex is updated in place.
     */
    public short moveCursor(int direction, int itemCount, int visibleItems, short currentCursor)
    {
        switch (direction)
        {
            case -4:
            case -2:
                if (itemCount > 0)
                {
                    // Forward step with wrap-around: with 10 items, cursor 9 becomes 0. Landing on
                    // the last item jumps the view to its final page. Landing on 0 resets it.
                    // Otherwise the view scrolls by one when the cursor passes the second-to-last
                    // visible row. For example, with 10 items, 5 visible and scroll 0, moving from
                    // 3 to 4 gives 4 - 0 > 3, so scroll becomes 1.
                    int cursor = (currentCursor + 1) % itemCount;
                    currentCursor = (short) cursor;
                    if (currentCursor == itemCount - 1)
                    {
                        // Last page start, count minus visible, such as 10 - 5 = 5. A list shorter
                        // than the view would give a negative value, so it is forced to 0.
                        scrollIndex = (short) (itemCount - visibleItems);
                        if (itemCount < visibleItems)
                            scrollIndex = 0;
                    }
                    else if (currentCursor == 0)
                        scrollIndex = 0;
                    else if (currentCursor - scrollIndex > visibleItems - 2 && scrollIndex < itemCount - visibleItems)
                        ++scrollIndex;
                }
                break;
            case -3:
            case -1:
                if (itemCount > 0)
                {
                    // Adding itemCount before subtracting keeps the remainder non-negative, so
                    // cursor 0 of 10 wraps to 9 rather than -1.
                    int cursor = (currentCursor + itemCount - 1) % itemCount;
                    currentCursor = (short) cursor;
                    // Backward step: reaching 0 shows the top and wrapping to the last item shows
                    // the final page. Otherwise the view scrolls up by one when the cursor reaches
                    // the top visible row. With 3 or more visible rows the trigger is cursor ==
                    // scrollIndex, for example scroll 4 and cursor 5 to 4 gives scroll 3. With
                    // fewer rows the trigger is one row above the view.
                    if (currentCursor == 0)
                        scrollIndex = 0;
                    else if (currentCursor == itemCount - 1)
                    {
                        scrollIndex = (short) (itemCount - visibleItems);
                        if (itemCount < visibleItems)
                            scrollIndex = 0;
                    }
                    else if (currentCursor == (visibleItems < 3
                            ? scrollIndex - 1 : scrollIndex) && scrollIndex > 0)
                        --scrollIndex;
                }
                break;
        }
        // Only the cursor is returned; the scroll change has already been written to the
        // scrollIndex field.
        return currentCursor;
    }

    /**
     * Adds one copy of record itemIndex to the inventory, merging into an existing entry when the
     * index is stackable and otherwise loading a fresh PackedRecord.
     */
    public static void addItem(short itemIndex)
    {
        boolean isNewEntry = true;
        if (inventory.size() != 0)
        {
            iterator = inventory.elements();
            while (iterator.hasMoreElements())
            {
                currentItem = (PackedRecord) iterator.nextElement();
                // Stacking test: indexes 51 to 88, above 104, and exactly 16, 33, 50 or 104 merge
                // into the first entry with the same index. Indexes 0 to 15, 17 to 32, 34 to 49
                // and 89 to 103 never merge, so each copy of them is its own record.
                if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                        || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                {
                    isNewEntry = false;
                    // Stacks stop at 99, so a 100th copy of a stackable index is dropped silently
                    // rather than starting a second entry.
                    if (currentItem.valid < 99)
                        currentItem.valid++;
                    break;
                }
            }
            // Reached when no stackable match was found, including every non-stackable index even
            // when an equal record already exists.
            if (isNewEntry)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                inventory.addElement(currentItem);
            }
        }
        else
        {
            // An empty inventory is replaced with a new Vector rather than appended to, which
            // drops any reference other code kept to the old empty one.
            inventory = new Vector();
            currentItem = new PackedRecord();
            currentItem.loadRecord(itemIndex);
            inventory.addElement(currentItem);
        }
        // Clears the scratch reference so the loaded or merged record is reachable only through
        // the inventory.
        currentItem = null;
    }

    /**
     * Same stacking rule as addItem, but the caller's record itself is stored when no merge
     * happens. On a merge the passed object is not kept; only the existing entry's count rises.
     */
    public static void addItemObject(PackedRecord newItem)
    {
        boolean isNewEntry = true;
        if (inventory.size() != 0)
        {
            iterator = inventory.elements();
            while (iterator.hasMoreElements())
            {
                currentItem = (PackedRecord) iterator.nextElement();
                if (newItem.index == currentItem.index && (newItem.index > 50 && newItem.index < 89
                        || newItem.index > 104 || newItem.index == 16 || newItem.index == 33 || newItem.index == 50 || newItem.index == 104))
                {
                    isNewEntry = false;
                    if (currentItem.valid < 99)
                        currentItem.valid++;
                    break;
                }
            }
            if (isNewEntry)
                inventory.addElement(newItem);
        }
        else
        {
            inventory = new Vector();
            inventory.addElement(newItem);
        }
        currentItem = null;
    }

    /**
     * Removes one copy of the first entry whose index matches. A stacked entry loses one from
     * valid, and an entry at 1 or below is taken out of the Vector. An index not present changes
     * nothing.
     */
    public static void removeItem(short itemIndex)
    {
        iterator = inventory.elements();
        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            if (itemIndex == currentItem.index)
            {
                if (currentItem.valid > 1)
                {
                    currentItem.valid--;
                }
                else
                    inventory.removeElement(currentItem);
                // The loop stops right after removeElement, so the enumeration is not advanced
                // over the Vector it just changed.
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Like removeItem but matches by object identity, so among several unstacked records with the
     * same index only the given one is affected.
     */
    public static void removeItemObject(PackedRecord targetItem)
    {
        iterator = inventory.elements();
        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            if (targetItem == currentItem)
            {
                if (currentItem.valid > 1)
                {
                    currentItem.valid--;
                }
                else
                    inventory.removeElement(currentItem);
                break;
            }
        }
        currentItem = null;
    }

    /**
     * Identity check: an equal-looking record that is a different object returns false.
     */
    public static boolean containsItem(PackedRecord targetItem)
    {
        iterator = inventory.elements();
        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            if (targetItem == currentItem)
            {
                currentItem = null;
                return true;
            }
        }
        currentItem = null;
        return false;
    }

    /**
     * Returns how many of targetItem's index the inventory holds. For kinds 0, 1, 2 and 7 it
     * counts separate records with that index. For other kinds it returns the valid count of the
     * first matching entry. For example, two separate kind 0 records of one index give 2, and one
     * entry of another kind with valid 5 gives 5.
     */
    public static byte countItem(PackedRecord targetItem)
    {
        byte count = 0;

        iterator = inventory.elements();
        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            // The kind is read from targetItem, not from each entry, so every entry in the scan is
            // judged by the target's kind.
            if (targetItem.kind == 0 || targetItem.kind == 1 || targetItem.kind == 2 || targetItem.kind == 7)
            {
                if (currentItem.index == targetItem.index)
                    count++;
            }
            else if (currentItem.index == targetItem.index)
            {
                // A stacked entry already holds the whole count, so the scan stops at the first
                // match.
                count = currentItem.valid;
                break;
            }
        }
        return count;
    }

    /**
     * Fills displayList for one weapon view. Filters 0 to 2 list one hero's equipped weapon and
     * then that hero's inventory range, filter 3 lists the party's equipped weapons and then all
     * three ranges, filter 4 lists only the inventory ranges, and filter 5 lists enhanceable
     * items.
     */
    public static void buildWeaponList(byte heroFilter)                                                     // 装备过滤根据英雄进行
    {
        // The existing Vector is emptied and reused, so references to displayList held elsewhere
        // see the new contents.
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        iterator = inventory.elements();

        // When a hero wears anything other than the per-hero index (16, 33 or 50 here), a fresh
        // record of that index is placed first and the equipped record second. drawVectorList
        // relies on this order: the equipped row is row 1 in that case and row 0 otherwise.
        if (heroFilter == 0)
        {
            if (heroes[0] != null && heroes[0].weapon != null)
            {
                if (heroes[0].weaponId != 16)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 16);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[0].weapon);
            }
        }
        else if (heroFilter == 1)
        {
            if (heroes[1] != null && heroes[1].weapon != null)
            {
                if (heroes[1].weaponId != 33)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 33);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[1].weapon);
            }
        }
        else if (heroFilter == 2)
        {
            if (heroes[2] != null && heroes[2].weapon != null)
            {
                if (heroes[2].weaponId != 50)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 50);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[2].weapon);
            }
        }
        else if (heroFilter == 3)
        {
            // Adds each party hero's equipped weapon unless it is one of the three per-hero
            // indexes. drawVectorList counts the same heroes to decide how many leading rows get
            // the equipped mark.
            for (int i = 0; i < heroCount; i++)
                if (heroes[i] != null && heroes[i].weaponId != 16
                        && heroes[i].weaponId != 33 && heroes[i].weaponId != 50)
                    displayList.addElement(heroes[i].weapon);
        }

        // Second pass over the inventory. These entries follow any equipped records added above,
        // so equipped rows always come first.
        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            switch (heroFilter)
            {
                default:
                    break;
                case 0:
                    if (currentItem.index >= 0 && currentItem.index <= 15)
                        displayList.addElement(currentItem);
                    break;
                case 1:
                    if (currentItem.index >= 17 && currentItem.index <= 32)
                        displayList.addElement(currentItem);
                    break;
                case 2:
                    if (currentItem.index >= 34 && currentItem.index <= 49)
                        displayList.addElement(currentItem);
                    break;
                // Filters 3 and 4 share the union of the three ranges and exclude 16, 33 and 50,
                // which only appear through the hero pass above.
                case 4:
                case 3:
                    if (currentItem.index >= 0 && currentItem.index <= 15
                            || currentItem.index >= 17 && currentItem.index <= 32
                            || currentItem.index >= 34 && currentItem.index <= 49)
                        displayList.addElement(currentItem);
                    break;
                // Lists weapon kinds whose colorIndex is still below a positive category. These
                // are exactly the records enhanceItem can still raise, since it only acts while
                // colorIndex < category.
                case 5:
                    if ((currentItem.kind == 0 || currentItem.kind == 1
                            || currentItem.kind == 2) && currentItem.category > 0
                            && currentItem.colorIndex < currentItem.category)
                        displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Armor counterpart of buildWeaponList. Hero 0 uses per-hero index 63 and range 51 to 62,
     * while heroes 1 and 2 share 72 and range 64 to 71. Filter 5 selects kinds 3 and 4.
     */
    public static void buildArmorList(byte heroFilter)                                                      // 防具过滤根据英雄进行
    {
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        iterator = inventory.elements();

        if (heroFilter == 0)
        {
            if (heroes[0] != null && heroes[0].armor != null)
            {
                if (heroes[0].armorId != 63)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 63);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[0].armor);
            }
        }
        else if (heroFilter == 1)
        {
            if (heroes[1] != null && heroes[1].armor != null)
            {
                // Heroes 1 and 2 both use 72 as their per-hero armor index, so the same record
                // index is offered to either of them.
                if (heroes[1].armorId != 72)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 72);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[1].armor);
            }
        }
        else if (heroFilter == 2)
        {
            if (heroes[2] != null && heroes[2].armor != null)
            {
                if (heroes[2].armorId != 72)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 72);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[2].armor);
            }
        }
        else if (heroFilter == 3)
        {
            for (int i = 0; i < heroCount; i++)
                if (heroes[i] != null && heroes[i].armorId != 63
                        && heroes[i].armorId != 72)
                    displayList.addElement(heroes[i].armor);
        }

        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            switch (heroFilter)
            {
                case 5:
                    if ((currentItem.kind == 3 || currentItem.kind == 4) && currentItem.category > 0
                            && currentItem.colorIndex < currentItem.category)
                        displayList.addElement(currentItem);
                    break;
                case 1:
                case 2:
                    // Filters 1 and 2 share the same inventory range, so both heroes see the same
                    // armor choices.
                    if (currentItem.index >= 64 && currentItem.index <= 71)
                        displayList.addElement(currentItem);
                    break;
                case 4:
                case 3:
                    if (currentItem.index >= 51 && currentItem.index <= 62
                            || currentItem.index >= 64 && currentItem.index <= 71)
                        displayList.addElement(currentItem);
                    break;
                case 0:
                    if (currentItem.index >= 51 && currentItem.index <= 62)
                        displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Ring counterpart: hero 0 uses 81 and range 73 to 80, heroes 1 and 2 share 88 and range 82 to
     * 87, and filter 5 selects kinds 5 and 6.
     */
    public static void buildRingList(byte heroFilter)                                                       // 饰品过滤根据英雄进行
    {
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        iterator = inventory.elements();

        if (heroFilter == 0)
        {
            if (heroes[0] != null && heroes[0].ring != null)
            {
                if (heroes[0].ringId != 81)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 81);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[0].ring);
            }
        }
        else if (heroFilter == 1)
        {
            if (heroes[1] != null && heroes[1].ring != null)
            {
                if (heroes[1].ringId != 88)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 88);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[1].ring);
            }
        }
        else if (heroFilter == 2)
        {
            if (heroes[2] != null && heroes[2].ring != null)
            {
                if (heroes[2].ringId != 88)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 88);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[2].ring);
            }
        }
        else if (heroFilter == 3)
        {
            for (int i = 0; i < heroCount; i++)
                if (heroes[i] != null && heroes[i].ringId != 81
                        && heroes[i].ringId != 88)
                    displayList.addElement(heroes[i].ring);
        }

        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            switch (heroFilter)
            {
                default:
                    break;
                case 1:
                case 2:
                    if (currentItem.index >= 82 && currentItem.index <= 87)
                        displayList.addElement(currentItem);
                    break;
                case 0:
                    if (currentItem.index >= 73 && currentItem.index <= 80)
                        displayList.addElement(currentItem);
                    break;
                case 3:
                case 4:
                    if (currentItem.index >= 73 && currentItem.index <= 80
                            || currentItem.index >= 82 && currentItem.index <= 87)
                        displayList.addElement(currentItem);
                    break;
                case 5:
                    if ((currentItem.kind == 5 || currentItem.kind == 6) && currentItem.category > 0
                            && currentItem.colorIndex < currentItem.category)
                        displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Boots counterpart: all three heroes use per-hero index 104 and the shared range 89 to 103,
     * so filters 0 to 4 differ only in which equipped boots are listed first. Filter 5 selects
     * kind 7.
     */
    public static void buildBootsList(byte heroFilter)                                                      // 鞋履过滤根据英雄进行
    {
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        iterator = inventory.elements();

        if (heroFilter == 0)
        {
            if (heroes[0] != null && heroes[0].boots != null)
            {
                if (heroes[0].bootsId != 104)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 104);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[0].boots);
            }
        }
        else if (heroFilter == 1)
        {
            if (heroes[1] != null && heroes[1].boots != null)
            {
                if (heroes[1].bootsId != 104)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 104);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[1].boots);
            }
        }
        else if (heroFilter == 2)
        {
            if (heroes[2] != null && heroes[2].boots != null)
            {
                if (heroes[2].bootsId != 104)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord((short) 104);
                    displayList.addElement(currentItem);
                }
                displayList.addElement(heroes[2].boots);
            }
        }
        else if (heroFilter == 3)
        {
            for (int i = 0; i < heroCount; i++)
                if (heroes[i] != null && heroes[i].bootsId != 104)
                    displayList.addElement(heroes[i].boots);
        }

        while (iterator.hasMoreElements())
        {
            currentItem = (PackedRecord) iterator.nextElement();
            switch (heroFilter)
            {
                default:
                    break;
                case 0:
                    if (currentItem.index >= 89 && currentItem.index <= 103)
                        displayList.addElement(currentItem);
                    break;
                case 2:
                case 1:
                    if (currentItem.index >= 89 && currentItem.index <= 103)
                        displayList.addElement(currentItem);
                    break;
                case 4:
                case 3:
                    if (currentItem.index >= 89 && currentItem.index <= 103)
                        displayList.addElement(currentItem);
                    break;
                case 5:
                    if (currentItem.kind == 7 && currentItem.category > 0
                            && currentItem.colorIndex < currentItem.category)
                        displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Lists usable records by kind: type 0 takes kinds 11 to 13, type 1 takes 12 and 13, and types
     * 2, 3 and 4 take 11, 12 and 13 alone. Any other type leaves the list empty.
     */
    public static void buildConsumableList(byte consumableType)
    {
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        // An index loop is used here instead of the shared iterator, so this method does not
        // disturb that field.
        for (int i = 0; i < inventory.size(); i++)
        {
            currentItem = (PackedRecord) inventory.elementAt(i);
            switch (consumableType)
            {
                default:
                    break;
                case 0:
                    if (currentItem.kind == 11 || currentItem.kind == 12 || currentItem.kind == 13)
                        displayList.addElement(currentItem);
                    break;
                case 1:
                    if (currentItem.kind == 12 || currentItem.kind == 13)
                        displayList.addElement(currentItem);
                    break;
                case 2:
                    if (currentItem.kind == 11)
                        displayList.addElement(currentItem);
                    break;
                case 3:
                    if (currentItem.kind == 12)
                        displayList.addElement(currentItem);
                    break;
                case 4:
                    if (currentItem.kind == 13)
                        displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Collects kinds 8, 9 and 10 in inventory order into the cleared displayList.
     */
    public static void buildPotionList()
    {
        if (displayList == null)
            displayList = new Vector();
        else if (!displayList.isEmpty())
            displayList.removeAllElements();

        for (int i = 0; i < inventory.size(); i++)
        {
            currentItem = (PackedRecord) inventory.elementAt(i);
            switch (currentItem.kind)
            {
                default:
                    break;
                case 8:
                case 9:
                case 10:
                    displayList.addElement(currentItem);
                    break;
            }
        }
        currentItem = null;
    }

    /**
     * Appends a weapon record to displayList, not to the inventory. It accepts indexes 0 to 50
     * other than 16, 33 and 50, and -1 does nothing. No accepted index passes the stacking test,
     * so each accepted call adds a new record.
     */
    public static void addWeaponToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        // The stacking scan runs before the range check, so an index this method would not add can
        // still raise the count of a matching entry already in the list.
        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            iterator = displayList.elements();
            if (displayList.size() != 0)
            {
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 0 && itemIndex <= 50 && itemIndex != 16 && itemIndex != 33 && itemIndex != 50)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 0 && itemIndex <= 50 && itemIndex != 16 && itemIndex != 33 && itemIndex != 50)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Same as addWeaponToList for indexes 51 to 71 other than 63. These all pass the stacking
     * test, so a repeated index raises the existing entry's count up to 99 instead of adding a
     * row.
     */
    public static void addArmorToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            if (displayList.size() != 0)
            {
                iterator = displayList.elements();
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 51 && itemIndex <= 72 && itemIndex != 63 && itemIndex != 72)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 51 && itemIndex <= 72 && itemIndex != 63 && itemIndex != 72)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Ring version, accepting 73 to 87 other than 81; like armor, these indexes stack onto an
     * existing entry.
     */
    public static void addRingToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            if (displayList.size() != 0)
            {
                iterator = displayList.elements();
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 73 && itemIndex <= 88 && itemIndex != 81 && itemIndex != 88)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 73 && itemIndex <= 88 && itemIndex != 81 && itemIndex != 88)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Boots version, accepting 89 to 103. These indexes fail the stacking test, so each call
     * appends a separate record.
     */
    public static void addBootsToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            if (displayList.size() != 0)
            {
                iterator = displayList.elements();
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 89 && itemIndex <= 104 && itemIndex != 104)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 89 && itemIndex <= 104 && itemIndex != 104)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Appends or stacks indexes 105 to 118. They all exceed 104, so a repeat raises the existing
     * entry's count up to 99.
     */
    public static void addConsumableToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            if (displayList.size() != 0)
            {
                iterator = displayList.elements();
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 105 && itemIndex <= 118)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 105 && itemIndex <= 118)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Material version for indexes 119 to 126, which stack the same way as consumables.
     */
    public static void addMaterialToList(short itemIndex)
    {
        if (displayList == null)
            displayList = new Vector();

        if (itemIndex != -1)
        {
            boolean isNewEntry = true;
            if (displayList.size() != 0)
            {
                iterator = displayList.elements();
                while (iterator.hasMoreElements())
                {
                    currentItem = (PackedRecord) iterator.nextElement();
                    if (itemIndex == currentItem.index && (itemIndex > 50 && itemIndex < 89
                            || itemIndex > 104 || itemIndex == 16 || itemIndex == 33 || itemIndex == 50 || itemIndex == 104))
                    {
                        isNewEntry = false;
                        if (currentItem.valid < 99)
                            currentItem.valid++;
                        break;
                    }
                }
                if (isNewEntry && itemIndex >= 119 && itemIndex <= 126)
                {
                    currentItem = new PackedRecord();
                    currentItem.loadRecord(itemIndex);
                    displayList.addElement(currentItem);
                }
            }
            else if (itemIndex >= 119 && itemIndex <= 126)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(itemIndex);
                displayList.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    /**
     * Expands an item's three requirement pairs into displayList and tallies them. skillId goes
     * with the quantity targetType, power with range, and cost with animId. Each pair with a
     * non-zero quantity loads the referenced record, appends it, adds spirit * quantity / 5 to
     * item.exp and increments item.mode. The list is not cleared and exp and mode only grow, so
     * the caller resets them before calling.
     */
    public static void applyStatGains(PackedRecord item)
    {
        if (displayList == null)
        {
            displayList = new Vector();
        }
        if (item != null)
        {
            if (item.targetType != 0)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(item.skillId);
                displayList.addElement(currentItem);
                // Integer arithmetic, evaluated left to right: a record with spirit 20 and
                // quantity 3 adds 60 / 5 = 12, while spirit 7 and quantity 2 adds 14 / 5 = 2.
                item.exp += currentItem.spirit * item.targetType / 5;
                item.mode++;
            }
            if (item.range != 0)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(item.power);
                displayList.addElement(currentItem);
                item.exp += currentItem.spirit * item.range / 5;
                item.mode++;
            }
            if (item.animId != 0)
            {
                currentItem = new PackedRecord();
                currentItem.loadRecord(item.cost);
                displayList.addElement(currentItem);
                item.exp += currentItem.spirit * item.animId / 5;
                item.mode++;
            }
        }
        currentItem = null;
    }

    /**
     * Puts newItem on activeHero. GameScreen2.selectedIndex chooses which kinds fit each slot:
     * index 0 takes kinds 0, 3, 5 and 7, index 1 takes 1, 4, 6 and 7, and index 2 takes 2, 4, 6
     * and 7. The displaced record returns to the inventory and the stat bonuses are swapped.
     */
    public static void equipItem(PackedRecord newItem)
    {
        PackedRecord oldItem = null;
        // The kind rules come from selectedIndex, while the slots and stats changed belong to
        // activeHero, so the two are expected to refer to the same hero.
        switch (GameScreen2.selectedIndex)
        {
            default:
                break;
            case 0:
                if (newItem.kind == 0)
                {
                    oldItem = activeHero.weapon;
                    activeHero.weapon = newItem;
                    activeHero.weaponId = newItem.index;
                } else if (newItem.kind == 3)
                {
                    oldItem = activeHero.armor;
                    activeHero.armor = newItem;
                    activeHero.armorId = newItem.index;
                } else if (newItem.kind == 5)
                {
                    oldItem = activeHero.ring;
                    activeHero.ring = newItem;
                    activeHero.ringId = newItem.index;
                } else if (newItem.kind == 7)
                {
                    oldItem = activeHero.boots;
                    activeHero.boots = newItem;
                    activeHero.bootsId = newItem.index;
                }
                break;
            case 1:
                if (newItem.kind == 1)
                {
                    oldItem = activeHero.weapon;
                    activeHero.weapon = newItem;
                    activeHero.weaponId = newItem.index;
                } else if (newItem.kind == 4)
                {
                    oldItem = activeHero.armor;
                    activeHero.armor = newItem;
                    activeHero.armorId = newItem.index;
                } else if (newItem.kind == 6)
                {
                    oldItem = activeHero.ring;
                    activeHero.ring = newItem;
                    activeHero.ringId = newItem.index;
                } else if (newItem.kind == 7)
                {
                    oldItem = activeHero.boots;
                    activeHero.boots = newItem;
                    activeHero.bootsId = newItem.index;
                }
                break;
            case 2:
                if (newItem.kind == 2)
                {
                    oldItem = activeHero.weapon;
                    activeHero.weapon = newItem;
                    activeHero.weaponId = newItem.index;
                } else if (newItem.kind == 4)
                {
                    oldItem = activeHero.armor;
                    activeHero.armor = newItem;
                    activeHero.armorId = newItem.index;
                } else if (newItem.kind == 6)
                {
                    oldItem = activeHero.ring;
                    activeHero.ring = newItem;
                    activeHero.ringId = newItem.index;
                } else if (newItem.kind == 7)
                {
                    oldItem = activeHero.boots;
                    activeHero.boots = newItem;
                    activeHero.bootsId = newItem.index;
                }
                break;
        }

        // The old item's bonuses are subtracted before the new ones are added. hp and mp are
        // clamped once both maxima are final. Example: maxHp 100 with an old +20 and a new +5
        // gives 85, so an hp of 95 drops to 85.
        if (oldItem != null)
        {
            addItemObject(oldItem);
            activeHero.maxHp -= oldItem.hp;
            activeHero.maxMp -= oldItem.mp;
            activeHero.attack -= oldItem.attack;
            activeHero.defense -= oldItem.defense;
            activeHero.agility -= oldItem.agility;
            activeHero.luck -= oldItem.luck;
            activeHero.speed -= oldItem.speed;
            activeHero.critRate -= oldItem.critRate;
        }
        // The equipped record leaves the inventory by identity, taking one from its stack or
        // removing the entry.
        removeItemObject(newItem);
        activeHero.maxHp += newItem.hp;
        activeHero.maxMp += newItem.mp;
        if (activeHero.hp > activeHero.maxHp)
            activeHero.hp = activeHero.maxHp;
        if (activeHero.mp > activeHero.maxMp)
            activeHero.mp = activeHero.maxMp;
        activeHero.attack += newItem.attack;
        activeHero.defense += newItem.defense;
        activeHero.agility += newItem.agility;
        activeHero.luck += newItem.luck;
        activeHero.speed += newItem.speed;
        activeHero.critRate += newItem.critRate;
    }

    /**
     * Uses a consumable on unit. Kind 9 also raises the unit's maxima and other stats permanently.
     * Every kind restores hp and mp by the item's values, clamped to the maxima. Example: hp 40 of
     * 100 with a +30 item gives 70; with kind 9 the maximum first becomes 130 and hp still ends at
     * 70.
     */
    public static void applyItemStats(BattleUnit unit, PackedRecord item)
    {
        if (item.kind == 9)
        {
            if (item.hp != 0)
                unit.maxHp += item.hp;
            if (item.mp != 0)
                unit.maxMp += item.mp;
            if (item.attack != 0)
                unit.attack += item.attack;
            if (item.defense != 0)
                unit.defense += item.defense;
            if (item.agility != 0)
                unit.agility += item.agility;
            if (item.luck != 0)
                unit.luck += item.luck;
            if (item.speed != 0)
                unit.speed += item.speed;
            if (item.critRate != 0)
                unit.critRate += item.critRate;
        }
        // The raw item amounts are recorded before clamping, so they can exceed what was actually
        // restored.
        unit.healedHp = item.hp;
        unit.healedMp = item.mp;
        unit.hp += item.hp;
        unit.mp += item.mp;
        if (unit.hp > unit.maxHp)
            unit.hp = unit.maxHp;
        if (unit.mp > unit.maxMp)
            unit.mp = unit.maxMp;
        // Consumes one copy by index, not by identity, from the first inventory entry with that
        // index.
        removeItem(item.index);
    }

    /**
     * Upgrades targetItem once if its colorIndex is still below category. Material index 123
     * raises attack, 124 agility, 125 speed, and any other material critRate, each by a
     * GameCanvas.randomInt amount. The material is consumed only when the upgrade happens.
     */
    public static void enhanceItem(PackedRecord targetItem, PackedRecord materialItem)
    {
        if (targetItem.colorIndex < targetItem.category)
        {
            targetItem.colorIndex++;
            if (materialItem.index == 123)
                targetItem.attack += GameCanvas.randomInt(2, 5);
            else if (materialItem.index == 124)
                targetItem.agility += GameCanvas.randomInt(2, 5);
            else if (materialItem.index == 125)
                targetItem.speed += GameCanvas.randomInt(1, 4);
            else
                targetItem.critRate += GameCanvas.randomInt(1, 4);
            removeItemObject(materialItem);
        }
    }

    /**
     * Actions 1, 6 and 9 heal unit using the skill at scrollTop of the hero at
     * GameScreen2.selectedIndex; other actions change nothing. The heal is basePower + 2 * agility
     * * randomInt(9, 11) / 10, evaluated left to right. With basePower 30, agility 10 and a roll
     * of 10 it is 30 + 200 / 10 = 50, capped at maxHp.
     */
    public void useSkill(BattleUnit unit, int skillAction)
    {
        if (skillAction == 1 || skillAction == 6 || skillAction == 9)
        {
            unit.hp += heroes[GameScreen2.selectedIndex].skills[scrollTop].basePower
                    + 2 * heroes[GameScreen2.selectedIndex].agility * GameCanvas.randomInt(9, 11) / 10;
            if (unit.hp > unit.maxHp)
                unit.hp = unit.maxHp;
            // The caster pays mpCost even when the heal was capped, and mp is floored at 0 instead
            // of going negative.
            heroes[GameScreen2.selectedIndex].mp -= heroes[GameScreen2.selectedIndex].skills[scrollTop].mpCost;
            if (heroes[GameScreen2.selectedIndex].mp < 0)
                heroes[GameScreen2.selectedIndex].mp = 0;
        }
    }

    /**
     * A negative index clears the hint. Any other index must be within GameData2.questHints.
     */
    public void setHoverText(int index)                                                                     // 设置提示
    {
        if (index < 0)
            hoverText = null;
        else
            hoverText = GameData2.questHints[index];
    }

    /**
     * Draws the (u, v) sub-rectangle of image at (clipX, clipY). The clip shows only the
     * destination box, and the whole image is shifted left by u and up by v so that its (u, v)
     * pixel lands at the box corner. The clip stays set afterward.
     */
    public static void drawImageClipped(Image image, int clipX, int clipY, int width, int height, int u, int v)
    {
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(image, clipX - u, clipY - v, 0);
    }

    /**
     * Resets the clip to the full 240x320 screen before drawing. Anchor 0 draws from the top-left,
     * and 17 is Graphics.HCENTER | Graphics.TOP, which centres the text on x.
     */
    public static void drawTextAligned(String text, int color, Font font, int x, int y, int centered)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(font);
        if (centered == 0)
            graphics.drawString(text, x, y, 0);
        else
            graphics.drawString(text, x, y, 17);
    }

    /**
     * Unlike drawTextAligned, the text is cut to the given box. The marquee painters rely on this
     * to scroll text through a fixed window.
     */
    public static void drawTextClipped(String text, int color, Font font, int textX, int textY,
                                       int clipX, int clipY, int width, int height)
    {
        graphics.setClip(clipX, clipY, width, height);
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, textX, textY, 0);
    }

    /**
     * Resets the clip to the full screen first, so a rectangle left by drawImageClipped does not
     * cut the box.
     */
    public static void fillRoundedBox(int color, int x, int y, int w, int h, int rx, int ry)               // 填充自定义大小圆角矩形
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, w, h, rx, ry);
    }

    /**
     * A non-zero centered moves x left by half the width, so x becomes the horizontal centre of
     * the rectangle.
     */
    public static void fillRectAligned(int color, int x, int y, int width, int height, int centered)        // 填充自定义大小矩形
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (centered == 0)
            graphics.fillRect(x, y, width, height);
        else
            graphics.fillRect(x - width / 2, y, width, height);
    }

    /**
     * Paints a sprite with its origin moved to the offset, restoring the translation afterward so
     * later drawing uses screen coordinates again.
     */
    public static void drawSprite(Sprite sprite, int offsetX, int offsetY, int frameIndex,
                                  boolean isMiniPet)
    {
        graphics.translate(offsetX, offsetY);
        // toggle is called once before and once after paint when isMiniPet is set, so whatever it
        // switches is switched back for the next draw.
        if (isMiniPet)
            sprite.toggle();
        // The clip is set relative to the translated origin. For any offset inside the 240x320
        // screen it still covers the whole screen, overriding a narrow clip left by an earlier
        // drawImageClipped.
        graphics.setClip(-240, -320, 480, 640);
        if (frameIndex != -1)
            sprite.setFrame(frameIndex);
        sprite.paint(graphics);
        if (isMiniPet)
            sprite.toggle();
        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Draws a 58-by-3 bar: first the empty strip from row v 9, then a filled part from row v 3 *
     * barType. Bar type 0 uses hp, 1 uses mp and 2 uses experience. Any other type leaves only the
     * empty strip.
     */
    public void drawHeroStatBar(int x, int y, BattleUnit hero, int barType)
    {
        drawImageClipped(uiImages[0], x, y, 58, 3, 0, 9);
        switch (barType)
        {
            default:
                break;
            case 0:
                // Fill width is 58 * current / maximum in integer arithmetic: hp 30 of 120 fills
                // 14 pixels, and a full bar fills all 58.
                drawImageClipped(uiImages[0], x, y, 58 * hero.hp / hero.maxHp, 3, 0, 3 * barType);
                break;
            case 1:
                drawImageClipped(uiImages[0], x, y, 58 * hero.mp / hero.maxMp, 3, 0, 3 * barType);
                break;
            case 2:
                drawImageClipped(uiImages[0], x, y, 58 * hero.experience / hero.nextLevelExp, 3, 0, 3 * barType);
                break;
        }
    }

    /**
     * Draws a 7-pixel icon at x, the current value right-aligned so it ends at x, and the maximum
     * left-aligned from x + 7. Type 0 uses hp, 1 mp and 2 experience.
     */
    public void drawHeroStatValues(int x, int y, BattleUnit hero, int statType)
    {
        drawImageClipped(uiImages[5], x, y, 7, 7, 0, 0);
        switch (statType)
        {
            default:
                break;
            case 0:
                drawNumberCenter(hero.hp, x, y, 0, uiImages[19]);
                drawNumberRight(hero.maxHp, x + 7, y, 0, uiImages[19]);
                break;
            case 1:
                drawNumberCenter(hero.mp, x, y, 0, uiImages[19]);
                drawNumberRight(hero.maxMp, x + 7, y, 0, uiImages[19]);
                break;
            case 2:
                drawNumberCenter(hero.experience, x, y, 0, uiImages[19]);
                drawNumberRight(hero.nextLevelExp, x + 7, y, 0, uiImages[19]);
                break;
        }
    }

    /**
     * Draws an item's colorIndex and category as a current and limit pair around the separator
     * icon, in the same layout as drawHeroStatValues. Only statType 0 draws numbers.
     */
    public void drawItemStat(int x, int y, PackedRecord item, int statType)
    {
        drawImageClipped(uiImages[5], x, y, 7, 7, 0, 0);
        switch (statType)
        {
            default:
                break;
            case 0:
                drawNumberCenter(item.colorIndex, x, y, 0, uiImages[19]);
                drawNumberRight(item.category, x + 7, y, 0, uiImages[19]);
                break;
        }
    }

    /**
     * Layered rectangles, each inset further, give a border of alternating colours 32 pixels tall
     * or more. The 16-pixel corner tiles are cut from the four quadrants of uiImages[24].
     */
    public void drawPanelFrame(int x, int y, int width, int height)
    {
        fillRectAligned(9004355, x, y, width, height, 0);
        fillRectAligned(0, x + 2, y + 2, width - 4, height - 4, 0);
        fillRectAligned(15252830, x + 3, y + 3, width - 6, height - 6, 0);
        fillRectAligned(0, x + 4, y + 4, width - 8, height - 8, 0);
        fillRectAligned(15252830, x + 5, y + 5, width - 10, height - 10, 0);
        drawImageClipped(uiImages[24], x + 1, y + 1, 16, 16, 0, 0);
        drawImageClipped(uiImages[24], x + width - 17, y + 1, 16, 16, 16, 0);
        drawImageClipped(uiImages[24], x + 1, y + height - 17, 16, 16, 0, 16);
        drawImageClipped(uiImages[24], x + width - 17, y + height - 17, 16, 16, 16, 16);
    }

    /**
     * Heavier variant of drawPanelFrame with seven nested fills and the corners inset by 5.
     * drawFrame draws the same layers at a fixed 176 by 208.
     */
    public void draw9PatchFrame(int x, int y, int width, int height)
    {
        fillRectAligned(3747840, x, y, width, height, 0);
        fillRectAligned(15252830, x + 1, y + 1, width - 2, height - 2, 0);
        fillRectAligned(9004355, x + 4, y + 4, width - 8, height - 8, 0);
        fillRectAligned(0, x + 6, y + 6, width - 12, height - 12, 0);
        fillRectAligned(15252830, x + 7, y + 7, width - 14, height - 14, 0);
        fillRectAligned(0, x + 8, y + 8, width - 16, height - 16, 0);
        fillRectAligned(11691560, x + 9, y + 9, width - 18, height - 18, 0);
        drawImageClipped(uiImages[24], x + 5, y + 5, 16, 16, 0, 0);
        drawImageClipped(uiImages[24], x + width - 21, y + 5, 16, 16, 16, 0);
        drawImageClipped(uiImages[24], x + 5, y + height - 21, 16, 16, 0, 16);
        drawImageClipped(uiImages[24], x + width - 21, y + height - 21, 16, 16, 16, 16);
    }

    /**
     * Stacks a 32-pixel strip at y 230 above a 58-pixel frame at y 262, which together reach the
     * 320-pixel bottom of the screen.
     */
    public void drawHeader()
    {
        drawPanelFrame(0, 230, 240, 32);
        draw9PatchFrame(0, 262, 240, 58);
    }

    /**
     * The text is centred on x 120 with its top at 160 - fontHeight / 2, so it sits in the middle
     * of the strip from y 144 to 176. On pages 40, 21 and 22 in mode 0, arrow buttons are added at
     * both edges, with 228 = 240 - 12.
     */
    public void drawMessageBox(String content)
    {
        drawPanelFrame(0, 144, 240, 32);
        drawTextAligned(content, 0, GameData2.smallFont, 120, 160 - GameData2.fontHeight / 2, 1);
        if (playMode == 0 && (pageId == 40 || pageId == 21 || pageId == 22))
        {
            drawArrowButton(0, 154, (byte) 0);
            drawArrowButton(228, 154, (byte) 1);
        }
    }

    /**
     * Monster is passed where drawHeroStatBar expects a BattleUnit, so it is a subtype of it. The
     * bar and rank label are placed after the name at a width of length times charWidth.
     */
    public void drawQuestEntry(Monster quest)
    {
        drawTextAligned(GameData2.monsterNames[quest.facing], 0, GameData2.smallFont,
                20, (23 - GameData2.fontHeight) / 2, 0);
        drawHeroStatBar(25 + GameData2.monsterNames[quest.facing].length() * GameData2.charWidth, 13, quest, 0);
        drawLabelValue(quest.rank, 27 + GameData2.monsterNames[quest.facing].length() * GameData2.charWidth, 6);
    }

    /**
     * Icon at x with the gold count drawn left-aligned from x + 15.
     */
    public void drawCoinIcon(int x, int y)
    {
        drawImageClipped(uiImages[17], x, y, 12, 12, 0, 0);
        drawNumberRight(BattleUnit.gold, x + 15, y + 5, 0, uiImages[19]);
    }

    public void drawHeroName(int x, int y, BattleUnit hero)
    {
        drawTextAligned(GameData2.heroNames[hero.facing], 0, GameData2.smallFont, x, y, 0);
    }

    /**
     * Portrait rows are 20 pixels tall and each row index has two: active on row * 2 and inactive
     * on row * 2 + 1. Row 1 uses v 40 when active and v 60 when not.
     */
    public void drawHeroPortrait(int x, int y, BattleUnit hero)
    {
        if (hero.isActive)
            drawImageClipped(uiImages[1], x, y, 58, 20, 0, 20 * hero.row * 2);
        else
            drawImageClipped(uiImages[1], x, y, 58, 20, 0, 20 * (hero.row * 2 + 1));
    }

    /**
     * Draws a background tile, then an optional icon centred inside it, then a label to its right.
     * The label y is iconY - (spacing - bgH) / 2, which centres a line of height spacing on the
     * tile: a tile of 16 and a spacing of 12 place the text at iconY + 2.
     */
    public void drawIconLabel(int iconX, int iconY, Image bgImage, int bgW, int bgH,
                              int bgU, int bgV, Image iconImage, int iconW, int iconH,
                              int iconU, int iconV, String label, byte spacing, int padding)
    {
        drawImageClipped(bgImage, iconX, iconY, bgW, bgH, bgU, bgV);
        if (iconImage != null)
            drawImageClipped(iconImage, iconX + (bgW - iconW) / 2, iconY + (bgH - iconH) / 2, iconW,
                    iconH, iconU, iconV);
        drawTextAligned(label, 16179968, GameData2.smallFont, iconX + bgW + padding,
                iconY - (spacing - bgH) / 2, 0);
    }

    /**
     * pageSize is how many rows of height padding fit, and rowOffset splits the leftover height in
     * two. The third argument is subtracted from width to get columnOffset, floored at 0. Width
     * 156, height 100, third argument 140 and padding 17 give 5 rows, a 8-pixel column offset and
     * a 7-pixel row offset.
     */
    public void setListLayout(int width, int height, int itemCount, int padding)
    {
        pageSize = height / padding;
        columnOffset = (width - itemCount) / 2 < 0 ? 0 : (width - itemCount) / 2;
        rowOffset = height % padding / 2;
    }

    /**
     * Draws list rows from items[start] on, highlighting the row of currentIndex. Entry start + i
     * must exist for every row drawn. 176 is drawFrame's width, so the icon and number sit at
     * fixed distances from the frame's right side.
     */
    public void drawItemListSlice(int offsetX, int offsetY, int itemCount, int currentIndex, int start,
                                  PackedRecord[] items)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (i == currentIndex - start)
                fillRoundedBox(11691560, offsetX + columnOffset, offsetY + rowOffset + i * GameData2.lineHeight, 140,
                        GameData2.lineHeight, 8, 8);
            drawTextAligned(GameData2.itemNames[items[i + start].baseIndex], 16179968, GameData2.smallFont,
                    offsetX + columnOffset + 2, offsetY + rowOffset + i * GameData2.lineHeight + 1, 0);
            drawImageClipped(uiImages[5], offsetX + columnOffset + 176 - 36 - 30,
                    offsetY + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 7) / 2, 7, 7, 7, 0);
            drawNumberRight(items[i + start].element, offsetX + columnOffset + 176 - 36 - 22,
                    offsetY + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 7) / 2, 0, uiImages[19]);
            // Stops after the row at pageSize - 1, so no more than one page is drawn however large
            // itemCount is.
            if (i == pageSize - 1)
                return;
        }
    }

    /**
     * The row where the cursor is gets a filled box, the highlighted tile variant at u 17 and a
     * blinking pointer. Each row shows its skill's icon, name and mpCost, and rows stop after one
     * page.
     */
    public void drawSkillList(int x, int y, int count, int scrollOffset, int scrollPos, Skill[] skills)
    {
        for (int i = 0; i < count; i++)
        {
            if (i == scrollOffset - scrollPos)
            {
                fillRoundedBox(3229701, x + columnOffset, y + rowOffset + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                drawIconLabel(x + columnOffset + 2, y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2,
                        uiImages[6], 17, 16, 17, 0, uiImages[8], 11, 10,
                        skills[i + scrollPos].iconIndex * 11 * 1, 0,
                        GameData2.skillNames[skills[i + scrollPos].nameIndex], GameData2.fontHeight, 2);
                // frameCount / 3 % 2 alternates between 0 and 1 every three frames, nudging the
                // pointer left by one pixel to make it blink.
                drawImageClipped(uiImages[11], x - 7 - canvas.frameCount / 3 % 2,
                        y + rowOffset + i * GameData2.lineHeight, 16, 12, 0, 0);
            }
            else
                drawIconLabel(x + columnOffset + 2, y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2,
                        uiImages[6], 17, 16, 0, 0, uiImages[8], 11, 10,
                        skills[i + scrollPos].iconIndex * 11 * 1, 0,
                        GameData2.skillNames[skills[i + scrollPos].nameIndex], GameData2.fontHeight, 2);
            drawNumberCenter(skills[i + scrollPos].mpCost, x + columnOffset + 176 - 36 - 5,
                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
            if (i == pageSize - 1)
                break;
        }
    }

    /**
     * Paints one page of PackedRecord rows. Each row shows the name, icon, optional rank and type
     * marker, then either an equipped mark, a stack count or nothing, depending on playMode,
     * pageId and the tab or slot selected. Entries scrollPos to scrollPos + count - 1 are read, so
     * count must not exceed size minus scrollPos.
     */
    public void drawVectorList(int x, int y, int count, int scrollOffset, int scrollPos, Vector entries)
    {
        for (int i = 0; i < count; i++)
        {
            PackedRecord item = (PackedRecord) entries.elementAt(scrollPos + i);
            // The highlight needs hoveredItem to be non-null as well as the cursor row, so
            // clearing hoveredItem hides the selection.
            if (hoveredItem != null && i == scrollOffset - scrollPos)
            {
                fillRoundedBox(3229701, x + columnOffset, y + rowOffset + i * GameData2.lineHeight, 140,
                        GameData2.lineHeight, 8, 8);
                drawIconLabel(x + columnOffset + 2, y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2,
                        uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
                        item.flags * 11 * 1, 0, GameData2.itemNames[item.baseIndex], GameData2.fontHeight, 2);
                drawImageClipped(uiImages[11], x - 7 - canvas.frameCount / 3 % 2,
                        y + rowOffset + i * GameData2.lineHeight, 16, 12, 0, 0);
            }
            else
                drawIconLabel(x + columnOffset + 2, y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2,
                        uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10,
                        item.flags * 11 * 1, 0, GameData2.itemNames[item.baseIndex], GameData2.fontHeight, 2);
            if (item.rank > 0)
                drawLabelValue(item.rank, x + columnOffset + 176 - 36 - 55,
                        y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 6) / 2);
            // Only the first of the two flags is shown when both are set, since the second is in
            // an else branch.
            if (item.isPhysical)
                drawImageClipped(uiImages[2], x + columnOffset + 11,
                        y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2 + 6, 5, 7, 5, 0);
            else if (item.isSpecial)
                drawImageClipped(uiImages[2], x + columnOffset + 11,
                        y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2 + 6, 5, 7, 0, 0);

            // Equip pages for one hero. The build*List methods place a prepended record before the
            // equipped one when the hero wears anything but the per-hero index. The equipped row
            // is then row 1, or row 0 when no record was prepended, and drawSlotMarker marks that
            // row and shows counts after it.
            if (playMode == 0 && (pageId == 11 || pageId == 60 || pageId == -8 || pageId == -9))
            {
                switch (GameScreen2.subMenuIndex)
                {
                    default:
                        break;
                    case 0:
                        if (activeHero.weaponId != 16 && activeHero.weaponId != 33 && activeHero.weaponId != 50)
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 1);
                        else
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 0);
                        break;
                    case 1:
                        if (activeHero.armorId != 63 && activeHero.armorId != 72)
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 1);
                        else
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 0);
                        break;
                    case 2:
                        if (activeHero.ringId != 81 && activeHero.ringId != 88)
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 1);
                        else
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 0);
                        break;
                    case 3:
                        if (activeHero.bootsId == 104)
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 0);
                        else
                            drawSlotMarker(i, scrollPos, x, y, item.valid, 1);
                        break;
                }
            }
            else if (playMode == 0 && (pageId == 12 || pageId == 13 || pageId == 14 || pageId == 15 || pageId == 16 || pageId == 17 || pageId == -11 || pageId == -12 || pageId == 20 || pageId == 22 || pageId == 19 || pageId == 23 || pageId == 21 || pageId == -15 || pageId == -16 || pageId == -13 || pageId == -14 || pageId == 58 || pageId == 61 || pageId == 62 || pageId == 24 || pageId == -17 || pageId == -18 || pageId == 25 || pageId == 63))
            {
                // Pages 12 to 17, -11, -12 and 58 mark the first rows for tabs 0 to 3. Pages 20,
                // 22, -15, -16 and 62 show only counts. Pages 19, 21, 23, -13, -14, 24, 25, 61,
                // 63, -17 and -18 show neither. Tabs 4 and 5 show counts except on that last
                // group.
                switch (tabIndex)
                {
                    default:
                        break;
                    case 0:
                        if (pageId != 20 && pageId != 19 && pageId != 23 && pageId != 21 && pageId != 22 && pageId != -15
                                && pageId != -16 && pageId != 62 && pageId != -14 && pageId != -13 && pageId != 61
                                && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                        {
                            // Counts party heroes wearing something other than their per-hero
                            // index. These are the records the filter 3 pass of buildWeaponList
                            // put first, so exactly those leading rows get the mark.
                            int equippedCount = 0;
                            if (heroes[0].weaponId != 16 && heroCount > 0)
                                equippedCount++;
                            if (heroes[1].weaponId != 33 && heroCount > 1)
                                equippedCount++;
                            if (heroes[2].weaponId != 50 && heroCount > 2)
                                equippedCount++;
                            drawSlotMarkerAlt(i, scrollPos, x, y, item.valid, equippedCount);
                        }
                        else if (pageId != 19 && pageId != 23 && pageId != 21 && pageId != -13 && pageId != -14
                                && pageId != 61 && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                            drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                        break;
                    case 1:
                        if (pageId != 20 && pageId != 19 && pageId != 23 && pageId != 21 && pageId != 22 && pageId != -15
                                && pageId != -16 && pageId != 62 && pageId != -13 && pageId != -14 && pageId != 61
                                && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                        {
                            int equippedCount = 0;
                            if (heroes[0].armorId != 63 && heroCount > 0)
                                equippedCount++;
                            if (heroes[1].armorId != 72 && heroCount > 1)
                                equippedCount++;
                            if (heroes[2].armorId != 72 && heroCount > 2)
                                equippedCount++;
                            drawSlotMarkerAlt(i, scrollPos, x, y, item.valid, equippedCount);
                        }
                        else if (pageId != 19 && pageId != 23 && pageId != 21 && pageId != -13 && pageId != -14
                                && pageId != 61 && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                            drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                        break;
                    case 2:
                        if (pageId != 20 && pageId != 19 && pageId != 23 && pageId != 21 && pageId != 22 && pageId != -15
                                && pageId != -16 && pageId != 62 && pageId != -13 && pageId != -14 && pageId != 61
                                && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                        {
                            int equippedCount = 0;
                            if (heroes[0].ringId != 81 && heroCount > 0)
                                equippedCount++;
                            if (heroes[1].ringId != 88 && heroCount > 1)
                                equippedCount++;
                            if (heroes[2].ringId != 88 && heroCount > 2)
                                equippedCount++;
                            drawSlotMarkerAlt(i, scrollPos, x, y, item.valid, equippedCount);
                        }
                        else if (pageId != 19 && pageId != 23 && pageId != 21 && pageId != -13 && pageId != -14
                                && pageId != 61 && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                            drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                        break;
                    case 3:
                        if (pageId != 20 && pageId != 19 && pageId != 23 && pageId != 21 && pageId != 22 && pageId != -15
                                && pageId != -16 && pageId != 62 && pageId != -13 && pageId != -14 && pageId != 61
                                && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                        {
                            int equippedCount = 0;
                            if (heroes[0].bootsId != 104 && heroCount > 0)
                                equippedCount++;
                            if (heroes[1].bootsId != 104 && heroCount > 1)
                                equippedCount++;
                            if (heroes[2].bootsId != 104 && heroCount > 2)
                                equippedCount++;
                            drawSlotMarkerAlt(i, scrollPos, x, y, item.valid, equippedCount);
                        }
                        else if (pageId != 19 && pageId != 23 && pageId != 21 && pageId != -13 && pageId != -14
                                && pageId != 61 && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                            drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                        break;
                    case 4:
                    case 5:
                        if (pageId != 19 && pageId != 23 && pageId != 21 && pageId != -13 && pageId != -14
                                && pageId != 61 && pageId != 24 && pageId != -17 && pageId != -18 && pageId != 25 && pageId != 63)
                            drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                                    y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                        break;
                }
            }
            else
                drawNumberCenter(item.valid, x + columnOffset + 176 - 36 - 5,
                        y + rowOffset + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
            if (i == pageSize - 1)
                break;
        }
    }

    // Draws the equipped mark on the row at markedIndex and the stack count on rows after it
    private void drawSlotMarker(int listIndex, int scrollPos, int x, int y,
                                byte validCount, int markedIndex)
    {
        // Row numbers are absolute (row + scrollPos). The row at markedIndex gets the 9-pixel
        // mark, rows after it get the count, and rows before it get neither.
        if (listIndex + scrollPos == markedIndex)
            drawImageClipped(uiImages[23], x + columnOffset + 176 - 36 - 14,
                    y + rowOffset + listIndex * GameData2.lineHeight + (GameData2.lineHeight - 9) / 2, 9, 9, 0, 0);
        else if (listIndex + scrollPos > markedIndex)
            drawNumberCenter(validCount, x + columnOffset + 176 - 36 - 5,
                    y + rowOffset + listIndex * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
    }

    /**
     * The first thresholdFlag absolute rows get the equipped mark and every later row shows its
     * stack count.
     */
    private void drawSlotMarkerAlt(int listIndex, int scrollPos, int x, int y,
                                   byte validCount, int thresholdFlag)
    {
        if (listIndex + scrollPos < thresholdFlag)
            drawImageClipped(uiImages[23], x + columnOffset + 176 - 36 - 14,
                    y + rowOffset + listIndex * GameData2.lineHeight + (GameData2.lineHeight - 9) / 2, 9, 9, 0, 0);
        else
            drawNumberCenter(validCount, x + columnOffset + 176 - 36 - 5,
                    y + rowOffset + listIndex * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
    }

    /**
     * On the description pages the text scrolls through the box. Otherwise a 25-by-13 target icon
     * is centred, with row v 13 for multi-target or all-ally skills and row 0 for the rest.
     */
    public void drawSkillSlot(int clipX, int clipY, int width, int height, Skill skill)
    {
        if (playMode == 2 && pageId == 33 || playMode == 0 && pageId == 57)
        {
            // x = left + width - (width + textWidth + 10) * phase / 100. At phase 0 the text
            // starts at the right edge of the box, and at 100 it starts textWidth + 10 left of the
            // box's left edge, fully scrolled out.
            drawTextClipped(GameData2.skillDescriptions[skill.labelIndex], 16777215, GameData2.smallFont,
                    clipX + width - (width + GameData2.skillDescriptions[skill.labelIndex].length() * GameData2.charWidth + 10)
                            * (textPhase % 101) / 100, clipY + (height - GameData2.fontHeight) / 2, clipX, clipY, width, height);
        }
        else
        {
            if (!skill.isMultiTarget && !skill.targetsAllAllies)
                drawImageClipped(uiImages[15], clipX + width / 2 - 13, clipY + height / 2 - 6, 25, 13, 0, 0);
            else
                drawImageClipped(uiImages[15], clipX + width / 2 - 13, clipY + height / 2 - 6, 25, 13, 0, 13);

        }
    }

    /**
     * On the listed description pages the item's text scrolls across the box. Elsewhere its
     * positive stats are listed, inset by 17 and 6.
     */
    public void drawItemSlot(int x, int y, int width, int height, PackedRecord item)
    {
        if (playMode == 2 && pageId == 34 || playMode == 0
                && (pageId == 58 || pageId == 59 || pageId == 60 || pageId == 61 || pageId == 62 || pageId == 63 || pageId == 64 || pageId == 65 || pageId == 66))
            drawTextClipped(GameData2.itemDescriptions[item.level], 16777215, GameData2.smallFont,
                    x + width - (width + GameData2.itemDescriptions[item.level].length() * GameData2.charWidth + 10)
                            * (textPhase % 101) / 100, y + (height - GameData2.fontHeight) / 2, x, y, width, height);
        else
            drawItemStatList(item, x + 17, y + 6);
    }

    /**
     * Draws only positive stats, in a fixed order, in two columns 70 pixels apart and rows 15
     * pixels apart. Each label comes from a 13-pixel row of uiImages[4]. An item with only mp and
     * speed puts mp at the origin (label v 13) and speed 70 pixels right (label v 78), leaving no
     * gaps.
     */
    public void drawItemStatList(PackedRecord item, int clipX, int clipY)
    {
        if (item != null)
        {
            int statIndex = 0;
            if (item.hp > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 0);
                drawNumberRight(item.hp, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.mp > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 13);
                drawNumberRight(item.mp, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.attack > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 26);
                drawNumberRight(item.attack, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.defense > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 39);
                drawNumberRight(item.defense, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.agility > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 52);
                drawNumberRight(item.agility, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.luck > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 65);
                drawNumberRight(item.luck, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.speed > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 78);
                drawNumberRight(item.speed, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            if (item.critRate > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 91);
                drawNumberRight(item.critRate, clipX + 30 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), 0, uiImages[19]);
                statIndex++;
            }
            // The last slot shows the enhancement count against its limit instead of a single
            // number.
            if (item.category > 0)
            {
                drawImageClipped(uiImages[4], clipX + 70 * (statIndex % 2), clipY + 15 * (statIndex / 2), 26, 13, 0, 104);
                drawItemStat(clipX + 37 + 70 * (statIndex % 2), clipY + 5 + 15 * (statIndex / 2), item, 0);
                statIndex++;
            }
        }
    }

    public void drawGoldBox(int x, int y)
    {
        drawImageClipped(uiImages[14], x, y, 71, 13, 0, 0);
    }

    /**
     * direction selects a 12-pixel-wide glyph: 0 uses u 0 and 1 uses u 12.
     */
    public void drawArrowButton(int clipX, int clipY, byte direction)
    {
        drawImageClipped(uiImages[3], clipX, clipY, 12, 12, direction * 12 * 1, 0);
    }

    public void drawHeroCard(BattleUnit hero)
    {
        drawHeroName(20, (23 - GameData2.fontHeight) / 2, hero);
    }

    /**
     * Direction 0 takes the glyph at u 5 and every other value the glyph at u 0.
     */
    public void drawArrowIcon(int x, int y, int direction)
    {
        if (direction == 0)
            drawImageClipped(uiImages[12], x, y, 5, 7, 5, 0);
        else
            drawImageClipped(uiImages[12], x, y, 5, 7, 0, 0);
    }

    /**
     * Draws the menu strip: seven 26-pixel icons, 33 pixels apart starting at x 7, so the last
     * ends at 231. The icon at GameScreen2.menuPage sits 7 / panelOffset pixels higher than the
     * rest and has the pointer beside it. With sizeY 58 and panelOffset 1 the frame is at posY -
     * 58, the selected icon at posY - 50 and the others at posY - 43.
     */
    public void drawSlotRow(int posY, int sizeY, int panelOffset)
    {
        draw9PatchFrame(0, posY - sizeY / panelOffset, 240, 58);
        int slotX = 7;
        for (int i = 0; i < 7; i++)
        {
            if (i == GameScreen2.menuPage)
                drawImageClipped(slotImages[0], slotX + i * (slotX + 26),
                        posY - (sizeY - 8) / panelOffset, 26, 26, i * 26 * 1, 0);
            else
                drawImageClipped(slotImages[0], slotX + i * (slotX + 26),
                        posY - (sizeY - 15) / panelOffset, 26, 26, i * 26 * 1, 0);
        }
        drawImageClipped(uiImages[11], slotX - 8 + GameScreen2.menuPage * (slotX + 26),
                posY - (sizeY - 8) / panelOffset, 16, 12, 0, 0);
    }

    /**
     * Draws the standard 176-by-208 window with three rounded areas: a header 22 tall at y + 15, a
     * list 115 tall at y + 38 and a footer 38 tall at y + 154. The panels place their details at
     * posY + 208 - 54, which is that footer.
     */
    public void drawFrame(int x, int y)
    {
        fillRectAligned(3747840, x, y, 176, 208, 0);
        fillRectAligned(15252830, x + 1, y + 1, 176 - 2, 208 - 2, 0);
        fillRectAligned(9004355, x + 4, y + 4, 176 - 8, 208 - 8, 0);
        fillRectAligned(0, x + 6, y + 6, 176 - 12, 208 - 12, 0);
        fillRectAligned(15252830, x + 7, y + 7, 176 - 14, 208 - 14, 0);
        fillRectAligned(0, x + 8, y + 8, 176 - 16, 208 - 16, 0);
        fillRectAligned(15252830, x + 9, y + 9, 176 - 18, 208 - 18, 0);
        fillRoundedBox(11691560, x + 10, y + 15, 176 - 20, 22, 8, 8);
        fillRoundedBox(11691560, x + 10, y + 38, 176 - 20, 208 - 93, 8, 8);
        fillRoundedBox(11691560, x + 10, y + 154, 176 - 20, 38, 8, 8);
        drawImageClipped(uiImages[24], x + 5, y + 5, 16, 16, 0, 0);
        drawImageClipped(uiImages[24], x + 155, y + 5, 16, 16, 16, 0);
        drawImageClipped(uiImages[24], x + 5, y + 187, 16, 16, 0, 16);
        drawImageClipped(uiImages[24], x + 155, y + 187, 16, 16, 16, 16);
        drawArrowButton(x, y + 208 - 12, (byte) 0);
        drawArrowButton(x + 176 - 12, y + 208 - 12, (byte) 1);
    }

    /**
     * On pages 32, 33 and 35 in mode 0 it shows the target hero (GameScreen2.targetIndex) with hp
     * and mp values and bars, name and rank. Otherwise it shows gold, a label, the given hero's
     * portrait and the description or target icon of the skill at scrollTop. The skill list is
     * always drawn for the given hero.
     */
    public void drawHeroPanel(BattleUnit hero, int posX, int posY)
    {
        drawFrame(posX, posY);
        if (playMode == 0 && (pageId == 32 || pageId == 35 || pageId == 33))
        {
            drawHeroPortrait(posX + 25, posY + 16, heroes[GameScreen2.targetIndex]);
            drawHeroStatValues(posX + 88 + 37, posY + 16, heroes[GameScreen2.targetIndex], 0);
            drawHeroStatBar(posX + 88 + 12, posY + 23, heroes[GameScreen2.targetIndex], 0);
            drawHeroStatValues(posX + 88 + 37, posY + 26, heroes[GameScreen2.targetIndex], 1);
            drawHeroStatBar(posX + 88 + 12, posY + 33, heroes[GameScreen2.targetIndex], 1);
            drawHeroName(posX + 18, posY + 208 - 54 + (38 - GameData2.fontHeight) / 2, heroes[GameScreen2.targetIndex]);
            drawLabelValue(heroes[GameScreen2.targetIndex].rank, posX + 88, posY + 208 - 37);
        }
        else
        {
            drawGoldBox(posX + 88 - 36, posY + 208 - 13);
            drawImageClipped(uiImages[10], posX + 176 - 50, posY + 20, 48, 13, 0, 13);
            drawHeroPortrait(posX + 25, posY + 16, hero);
            drawSkillSlot(posX + 10, posY + 208 - 56, 156, 38, hero.skills[scrollTop]);
        }
        // The hero-switch arrows are hidden in mode 2; elsewhere they bob in opposite directions.
        if (playMode != 2)
        {
            drawArrowIcon(posX + 15 + arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 0);
            drawArrowIcon(posX + 88 - arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 1);
        }
        drawSkillList(posX + 10, posY + 38, hero.skillCount, scrollTop, scrollIndex, hero.skills);
    }

    /**
     * Lists the four equipment rows of activeHero: 0 weapon, 1 armor, 2 ring and 3 boots, the
     * switch order making no difference to the layout. The row at GameScreen2.subMenuIndex is
     * highlighted and its record is described in the footer. All four records must be non-null.
     */
    public void drawEquipmentPanel(int posX, int posY)
    {
        drawFrame(posX, posY);
        drawGoldBox(posX + 88 - 36, posY + 208 - 13);
        drawHeroPortrait(posX + 25, posY + 16, heroes[GameScreen2.selectedIndex]);
        drawArrowIcon(posX + 15 + arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 0);
        drawArrowIcon(posX + 88 - arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 1);
        drawImageClipped(uiImages[10], posX + 176 - 50, posY + 20, 48, 13, 0, 0);
        for (int i = 0; i < 4; i++)
        {
            switch (i)
            {
                default:
                    break;
                case 1:
                    if (i == GameScreen2.subMenuIndex)
                    {
                        fillRoundedBox(3229701, posX + 18, posY + 42 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                        drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                                posY + 42 + i * GameData2.lineHeight, 16, 12, 0, 0);
                        drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, activeHero.armor);
                    }
                    drawImageClipped(uiImages[18], posX + 20, posY + 42 + (GameData2.lineHeight - 13) / 2 + i
                            * GameData2.lineHeight, 13, 13, i * 13 * 1, 0);
                    drawTextAligned(GameData2.itemNames[activeHero.armor.baseIndex], 16179968, GameData2.smallFont, posX + 43,
                            posY + 42 + (GameData2.lineHeight - GameData2.fontHeight) / 2 + i * GameData2.lineHeight, 0);
                    if (activeHero.armor.rank > 0)
                        drawLabelValue(activeHero.armor.rank, posX + 176 - 70,
                                posY + 42 + (GameData2.lineHeight - 7) / 2 + i * GameData2.lineHeight);
                    drawImageClipped(uiImages[23], posX + 176 - 33,
                            posY + 42 + (GameData2.lineHeight - 9) / 2 + i * GameData2.lineHeight, 9, 9, 0, 0);
                    break;
                case 3:
                    if (i == GameScreen2.subMenuIndex)
                    {
                        fillRoundedBox(3229701, posX + 18, posY + 42 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                        drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                                posY + 42 + i * GameData2.lineHeight, 16, 12, 0, 0);
                        drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, activeHero.boots);
                    }
                    drawImageClipped(uiImages[18], posX + 20, posY + 42 + (GameData2.lineHeight - 13) / 2 + i
                            * GameData2.lineHeight, 13, 13, i * 13 * 1, 0);
                    drawTextAligned(GameData2.itemNames[activeHero.boots.baseIndex], 16179968, GameData2.smallFont, posX + 43,
                            posY + 42 + (GameData2.lineHeight - GameData2.fontHeight) / 2 + i * GameData2.lineHeight, 0);
                    if (activeHero.boots.rank > 0)
                        drawLabelValue(activeHero.boots.rank, posX + 176 - 70,
                                posY + 42 + (GameData2.lineHeight - 7) / 2 + i * GameData2.lineHeight);
                    drawImageClipped(uiImages[23], posX + 176 - 33,
                            posY + 42 + (GameData2.lineHeight - 9) / 2 + i * GameData2.lineHeight, 9, 9, 0, 0);
                    break;
                case 2:
                    if (i == GameScreen2.subMenuIndex)
                    {
                        fillRoundedBox(3229701, posX + 18, posY + 42 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                        drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                                posY + 42 + i * GameData2.lineHeight, 16, 12, 0, 0);
                        drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, activeHero.ring);
                    }
                    drawImageClipped(uiImages[18], posX + 20, posY + 42 + (GameData2.lineHeight - 13) / 2 + i
                            * GameData2.lineHeight, 13, 13, i * 13 * 1, 0);
                    drawTextAligned(GameData2.itemNames[activeHero.ring.baseIndex], 16179968, GameData2.smallFont, posX + 43,
                            posY + 42 + (GameData2.lineHeight - GameData2.fontHeight) / 2 + i * GameData2.lineHeight, 0);
                    if (activeHero.ring.rank > 0)
                        drawLabelValue(activeHero.ring.rank, posX + 176 - 70,
                                posY + 42 + (GameData2.lineHeight - 7) / 2 + i * GameData2.lineHeight);
                    drawImageClipped(uiImages[23], posX + 176 - 33,
                            posY + 42 + (GameData2.lineHeight - 9) / 2 + i * GameData2.lineHeight, 9, 9, 0, 0);
                    break;
                case 0:
                    if (i == GameScreen2.subMenuIndex)
                    {
                        fillRoundedBox(3229701, posX + 18, posY + 42 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                        drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                                posY + 42 + i * GameData2.lineHeight, 16, 12, 0, 0);
                        drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, activeHero.weapon);
                    }
                    drawImageClipped(uiImages[18], posX + 20, posY + 42 + (GameData2.lineHeight - 13) / 2 + i
                            * GameData2.lineHeight, 13, 13, i * 13 * 1, 0);
                    drawTextAligned(GameData2.itemNames[activeHero.weapon.baseIndex], 16179968, GameData2.smallFont, posX + 43,
                            posY + 42 + (GameData2.lineHeight - GameData2.fontHeight) / 2 + i * GameData2.lineHeight, 0);
                    if (activeHero.weapon.rank > 0)
                        drawLabelValue(activeHero.weapon.rank, posX + 176 - 70,
                                posY + 42 + (GameData2.lineHeight - 7) / 2 + i * GameData2.lineHeight);
                    drawImageClipped(uiImages[23], posX + 176 - 33,
                            posY + 42 + (GameData2.lineHeight - 9) / 2 + i * GameData2.lineHeight, 9, 9, 0, 0);
                    break;
            }
        }
    }

    /**
     * On pages 14 to 17 in mode 0 it shows the selected hero's stats. Otherwise it shows gold, an
     * optional spirit value and the hovered item's details, then the six-icon tab strip and the
     * displayList rows.
     */
    public void drawSkillPanel(int posX, int posY)
    {
        drawFrame(posX, posY);
        if (playMode == 0 && (pageId == 14 || pageId == 17 || pageId == 15 || pageId == 16))
        {
            drawHeroPortrait(posX + 25, posY + 16, heroes[GameScreen2.selectedIndex]);
            drawArrowIcon(posX + 15 + arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 0);
            drawArrowIcon(posX + 88 - arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 1);
            drawHeroStatValues(posX + 88 + 37, posY + 16, heroes[GameScreen2.selectedIndex], 0);
            drawHeroStatBar(posX + 88 + 12, posY + 23, heroes[GameScreen2.selectedIndex], 0);
            drawHeroStatValues(posX + 88 + 37, posY + 26, heroes[GameScreen2.selectedIndex], 1);
            drawHeroStatBar(posX + 88 + 12, posY + 33, heroes[GameScreen2.selectedIndex], 1);
            drawHeroName(posX + 18, posY + 208 - 54 + (38 - GameData2.fontHeight) / 2, heroes[GameScreen2.selectedIndex]);
            drawLabelValue(heroes[GameScreen2.selectedIndex].rank, posX + 88, posY + 208 - 37);
        }
        else
        {
            drawGoldBox(posX + 88 - 36, posY + 208 - 13);
            if (playMode == 0 && (pageId == 20 || pageId == 22 || pageId == 62 || pageId == 19 || pageId == 61 || pageId == 23 || pageId == 21 || pageId == -15 || pageId == -16 || pageId == -13 || pageId == -14))
            {
                drawImageClipped(uiImages[13], posX + 20, posY + 20, 29, 13, 0, 0);
                // Pages 20, 22, 62, -15 and -16 show a quarter of spirit, so 30 shows 7. Pages 19,
                // 21, 23, 61, -13 and -14 show spirit unchanged.
                if (hoveredItem != null)
                    if (pageId == 20 || pageId == 22 || pageId == 62 || pageId == -15 || pageId == -16)
                        drawNumberRight(hoveredItem.spirit / 4, posX + 51, posY + 25, 0, uiImages[19]);
                    else if (pageId == 19 || pageId == 61 || pageId == 23 || pageId == 21 || pageId == -13 || pageId == -14)
                        drawNumberRight(hoveredItem.spirit, posX + 51, posY + 25, 0, uiImages[19]);
            }
            drawCoinIcon(posX + 176 - 73, posY + 20);
            if (hoveredItem != null)
                drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, hoveredItem);
        }
        fillRoundedBox(3229701, posX + 18, posY + 42, 140, 17, 8, 8);
        // The selected tab uses the glyph six positions later: tab 2 is drawn from u (2 + 6) * 13
        // = 104 instead of 26.
        for (int i = 0; i < 6; i++)
            drawImageClipped(uiImages[18], posX + 24 + i * 23 * 1, posY + 44, 13, 13, (i + (i == tabIndex ? 6 : 0)) * 13 * 1, 0);
        drawVectorList(posX + 10, posY + 60, displayList.size(), scrollTop, scrollIndex, displayList);
    }

    /**
     * On the requirement pages (26 to 29 and 64 in mode 0) it lists selectedItem.mode rows of
     * material records, as added by applyStatGains. Each row is coloured by whether the inventory
     * holds enough, and shows the required quantity. Other pages draw the ordinary displayList
     * rows.
     */
    public void drawInventoryPanel(int posX, int posY)
    {
        drawFrame(posX, posY);
        drawGoldBox(posX + 88 - 36, posY + 208 - 13);
        if (playMode == 0 && (pageId == 26 || pageId == 27 || pageId == 28 || pageId == 29 || pageId == 64))
        {
            drawImageClipped(uiImages[13], posX + 20, posY + 20, 29, 13, 0, 0);
            if (selectedItem != null)
                drawNumberRight(selectedItem.exp, posX + 51, posY + 25, 0, uiImages[19]);
        }
        drawCoinIcon(posX + 176 - 73, posY + 20);
        fillRoundedBox(3229701, posX + 18, posY + 42, 140, 17, 8, 8);
        for (int i = 0; i < 6; i++)
            drawImageClipped(uiImages[18], posX + 24 + i * 23 * 1, posY + 44, 13, 13, (i + (i == tabIndex ? 6 : 0)) * 13 * 1, 0);
        if (playMode == 0 && (pageId == 26 || pageId == 27 || pageId == 28 || pageId == 29 || pageId == 64))
            for (int i = 0; i < selectedItem.mode; i++)
            {
                PackedRecord entry = (PackedRecord) displayList.elementAt(scrollIndex + i);
                // Each row is matched to its pair by index. countItem against targetType, range or
                // animId picks the fill colour for enough or too few. A row matching none of the
                // three indexes gets no fill.
                if (entry.index == selectedItem.skillId && countItem(entry) >= selectedItem.targetType)
                    fillRoundedBox(33925, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                else if (entry.index == selectedItem.skillId && countItem(entry) < selectedItem.targetType)
                    fillRoundedBox(8006400, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                else if (entry.index == selectedItem.power && countItem(entry) >= selectedItem.range)
                    fillRoundedBox(33925, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                else if (entry.index == selectedItem.power && countItem(entry) < selectedItem.range)
                    fillRoundedBox(8006400, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                else if (entry.index == selectedItem.cost && countItem(entry) >= selectedItem.animId)
                    fillRoundedBox(33925, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);
                else if (entry.index == selectedItem.cost && countItem(entry) < selectedItem.animId)
                    fillRoundedBox(8006400, posX + 18, posY + 62 + i * GameData2.lineHeight, 140, GameData2.lineHeight, 8, 8);

                if (hoveredItem != null && i == scrollTop - scrollIndex)
                {
                    drawIconLabel(posX + 20, posY + 62 + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2,
                            uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10, entry.flags * 11 * 1, 0,
                            GameData2.itemNames[entry.baseIndex], GameData2.fontHeight, 2);
                    drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                            posY + 62 + i * GameData2.lineHeight, 16, 12, 0, 0);
                }
                else
                    drawIconLabel(posX + 20, posY + 62 + i * GameData2.lineHeight + (GameData2.lineHeight - 16) / 2, uiImages[6],
                            17, 16, 0, 0, uiImages[9], 11, 10, entry.flags * 11 * 1, 0,
                            GameData2.itemNames[entry.baseIndex], GameData2.fontHeight, 2);
                // The number shown is the required quantity, not the owned count. A row that
                // matches neither skillId nor power falls through to animId.
                if (entry.index == selectedItem.skillId)
                    drawNumberCenter(selectedItem.targetType, posX + 176 - 23,
                            posY + 62 + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                else if (entry.index == selectedItem.power)
                    drawNumberCenter(selectedItem.range, posX + 176 - 23,
                            posY + 62 + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
                else
                    drawNumberCenter(selectedItem.animId, posX + 176 - 23,
                            posY + 62 + i * GameData2.lineHeight + (GameData2.lineHeight - 8) / 2, 0, uiImages[16]);
            }
        else
            drawVectorList(posX + 10, posY + 60, displayList.size(), scrollTop, scrollIndex, displayList);
        if (hoveredItem != null)
            drawItemSlot(posX + 10, posY + 208 - 54, 156, 38, hoveredItem);
    }

    /**
     * Results window: portraits of heroes whose isMoving is set, placed 49 pixels apart by
     * formationIndex, the experience reward, the loot list with bobbing scroll arrows, and the
     * gold reward.
     */
    public void drawBattleResult()
    {
        drawFrame(32, 36);
        for (int i = 0; i < heroCount; i++)
        {
            if (heroes[i].isMoving)
                drawHeroPortrait(42 + 49 * heroes[i].formationIndex, 52, heroes[i]);
        }
        drawImageClipped(tabImages[0], 48, 79, 54, 13, 0, 0);
        drawNumberRight(Monster.expReward, 107, 82, 0, uiImages[16]);
        drawImageClipped(tabImages[0], 48, 94, 54, 13, 0, 13);
        // The clip is reset because drawRegion follows drawImageClipped calls that left it
        // narrowed.
        graphics.setClip(0, 0, 240, 320);
        // Transform 5 is Sprite.TRANS_ROT90, so each 5-by-7 arrow glyph is drawn turned a quarter
        // turn. The offset is added to one y and subtracted from the other, so the arrows bob
        // toward and away from each other.
        graphics.drawRegion(uiImages[12], 5, 0, 5, 7, 5, 116, 103 + arrowOffsets[canvas.frameCount / 4 % 4], 0);
        graphics.drawRegion(uiImages[12], 0, 0, 5, 7, 5, 116, 183 - arrowOffsets[canvas.frameCount / 4 % 4], 0);
        if (BattleScene.lootArray != null)
            drawItemListSlice(42, 108, BattleScene.lootArray.length, scrollTop, scrollIndex, BattleScene.lootArray);
        drawImageClipped(tabImages[0], 48, 203, 54, 13, 0, 26);
        drawNumberRight(Monster.goldReward, 107, 206, 0, uiImages[16]);
        drawImageClipped(tabImages[0], 148, 203, 54, 13, 0, 39);
    }

    /**
     * Level-up screen: portrait, the old rank (rank - 1) then an arrow and the new rank, eight
     * stat rows with arrows, and the before-and-after values. The newest skill is shown when rank
     * equals any of the five compared fields.
     */
    public void drawStatusScreen(BattleUnit hero)
    {
        drawFrame(32, 36);
        drawHeroPortrait(57, 52, hero);
        drawLabelValue(hero.rank - 1, 122, 60);
        drawArrowIcon(153 + arrowOffsets[canvas.frameCount / 4 % 4], 59, 1);
        drawNumberRight(hero.rank, 162, 59, 0, uiImages[19]);
        drawImageClipped(uiImages[4], 48, 80, 26, 104, 0, 0);
        for (int i = 0; i < 8; i++)
            drawArrowIcon(125 + arrowOffsets[canvas.frameCount / 4 % 4], 84 + i * 13 * 1, 1);
        drawStatGains(hero, 118, 83);
        if (hero.rank == hero.animFrame || hero.rank == hero.animTimer || hero.rank == hero.skillPower
                || hero.rank == hero.skillCost || hero.rank == hero.skillRange)
            drawNewSkill(hero, 48, 200);
    }

    // Shows each stat before the level-up (left, using the class's fixed gains) and after it (right)
    public void drawStatGains(BattleUnit hero, int x, int y)
    {
        // Hero 0 adds 15 hp, 8 mp, 2 attack, 2 defense and 1 each to agility and luck, so hp 115
        // shows 100 beside 115. Speed and critRate have no gain, so both columns show the same
        // value.
        if (hero.heroId == 0)
        {
            drawNumberCenter(hero.hp - 15, x, y + 0, 0, uiImages[16]);
            drawNumberCenter(hero.mp - 8, x, y + 13, 0, uiImages[16]);
            drawNumberCenter(hero.attack - 2, x, y + 26, 0, uiImages[16]);
            drawNumberCenter(hero.defense - 2, x, y + 39, 0, uiImages[16]);
            drawNumberCenter(hero.agility - 1, x, y + 52, 0, uiImages[16]);
            drawNumberCenter(hero.luck - 1, x, y + 65, 0, uiImages[16]);
            drawNumberCenter(hero.speed, x, y + 78, 0, uiImages[16]);
            drawNumberCenter(hero.critRate, x, y + 91, 0, uiImages[16]);
        }
        else if (hero.heroId == 1)
        {
            drawNumberCenter(hero.hp - 10, x, y + 0, 0, uiImages[16]);
            drawNumberCenter(hero.mp - 18, x, y + 13, 0, uiImages[16]);
            drawNumberCenter(hero.attack - 1, x, y + 26, 0, uiImages[16]);
            drawNumberCenter(hero.defense - 1, x, y + 39, 0, uiImages[16]);
            drawNumberCenter(hero.agility - 2, x, y + 52, 0, uiImages[16]);
            drawNumberCenter(hero.luck - 2, x, y + 65, 0, uiImages[16]);
            drawNumberCenter(hero.speed, x, y + 78, 0, uiImages[16]);
            drawNumberCenter(hero.critRate, x, y + 91, 0, uiImages[16]);
        }
        else
        {
            drawNumberCenter(hero.hp - 12, x, y + 0, 0, uiImages[16]);
            drawNumberCenter(hero.mp - 11, x, y + 13, 0, uiImages[16]);
            // Hero 2's gains alternate with rank: 2 on odd ranks and 1 on even. At rank 5 with
            // attack 20 the left column shows 18; at rank 6 it shows 19.
            drawNumberCenter(hero.attack - (hero.rank % 2 == 1 ? 2 : 1), x, y + 26, 0, uiImages[16]);
            drawNumberCenter(hero.defense - (hero.rank % 2 == 1 ? 2 : 1), x, y + 39, 0, uiImages[16]);
            drawNumberCenter(hero.agility - (hero.rank % 2 == 1 ? 2 : 1), x, y + 52, 0, uiImages[16]);
            drawNumberCenter(hero.luck - (hero.rank % 2 == 1 ? 2 : 1), x, y + 65, 0, uiImages[16]);
            drawNumberCenter(hero.speed, x, y + 78, 0, uiImages[16]);
            drawNumberCenter(hero.critRate, x, y + 91, 0, uiImages[16]);
        }
        // The new values are left-aligned from x + 20, while the old ones end at x, leaving room
        // for the arrows drawn between them.
        drawNumberRight(hero.hp, x + 20, y + 0, 0, uiImages[16]);
        drawNumberRight(hero.mp, x + 20, y + 13, 0, uiImages[16]);
        drawNumberRight(hero.attack, x + 20, y + 26, 0, uiImages[16]);
        drawNumberRight(hero.defense, x + 20, y + 39, 0, uiImages[16]);
        drawNumberRight(hero.agility, x + 20, y + 52, 0, uiImages[16]);
        drawNumberRight(hero.luck, x + 20, y + 65, 0, uiImages[16]);
        drawNumberRight(hero.speed, x + 20, y + 78, 0, uiImages[16]);
        drawNumberRight(hero.critRate, x + 20, y + 91, 0, uiImages[16]);
    }

    /**
     * Shows the last learned skill, skills[skillCount - 1], so skillCount must be at least 1 here.
     */
    public void drawNewSkill(BattleUnit hero, int x, int y)
    {
        drawIconLabel(x, y, uiImages[6], 17, 16, 17, 0, uiImages[8], 11, 10,
                hero.skills[hero.skillCount - 1].iconIndex * 11 * 1, 0,
                GameData2.skillNames[hero.skills[hero.skillCount - 1].nameIndex], GameData2.fontHeight, 5);
    }

    /**
     * Card x is panelSpacing * (slot + 1) + 58 * slot. The unit whose turn it is,
     * BattleScene.currentUnit, gets a white rectangle 2 pixels larger on every side behind its
     * card.
     */
    public void drawPartyMemberStatus(BattleUnit hero, byte slot)
    {
        if (hero == BattleScene.currentUnit)
            fillRectAligned(16777215, panelSpacing * (slot + 1) + 58 * slot - 2, 270, 62, 24, 0);
        drawHeroPortrait(panelSpacing * (slot + 1) + 58 * slot, 272, hero);
        drawLabelValue(hero.rank, panelSpacing * (slot + 1) + 58 * slot + 30, 272);
        drawHeroStatBar(panelSpacing * (slot + 1) + 58 * slot, 298, hero, 0);
        drawHeroStatBar(panelSpacing * (slot + 1) + 58 * slot, 308, hero, 1);
        drawHeroStatValues(panelSpacing * (slot + 1) + 58 * slot + 26, 291, hero, 0);
        drawHeroStatValues(panelSpacing * (slot + 1) + 58 * slot + 26, 301, hero, 1);
    }

    /**
     * Full stat sheet of the hero at GameScreen2.selectedIndex: hp and mp with bars, the six other
     * stats and the experience bar at the bottom.
     */
    public void drawStatsPage(int posX, int posY)
    {
        drawFrame(posX, posY);
        drawHeroName(posX + 95, posY + 15 + (22 - GameData2.fontHeight) / 2, heroes[GameScreen2.selectedIndex]);
        drawHeroPortrait(posX + 25, posY + 16, heroes[GameScreen2.selectedIndex]);
        drawLabelValue(heroes[GameScreen2.selectedIndex].rank, posX + 55, posY + 17);
        drawArrowIcon(posX + 15 + arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 0);
        drawArrowIcon(posX + 88 - arrowOffsets[canvas.frameCount / 4 % 4], posY + 23, 1);
        drawImageClipped(uiImages[4], posX + 20, posY + 44, 26, 104, 0, 0);
        drawHeroStatValues(posX + 88 - 16, posY + 47, heroes[GameScreen2.selectedIndex], 0);
        drawHeroStatBar(posX + 88 - 41, posY + 54, heroes[GameScreen2.selectedIndex], 0);
        drawHeroStatValues(posX + 88 - 16, posY + 58, heroes[GameScreen2.selectedIndex], 1);
        drawHeroStatBar(posX + 88 - 41, posY + 65, heroes[GameScreen2.selectedIndex], 1);
        drawNumberRight(heroes[GameScreen2.selectedIndex].attack, posX + 88 - 28, posY + 73, 0, uiImages[16]);
        drawNumberRight(heroes[GameScreen2.selectedIndex].defense, posX + 88 - 28, posY + 86, 0, uiImages[16]);
        drawNumberRight(heroes[GameScreen2.selectedIndex].agility, posX + 88 - 28, posY + 99, 0, uiImages[16]);
        drawNumberRight(heroes[GameScreen2.selectedIndex].luck, posX + 88 - 28, posY + 112, 0, uiImages[16]);
        drawNumberRight(heroes[GameScreen2.selectedIndex].speed, posX + 88 - 28, posY + 125, 0, uiImages[16]);
        drawNumberRight(heroes[GameScreen2.selectedIndex].critRate, posX + 88 - 28, posY + 138, 0, uiImages[16]);
        drawImageClipped(uiImages[10], posX + 28, posY + 208 - 42, 48, 13, 0, 39);
        drawHeroStatValues(posX + 176 - 68, posY + 208 - 42, heroes[GameScreen2.selectedIndex], 2);
        drawHeroStatBar(posX + 176 - 92, posY + 208 - 35, heroes[GameScreen2.selectedIndex], 2);
    }

    /**
     * Five entries 17 pixels apart. The entry at GameScreen2.menuPage is highlighted and uses the
     * glyph five rows further down, (i + 5) * 13.
     */
    public void drawSkillsPage(int posX, int posY)
    {
        drawFrame(posX, posY);
        drawImageClipped(uiImages[10], posX + 88 - 24, posY + 20, 48, 13, 0, 26);
        for (int i = 0; i < 5; i++)
            if (GameScreen2.menuPage == i)
            {
                fillRoundedBox(3229701, posX + 18, posY + 60 + i * 17 * 1, 140, 17, 8, 8);
                drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                        posY + 60 + i * 17 * 1, 16, 12, 0, 0);
                drawImageClipped(slotImages[1], posX + 88 - 13, posY + 62 + i * 17 * 1, 26, 13, 0, (i + 5) * 13 * 1);
            }
            else
                drawImageClipped(slotImages[1], posX + 88 - 13, posY + 62 + i * 17 * 1, 26, 13, 0, i * 13 * 1);
    }

    /**
     * Two entries. The selected one uses the glyph two rows down, (i + 2) * 13, on slotImages[2].
     */
    public void drawTalentPage(int posX, int posY)
    {
        drawFrame(posX, posY);
        drawImageClipped(slotImages[1], posX + 88 - 13, posY + 20, 26, 13, 0, 78);
        for (int i = 0; i < 2; i++)
            if (GameScreen2.menuPage == i)
            {
                fillRoundedBox(3229701, posX + 18, posY + 74 + i * 17 * 1, 140, 17, 8, 8);
                drawImageClipped(uiImages[11], posX + 3 - canvas.frameCount / 3 % 2,
                        posY + 74 + i * 17 * 1, 16, 12, 0, 0);
                drawImageClipped(slotImages[2], posX + 88 - 17, posY + 76 + i * 17 * 1, 35, 13, 0, (i + 2) * 13 * 1);
            }
            else
                drawImageClipped(slotImages[2], posX + 88 - 17, posY + 76 + i * 17 * 1, 35, 13, 0, i * 13 * 1);
    }

    /**
     * Draws three saved-game slots, each with a portrait, a rank from TitleScreen.recordSlotValid
     * and a time made from TitleScreen.recordScores. The title glyph at v 65 is used on pages 6,
     * 55, -34 and -35 in mode 0 and page 3 in mode 1, and the one at v 52 elsewhere. The hint, if
     * any, scrolls in the footer.
     */
    public void drawPartyPage(int posX, int posY)
    {
        drawFrame(posX, posY);
        if ((playMode == 0 && (pageId == 6 || pageId == 55 || pageId == -34 || pageId == -35))
                || (playMode == 1 && pageId == 3))
            drawImageClipped(slotImages[1], posX + 88 - 13, posY + 20, 26, 13, 0, 65);
        else
            drawImageClipped(slotImages[1], posX + 88 - 13, posY + 20, 26, 13, 0, 52);
        for (int i = 0; i < 3; i++)
        {
            graphics.setClip(0, 0, 240, 320);
            fillRectAligned(0, posX + 16, posY + 46 + 33 * i, 144, 30, 0);
            fillRectAligned(14133348, posX + 17, posY + 47 + 33 * i, 142, 28, 0);
            fillRectAligned(15252830, posX + 18, posY + 48 + 33 * i, 140, 26, 0);
            // The slot at canvas.fieldScreen.cursor gets a darker fill over the base one, drawn
            // before its contents so they stay visible.
            if (i == canvas.fieldScreen.cursor)
                fillRectAligned(2824458, posX + 18, posY + 48 + 33 * i, 140, 26, 0);
            drawImageClipped(uiImages[1], posX + 20, posY + 51 + i * 33 * 1, 58, 20, 0, 0);
            drawImageClipped(uiImages[20], posX + 20, posY + 56 + i * 33 * 1, 11, 13, 11 * i, 0);
            drawLabelValue(TitleScreen.recordSlotValid[i], posX + 88 - 6, posY + 52 + i * 33 * 1);
            drawImageClipped(uiImages[21], posX + 88 - 8, posY + 60 + i * 33 * 1, 9, 11, 0, 0);
            drawImageClipped(uiImages[22], posX + 88 + 19, posY + 64 + i * 33 * 1, 3, 5, 0, 0);
            drawImageClipped(uiImages[22], posX + 88 + 39, posY + 64 + i * 33 * 1, 3, 5, 0, 0);
            // 1500 is 25 * 60 and 90000 is 1500 * 60, so the three fields are successive base-60
            // units of recordScores / 25. A score of 100000 gives 4000 % 60 = 40 on the right, 66
            // % 60 = 6 in the middle and 1 on the left.
            drawNumberLeft((int) (TitleScreen.recordScores[i] / 25L % 60L), posX + 88 + 58,
                    posY + 63 + i * 33 * 1, 1, uiImages[19]);
            drawNumberLeft((int) (TitleScreen.recordScores[i] / 1500L % 60L), posX + 88 + 38,
                    posY + 63 + i * 33 * 1, 1, uiImages[19]);
            drawNumberLeft((int) (TitleScreen.recordScores[i] / 90000L), posX + 88 + 18,
                    posY + 63 + i * 33 * 1, 1, uiImages[19]);
        }
        drawImageClipped(uiImages[11], posX + 9 - canvas.frameCount / 3 % 2,
                posY + 48 + 33 * canvas.fieldScreen.cursor, 16, 12, 0, 0);
        if (hoverText != null)
            drawTextClipped(hoverText, 16777215, GameData2.smallFont, posX + 10 + 156 -
                    (156 + hoverText.length() * GameData2.charWidth + 10) * (textPhase % 101) / 100,
                    posY + 208 - 54 + (38 - GameData2.fontHeight) / 2, posX + 10, posY + 208 - 54, 156, 38);
    }

    /**
     * Fills the whole 240x320 screen with colour 0.
     */
    public void clearScreen()
    {
        fillRectAligned(0, 0, 0, 240, 320, 0);
    }

    /**
     * Same full-screen fill as clearScreen.
     */
    public void drawFullScreenFade()
    {
        fillRectAligned(0, 0, 0, 240, 320, 0);
    }

    // Right-aligned digits ending at x; values below 10 get a leading zero
    public void drawNumberLeft(int value, int x, int y, int syy, Image numberImg)
    {
        // Each glyph is a tenth of the strip's width, with digits 1 to 9 at positions 0 to 8 and
        // zero at position 9. Value 7 draws a zero at x - 2w and the 7 at x - w - spacing. Value
        // 42 has no padding and draws 2 then 4 leftward from x.
        int w = numberImg.getWidth() / 10;
        int h = numberImg.getHeight();
        int xx = x;
        int yy = y;
        int sxx = syy;
        if (value / 10 == 0)
            drawImageClipped(numberImg, xx - w - w, yy, w, h, 9 * w, 0);
        // Zero draws a second zero at x - w, so it reads as two zeros, matching the padding given
        // to the other single digits.
        if (value == 0)
            drawImageClipped(numberImg, xx - w, yy, w, h, 9 * w, 0);
        else
        {
            for (int i = 0; value > 0; ++i)
            {
                int num = value % 10;
                value /= 10;
                xx -= w + sxx;
                if (num != 0)
                    drawImageClipped(numberImg, xx, yy, w, h, (num - 1) * w, 0);
                else
                    drawImageClipped(numberImg, xx, yy, w, h, 9 * w, 0);
            }
        }
    }

    /**
     * Digits are laid out leftward from x, ones digit first, so the number ends at x. With w 6,
     * 305 draws 5 at x - 6, 0 at x - 12 and 3 at x - 18. A negative value draws nothing, since it
     * is neither zero nor enters the loop.
     */
    public void drawNumberCenter(int value, int x, int y, int syy, Image numberImg)
    {
        int w = numberImg.getWidth() / 10;
        int h = numberImg.getHeight();
        int xx = x;
        int yy = y;
        int sxx = syy;
        if (value == 0)
            drawImageClipped(numberImg, xx - w, yy, w, h, 9 * w, 0);
        else
            for (int i = 0; value > 0; ++i)
            {
                int num = value % 10;
                value /= 10;
                xx -= w + sxx;
                if (num != 0)
                    drawImageClipped(numberImg, xx, yy, w, h, (num - 1) * w, 0);
                else
                    drawImageClipped(numberImg, xx, yy, w, h, 9 * w, 0);
            }
    }

    /**
     * Lays the digits out from x to the right. It first moves to x + (digits + spacing) * w and
     * then draws leftward, so with spacing 0 the number spans x to x + digits * w. For 42 with w 6
     * the 2 lands at x + 6 and the 4 at x.
     */
    public void drawNumberRight(int value, int x, int y, int syy, Image numberImg)
    {
        int w = numberImg.getWidth() / 10;
        int h = numberImg.getHeight();
        int xx = x;
        int yy = y;
        int sxx = syy;
        int digits = countDigits(value);
        if (value == 0)
            drawImageClipped(numberImg, xx, yy, w, h, 9 * w, 0);
        else
        {
            xx += (digits + sxx) * w;
            for (int i = 0; value > 0; ++i)
            {
                int num = value % 10;
                value /= 10;
                xx -= w + sxx;
                if (num != 0)
                    drawImageClipped(numberImg, xx, yy, w, h, (num - 1) * w, 0);
                else
                    drawImageClipped(numberImg, xx, yy, w, h, 9 * w, 0);
            }
        }
    }

    /**
     * Counts decimal digits and returns 1 for zero or any negative value.
     */
    private int countDigits(int value)
    {
        int count = 0;
        for (; value > 0; ++count)
            value /= 10;
        if (count == 0)
            ++count;
        return count;
    }

    /**
     * Draws the 10-by-6 label glyph, then the value from x + 13, one pixel higher to line up with
     * the glyph.
     */
    public void drawLabelValue(int value, int x, int y)
    {
        drawImageClipped(uiImages[7], x, y, 10, 6, 0, 0);
        drawNumberRight(value, x + 13, y - 1, 0, uiImages[19]);
    }

    /**
     * Panels enter from above: y = 36 - 244 * (10 - slideProgress) / 10, so progress 0 gives -208,
     * fully above the 208-tall frame, and 10 gives 36. Each negative pageId chooses which panel
     * moves. An unlisted id draws nothing.
     */
    public void drawSlideIn()
    {
        switch (pageId)
        {
            default:
                break;
            case -36:
            case -32:
            case -28:
            case -23:
                drawSkillsPage(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -34:
            case -30:
                drawPartyPage(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -26:
                drawTalentPage(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -21:
            case -17:
                drawInventoryPanel(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -19:
                drawHeroPanel(heroes[GameScreen2.selectedIndex], 32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -15:
            case -13:
            case -11:
            case -8:
                drawSkillPanel(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -10:
            case -5:
                drawEquipmentPanel(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
            case -3:
                drawStatsPage(32, 36 - 244 * (10 - slideProgress) / 10);
                break;
        }
    }

    /**
     * Mirror of drawSlideIn: y = -208 + 244 * (10 - slideProgress) / 10, so progress 10 leaves the
     * panel above the screen at -208 and progress 0 places it at 36. Each panel has its own exit
     * page ids.
     */
    public void drawSlideOut()
    {
        switch (pageId)
        {
            default:
                break;
            case -35:
            case -31:
                drawPartyPage(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -33:
            case -29:
            case -25:
            case -24:
                drawSkillsPage(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -27:
                drawTalentPage(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -22:
            case -18:
                drawInventoryPanel(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -20:
                drawHeroPanel(heroes[GameScreen2.selectedIndex], 32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -16:
            case -14:
            case -12:
            case -9:
                drawSkillPanel(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -7:
            case -6:
                drawEquipmentPanel(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
            case -4:
                drawStatsPage(32, -208 + 244 * (10 - slideProgress) / 10);
                break;
        }
    }

    /**
     * Stops every player in state 400, Player.STARTED, and leaves the players open. Any exception
     * ends the loop silently, so players after the one that failed are not stopped.
     */
    public void stopAllSounds()
    {
        try
        {
            int i = 0;
            while (i < maxSounds)
            {
                if (soundPlayers[i] != null && soundPlayers[i].getState() == 400)
                {
                    soundPlayers[i].stop();
                }
                i++;
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Plays sound soundId with the given loop count. The previously current player is closed and
     * released first, so playing the same id again reloads it. Failures are swallowed, and one
     * raised before currentSoundId is set leaves it at -1.
     */
    public void playSound(int soundId, int loopCount)
    {
        if (!musicEnabled)
            return;
        stopAllSounds();
        // Only the current player is closed; stopAllSounds has already stopped the others without
        // closing them.
        if (currentSoundId >= 0)
        {
            if (soundPlayers[currentSoundId] != null)
                soundPlayers[currentSoundId].close();
            soundPlayers[currentSoundId] = null;
            currentSoundId = -1;
            GameScreen.loopCount = loopCount;
        }
        try
        {
            // Players are created on first use from "/sound/<id>.mid" as MIDI.
            if (soundPlayers[soundId] == null)
                loadSound(soundId);
            // realize and prefetch acquire resources before start to shorten the start delay. If
            // createPlayer returned null, the call here throws and the catch below ends playback
            // quietly.
            soundPlayers[soundId].realize();
            soundPlayers[soundId].prefetch();
            currentSoundId = soundId;
            if (soundPlayers[soundId] != null)
            {
                // setLoopCount must be called before start; in MMAPI a loop count of -1 loops
                // forever.
                soundPlayers[soundId].setLoopCount(loopCount);
                soundPlayers[soundId].start();
            }
        } catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Fills soundPlayers[soundId], possibly with null when creation fails.
     */
    private void loadSound(int soundId)
    {
        soundPlayers[soundId] = createPlayer("/sound/" + soundId + ".mid", "audio/midi");
    }

    /**
     * Builds an MMAPI player from a classpath resource. IOException and MediaException are printed
     * and null is returned, so callers must allow for a missing player.
     */
    private Player createPlayer(String filePath, String mimeType)
    {
        InputStream inputStream = getClass().getResourceAsStream(filePath);
        Object player = null;
        try
        {
            player = Manager.createPlayer(inputStream, mimeType);
            return (Player) player;
        } catch (IOException ex)
        {
            ex.printStackTrace();
        } catch (MediaException me)
        {
            me.printStackTrace();
        }
        return (Player) player;
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, so loadImages leaves that
     * entry empty.
     */
    public Image loadImage(String path)
    {
        Image img = null;
        try
        {
            img = Image.createImage(path);
        } catch (IOException ex)
        {
            img = null;
        }
        return img;
    }

    /**
     * Maps an id to category 1, 2, 3 or 4. Ids with no case, such as 36 or any negative, leave
     * musicCategory unchanged.
     */
    public void setMusicCategory(int categoryId)
    {
        switch (categoryId)
        {
            case 0:
                musicCategory = 1;
                break;
            case 1:
            case 2:
            case 3:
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
                musicCategory = 2;
                break;
            case 7:
            case 8:
            case 9:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 34:
            case 35:
                musicCategory = 3;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                musicCategory = 4;
        }
    }

    // Slot 0: low byte, slot 1: bit 9, any other slot: bit 8
    public static short getBitField(int slotId, short flags)
    {
        // For flags 0x2A5: slot 0 returns 0xA5, which is 165; slot 1 returns 1 because bit 9 is
        // set; any other slot returns 0 because bit 8 is clear. Slot 0 ranges from 0 to 255 and
        // the others are 0 or 1.
        switch (slotId)
        {
            default:
                return (short) (((flags & 0x100) >> 8));
            case 0:
                return (short) (flags & 0xFF);
            case 1:
                return (short) (((flags & 0x200) >> 9));
        }
    }
}
