package unnamed;

/**
 * Data holder with no behaviour; every field starts null or zero.
 */
public class ItemInfo {
    public short code;
    public String name;
    public String description;
    public String choices[];
    public byte flag;
    public String hint;
    public String hints[];
}
