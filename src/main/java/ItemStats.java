/**
 * One row of the item table Battle.itemStats, indexed by item id 0 to 44. Values are bytes read
 * as 0 to 255. ammoCost above 0 makes a weapon fire at range; 0 hits adjacent squares only.
 */
public final class ItemStats {
    public byte requiredSkill;
    public byte requiredPower;
    public byte attack;
    public byte accuracy;
    public byte defense;
    public byte element;
    public byte ammoCost;
    public byte energyGain;

    public ItemStats(int requiredSkill, int requiredPower, int attack, int accuracy, int defense,
            int element, int ammoCost, int energyGain) {
        this.requiredSkill = (byte) requiredSkill;
        this.requiredPower = (byte) requiredPower;
        this.attack = (byte) attack;
        this.accuracy = (byte) accuracy;
        this.defense = (byte) defense;
        this.element = (byte) element;
        this.ammoCost = (byte) ammoCost;
        this.energyGain = (byte) energyGain;
    }
}
