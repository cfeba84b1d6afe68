package unnamed;

import java.util.Vector;

/**
 * What the script interpreter (Registry) calls on the canvas.
 */
public interface GameCallback {

    /**
     * Runs the canvas function numbered code; args holds its arguments in order (the function takes
     * them off with Registry.readInt etc.). Returns the function's value, or null.
     */
    Variable invokeFunction(Vector args, int code);

    /**
     * The run flag: 1 a script executes, 2 a script waits for the canvas, 0 or 3 no script.
     */
    void setRunFlag(byte flag);

    byte getRunFlag();
}
