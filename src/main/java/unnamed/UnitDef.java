package unnamed;

/**
 * Extends ItemInfo. dropChances and dropCounts are the only arrays allocated up front, four
 * entries each.
 */
public class UnitDef extends ItemInfo {
    public int hp;
    public int defense, rangedDefense;

    public short moveInterval;
    public byte blockChance;
    public short idleMax;
    public byte hitChance;
    public byte attackType;

    public byte[] ranges, chances, damages, attackTypes;

    public byte moveMode;
    public boolean blocksPlayer;
    public byte[] lifestealChances, lifestealAmounts, stunChances, stunDurations, bonusChances, bonusDamages;
    public byte counterChance, counterDamage;
    public byte[] dropChances = new byte[4];
    public byte[] dropCounts = new byte[4];
}
