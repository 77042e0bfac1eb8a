/*
 * Holds static game constants that other classes share: fixed text line arrays, font metrics
 * worked out once when the class loads, direction step tables, and lookup tables of ids.
 * LoadingScreen reads spriteIndexB, spriteIndexC and slotCount when it loads sprites for map
 * actors. It also places its progress text with smallFont and fontHeight. The name, description
 * and skill string arrays have no initializer, so they stay null until something assigns them.
 */
import javax.microedition.lcdui.Font;

public class GameData2
{
    /**
     * Each text array is an ordered list of lines written as Unicode escapes; a line's position is
     * its index, so inserting one shifts every later index.
     */
    static final String[] dialogLines = {"\u4e09\u56fd\u9b4f\u8700\u4e4b\u95f4\u7684\u5c0f\u6751",
            "\u53d1\u73b0\u6570\u767e\u5e74\u524d\u795e\u5320\u9057\u4e66",
            "\u4f20\u95fb\u6709\u9006\u5929\u6539\u547d\u4e4b\u5947\u6548",
            "\u66f9\u64cd\u968f\u5373\u6d3e\u4eba\u593a\u53d6",
            "\u8bf7\u6536\u96c6\u5404\u79cd\u5408\u6210\u6750\u6599",
            "\u953b\u9020\u51fa\u6781\u54c1\u795e\u5175\u5229\u5668!", "\u64cd\u4f5c\u8bf4\u660e:",
            "\u5de6\u8f6f/*\u952e/\u6570\u5b575:\u786e\u5b9a", "\u65b9\u5411\u952e/2/8/4/6\uff1a\u65b9\u5411",
            "\u53f3\u8f6f/#\u952e\uff1a\u8fd4\u56de/\u529f\u80fd\u8868"};
    static final String[] confirmLines = {"\u5929\u5143\u4e92\u52a8\u516c\u53f8\u8d1f\u8d23\u5904",
            "\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173",
            "\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234",
            "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@support.example"};
    static final String[] creditLines = {"\u300a\u4e09\u56fd\u660a\u5929\u5f552 \u95ee\u9053\u5929\u4e66\u300b", "\u5b8c",
            "\u661f\u6cb3\u6e38\u620f\u5de5\u4f5c\u5ba4", "2010\u8363\u8a89\u53d1\u884c"};
    /**
     * The first and last entries hold the same string.
     */
    static final String[] questHints = {"\u65e0", "\u53bb\u540e\u5c71\u91c7\u96c6\u836f\u6750",
            "\u901f\u901f\u56de\u94f8\u5251\u6751", "\u5230\u6751\u957f\u5bb6\u627e\u6751\u957f",
            "\u67e5\u5bfb\u77f3\u7891\u7684\u79d8\u5bc6", "\u5230\u76ca\u5dde\u57ce\u90ca\u89c1\u4e1e\u76f8",
            "\u5230\u897f\u8fb9\u5c0f\u6751\u89c1\u8bf8\u845b\u4eae",
            "\u5230\u4e5d\u5db7\u5c71\u5bfb\u627e\u7ebf\u7d22", "\u7ee7\u7eed\u5bfb\u627e\u7ebf\u7d22",
            "\u5728\u5730\u5bab\u67e5\u5bfb", "\u5230\u82ad\u8549\u6797\u5bfb\u627e\u7ebf\u7d22",
            "\u53bb\u5251\u585a\u53d6\u9f99\u6e0a\u5251", "\u8fdb\u5165\u82ad\u8549\u6797\u5c71\u6d1e",
            "\u5bfb\u627e\u300a\u9c81\u516c\u79d8\u5f55\u300b",
            "\u5c07\u9c81\u516c\u79d8\u5f55\u4ea4\u7ed9\u4e1e\u76f8",
            "\u5230\u82cd\u68a7\u4e4b\u4e18\u53d6\u4e0d\u6c89\u6728",
            "\u5c07\u4e0d\u6c89\u6728\u4ea4\u7ed9\u8bf8\u845b\u4eae", "\u4e91\u68a6\u5c71\u53d6\u5f97\u5929\u4e66",
            "\u56de\u76ca\u5dde\u4ea4\u7ed9\u8bf8\u845b\u4eae", "\u65e0"};
    static final String[] characterNames = {"\u6b27\u51b6\u98ce", "\u5085\u541b\u8679", "\u516c\u5b59\u7d20", "\u8bf8\u845b\u4eae",
            "\u8d3e\u7fbd"};
    static final String[] promptLines = {"\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed"};

    /**
     * Not final. LoadingScreen treats the last two map actors as companion slots through
     * actors.length - (slotCount - 1) and actors.length - (slotCount - 2); with 3 those are
     * indexes length-2 and length-1.
     */
    static int slotCount = 3;

