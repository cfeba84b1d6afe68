package unnamed;

/**
 * A script bound to a map tile; it runs when the hero steps on the tile.
 */
public class MapScript {
    int tileX;
    int tileY;
    String script;

    public MapScript(int tileX, int tileY, String script) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.script = script;
    }
}
