import javax.microedition.lcdui.Image;

/** The tilesets of the current map, filled from the map header. */
public class MapImageCache {
    /**
     * Starts empty. Stage.load replaces it per map, leaving null the header's imageIndex entry and
     * any image numbered 90 or more.
     */
    static Image[] images = new Image[0];
}
