package unnamed;

/**
 * A script int value; the global script variables that are saved are of this kind.
 */
public class IntVariable extends Variable {
    private int value;

    public IntVariable(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String asString() {
        return Integer.toString(value);
    }
}
