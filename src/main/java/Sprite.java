import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation over one sheet image. The .sprite file holds, per action, its frames:
 * byte actionCount; per action: byte frameCount; per frame: short x, y, w, h (region of the sheet), short dx, dy (drawn at origin + dx, dy).
 */
public class Sprite {
    Image sheet;
    /** [action][0] first frame, [action][1] frames of that action */
    short[][] frameTable;
    short[][] frames;
    int action;
    int frame;
    boolean mirrored;

    public Sprite(String spritePath, Image sheet) {
        this.sheet = sheet;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spritePath));
        try {
            int actionCount = in.readByte();
            frameTable = new short[actionCount][2];
            // Frames gather in a buffer of 256 that doubles when full. They are then trimmed into
            // frames.
            short[][] read = new short[256][];
            int total = 0;
            for (int a = 0; a < actionCount; a++) {
                int count = in.readByte();
                // Each action's start is the running total, so all actions index one flat frames
                // array.
                frameTable[a][0] = (short) total;
                frameTable[a][1] = (short) count;
                for (int f = 0; f < count; f++) {
                    short[] region = new short[6];
                    for (int i = 0; i < 6; i++) {
                        region[i] = in.readShort();
                    }
                    if (total == read.length) {
                        short[][] grown = new short[total * 2][];
                        System.arraycopy(read, 0, grown, 0, total);
                        read = grown;
                    }
                    read[total++] = region;
                }
            }
            frames = new short[total][];
            System.arraycopy(read, 0, frames, 0, total);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** selects the action; its frame starts again from 0 when the action changes */
    public void setAction(int newAction) {
        // Setting the current action again keeps its frame.
        if (newAction != action) {
            action = newAction;
            frame = 0;
        }
    }

    /** frame within the current action */
    public void setFrame(int newFrame) {
        frame = newFrame;
    }

    public int getFrame() {
        return frame;
    }

    public int frameCount() {
        return frameTable[action][1];
    }

    public void toggle() {
        mirrored = !mirrored;
    }

    public void paint(Graphics g) {
        // An action with no frames draws nothing, which also avoids a modulo by zero below.
        if (frameTable[action][1] == 0) {
            return;
        }
        // frame wraps by the action's frame count, so callers may count past it.
        short[] f = frames[frameTable[action][0] + frame % frameTable[action][1]];
        if (mirrored) {
            // Transform 2 mirrors the region horizontally, so the x offset is reflected about the
            // origin: dx 4 and width 20 draw from -24 to -4.
            g.drawRegion(sheet, f[0], f[1], f[2], f[3], 2, -f[4] - f[2], f[5], 0);
        } else {
            g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, f[4], f[5], 0);
        }
    }
}
