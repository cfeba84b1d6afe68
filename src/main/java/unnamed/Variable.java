package unnamed;

/**
 * A script value: IntVariable, BoolValue, TextItem or Banner.
 */
public abstract class Variable {

    public abstract String asString();

    /**
     * The int a value stands for. Only IntVariable holds one; the other kinds give 0.
     */
    public int getValue() {
        return 0;
    }
}