    /**
     * Style 0 is Font.STYLE_PLAIN. Both fonts are fetched once, when the class initializes.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_LARGE);
    static final byte fontHeight = (byte) smallFont.getHeight();
    /**
     * Measured on a single wide CJK glyph, so it gives the per-character width used for text
     * wrapping.
     */
    static final byte charWidth = (byte) smallFont.charWidth('正');
    /**
     * Adds 2 pixels of spacing under each line of small-font text.
     */
    static final byte lineHeight = (byte) (fontHeight + 2);
    /**
     * Paired by index, the two tables give unit steps (0,-1), (1,0), (0,1), (-1,0): up, right,
     * down and left, turning clockwise, with y growing downward.
     */
    static final byte[] dirDx = {0, 1, 0, -1};
    static final byte[] dirDy = {-1, 0, 1, 0};
    /**
     * These three tables hold the same six even values, 6 to 16.
     */
    static final byte[] levelSizes = {6, 8, 10, 12, 14, 16};
    static final byte[] panelSizes = {6, 8, 10, 12, 14, 16};
    static final byte[] frameSizes = {6, 8, 10, 12, 14, 16};
    
    
    /**
     * Integer division rounds down. For example, a charWidth of 12 gives 17 columns.
     */
    static final int wrapColumns=210/charWidth;
    /**
     * Centres the wrapped block inside 240 pixels. With 17 columns of 12 pixels, (240 - 204) / 2 =
     * 18.
     */
    static final int textX=(240-wrapColumns*charWidth)/2;
    /**
     * Leaves room for two small-font lines above y 306. A fontHeight of 14 gives 278.
     */
    static final int footerY=306-fontHeight*2;
    /**
     * A shared zero-length array. Callers can return it in place of allocating a new empty one.
     */
    public static final byte[] emptyBytes=new byte[0];

    public static final byte[] spriteIndexA = {11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7, 12, 13, 9, 17, 18, 15, 14,
            19, 20, 15, 19, 12, 12, 13, 13, 13, 0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14,
            30, 12, 12, 12, 12, 12, 12, 19};
    /**
     * LoadingScreen indexes these tables by an actor's spriteId: C names the .sprite file and B
     * names the .png file. They differ in only one entry, where B holds 5 and C holds 30.
     */
    public static final byte[] spriteIndexB = {11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7, 12, 13, 9, 17, 18, 15, 14,
            19, 20, 15, 19, 12, 12, 13, 13, 13, 0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14,
            5, 12, 12, 12, 12, 12, 12, 19};
    public static final byte[] spriteIndexC = {11, 10, 1, 25, 16, 6, 8, 21, 2, 3, 4, 24, 5, 22, 23, 7, 12, 13, 9, 17, 18, 15, 14,
            19, 20, 15, 19, 12, 12, 13, 13, 13, 0, 0, 27, 26, 28, 29, 15, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16, 26, 17, 18, 15, 14,
            30, 12, 12, 12, 12, 12, 12, 19};
    
    /**
     * There are four rows of ids. Rows 0 to 2 are identical, and row 3 holds only four ids.
     */
    public static short[][] shopStock = {
            new short[]{0,1,2,3,4,5,17,18,19,20,21,22,34,35,36,37,38,39,51,52,53,54,55,56,64,65,66,67,73,74,75,82,83,84,105,106,108,109,111},
            new short[]{0,1,2,3,4,5,17,18,19,20,21,22,34,35,36,37,38,39,51,52,53,54,55,56,64,65,66,67,73,74,75,82,83,84,105,106,108,109,111},
            new short[]{0,1,2,3,4,5,17,18,19,20,21,22,34,35,36,37,38,39,51,52,53,54,55,56,64,65,66,67,73,74,75,82,83,84,105,106,108,109,111},
            new short[]{119,120,121,122},
        };
        /**
         * Each row holds more ids than the one before it, and row 3 is empty, so a loop over it
         * does nothing.
         */
        public static short[][] forgeStock = {
            new short[]{6,7,8,9,13,23,24,25,26,27,40,41,42,43,44,57,58,59,68,69,76,77,78,79,85,86,89,90,91,92,93,94,108,109,111},
            new short[]{6,7,8,9,10,11,12,13,14,23,24,25,26,27,28,29,30,31,40,41,42,43,44,45,46,47,48,57,58,59,60,61,68,69,70,76,77,85,86,87,89,90,91,92,93,94,95,96,97,98,99,100,108,109,111,112,117},
            new short[]{6,7,8,9,10,11,12,13,14,15,23,24,25,26,27,28,29,30,31,32,40,41,42,43,44,45,46,47,48,49,57,58,59,60,61,62,68,69,70,71,76,77,78,79,80,85,86,87,89,90,91,92,93,94,95,96,97,98,99,100,101,102,103,108,109,111,112,117,118},
            new short[]{},
        };

            public static String[] itemNames;
            public static String[] itemDescriptions,skillNames,skillDescriptions,heroNames,monsterNames;
}
