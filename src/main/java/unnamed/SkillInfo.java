package unnamed;

/**
 * One record of /skill.tbd, read by Hero.loadSkillFile in this order.
 */
public class SkillInfo {
    public byte category;
    public String name;
    public String description;
    public byte element;
    public byte cooldown;
    public byte energyCost;
    public byte targetMode;
    public byte power;
    public byte duration;
}
