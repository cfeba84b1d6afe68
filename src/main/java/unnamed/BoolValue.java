/*
 * Wraps a boolean where only "true", in any letter case, parses as true, and isBooleanString
 * accepts just "true" or "false" ignoring case.
 */
package unnamed;

public class BoolValue extends Variable {
    private boolean value = false;

    public BoolValue(String str) {
        if (str.toLowerCase().equals("true"))
            value = true;
        else
            value = false;
    }

    public BoolValue(boolean bool) { value = bool; }

    public boolean getBoolean() { return value; }

    public String asString() { return (new Boolean(value)).toString(); }

    public static boolean isBooleanString(String str) {
        if (str.toLowerCase().equals("true") || str.toLowerCase().equals("false"))
            return true;
        return false;
    }
}
