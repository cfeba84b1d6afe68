/*
 * Plain holder of an entry's id, texts, kind, icon path and option arrays.
 */
package unnamed;

public class ItemInfo {
    public short sortId;
    public String name;
    public String description;
    public String optionNames[];
    public byte kind;
    public String iconPath;
    public String optionValues[];
}
