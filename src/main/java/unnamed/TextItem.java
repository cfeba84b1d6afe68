/*
 * Wraps one string as a script value; getText and asString both return it unchanged.
 */
package unnamed;

/**
 * A script string value.
 */
public class TextItem extends Variable {
    private String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String asString() {
        return text;
    }
}
