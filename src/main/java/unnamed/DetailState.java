package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The bag: the Equipment the hero carries but does not wear, and the crystals (money).
 */
public class DetailState {
    Vector items = new Vector();
    int crystals;

    public void addItem(Equipment item) {
        items.addElement(item);
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
    }

    /**
     * The picked item leaves the bag (it is being worn).
     */
    public void select(Equipment item) {
        items.removeElement(item);
    }

    /**
     * Writes the crystals as an int, then the item count and each item's CardData id as a short.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(crystals);
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            out.writeShort(((Equipment) items.elementAt(i)).info.itemId);
        }
    }

    public static DetailState load(DataInputStream in) throws IOException {
        DetailState state = new DetailState();
        state.crystals = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            state.items.addElement(new Equipment(GameCanvas.itemTypes[in.readShort()]));
        }
        return state;
    }
}
