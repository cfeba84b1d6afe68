package unnamed;

/**
 * Extends ItemInfo. dropChances and dropCounts are the only arrays allocated up front, four
 * entries each.
 */
public class UnitDef extends ItemInfo {
    public int frameCount;
    public int defense, rangedDefense;

    public short moveInterval;
    public byte slowChance;
    public short idleMax;
    public byte critChance;
    public byte attackType;

    public byte[] ranges, chances, damages, attackTypes;

    public byte moveMode;
    public boolean blocksPlayer;
    public byte[] freezeChances, burnAmounts, poisonChances, attackRanges, stunChances, bonusDamages;
    public byte sleepChance, slowAmount;
    public byte[] dropChances = new byte[4];
    public byte[] dropCounts = new byte[4];
}
