package unnamed;

/**
 * One item record of /item.tbd (GameCanvas.loadItemTable), held by an Equipment. The fields are
 * in the order the loader reads them.
 */
public class CardData {
    public short itemId;
    public String name;
    public byte heroType;
    public byte imageIndex;
    public byte slot;
    public byte category;
    /** The level the shop needs before it sells this item (read after category). */
    public byte requiredLevel;
    public String description;
    public int price;

    public byte hpBonus, meleeBonus, defenseBonus, rangedBonus, rangedDefenseBonus, blockChanceBonus, hitChanceBonus;

    public byte stunChanceBonus, stunDurationBonus;
    public byte lifestealChanceBonus, lifestealAmountBonus;
    public byte counterChanceBonus, counterDamageBonus;
    public byte curseChanceBonus, curseBonus;

}
