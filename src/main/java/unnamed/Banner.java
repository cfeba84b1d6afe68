/*
 * Holds script values in insertion order, read back by index, and renders them as bracketed text
 * with single spaces between elements.
 */
package unnamed;

import java.util.Vector;

/**
 * A script list value; its elements are Variables (IntVariable, TextItem, ...).
 */
public class Banner extends Variable {
    private Vector elements = new Vector();

    public void add(Variable element) {
        elements.addElement(element);
    }

    public int size() {
        return elements.size();
    }

    public Variable get(int index) {
        return (Variable) elements.elementAt(index);
    }

    public String asString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0)
                sb.append(' ');
            // A null element prints as the word null, so elements 1, null and "hi" render as [1
            // null hi].
            sb.append(get(i) == null ? "null" : get(i).asString());
        }
        return sb.append(']').toString();
    }
}
