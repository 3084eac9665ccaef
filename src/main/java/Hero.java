public final class Hero extends Column {

    public static final byte[] bonusElement =  {-1, 1, 4, -1, 2, -1, -1, -1,  2,  1,  1,  4, 4, -1, -1, 2, 2, 2};
    public static final byte[] penaltyElement = {-1, 2, 0, -1, 1, -1, -1, -1,  1,  2,  2,  0, 0, -1, -1, 1, 1, 1};
    /**
     * Indexed by unitClass; a negative entry plays no sound in takeHit.
     */
    private static byte[] hitSounds = {-1, 13, 14, 15, 16, 17,  17, 17, 17, 13, 13, 14, 14, 15, 15, 16, 16, 16};
    public static final byte[] powerTable = {0, 11, 12, 19, 13, 17, 16, 15, 18, 11, 11, 12, 12, 19, 19, 13, 13, 13};
    public static final byte[] bonusTable = {0, 17, 18, 19, 20, 21, 22, 23, 24, 17, 17, 18, 18, 19, 19, 20, 20, 20};
    public byte unitClass;
    public boolean active;
    public boolean visible;
    byte defense;
    byte power;
    byte skill;
    byte health;
    byte gear;
    byte maxHealth;
    byte previousSkill;
    byte previousDefense;
    byte previousPower;
    byte rank;
    byte kind;
    Column sprite = null;
    public byte mainWeapon;
    public byte offHand;
    public boolean fired;
    public byte tier;
    public int energy;
    public int maxEnergy;
    public int bonusEnergy;
    public boolean locked;
    public boolean inAir;
    public boolean grounded;
    public int hitCount;
    public int lastHit;
    public byte target;
    public boolean moved;
    public byte team;
    public int lastTarget;
    public int reserved;
    public int xPos;
    public int yPos;
    byte cooldown;
    byte delay;
    byte phase;
    byte timer;
    byte counter;
    public short baseAttack;
    public short baseDefense;
    byte lifeTimer = 0;
    byte frameTick = 0;
    byte nextFrame = -1;
    byte flagsBits = 0;
    public byte mode;
    public byte nextMode;
    public int tileX;
    public int tileY;
    public static final byte[] flagTable = {1, 0, 0, 0, 1, 0, 1, 0, 1, 1};
    /**
     * Index in Battle.heroes; 0 = player-controlled, otherwise the UnitAi mode the hero fights in.
     */
    byte id;
    byte aiMode;
    /**
     * 8 is a fixed turret that only fires into the cone it faces.
     */
    public byte unitType;
    /**
     * Turns left on a buff; skill, maxHealth, health and defense include the amounts below.
     */
    byte buffTurns;
    byte skillBuff;
    byte maxHealthBuff;
    byte healthBuff;
    byte defenseBuff;

    public Hero(int group, int slot) {
        super(group, slot);
        hero = this;
    }

    public final void draw(int x, int y) {
        // Positions are fixed point with 10 fraction bits, so xPos 45056 is 44.
        offset = xPos >> 10;
        offsetY = yPos >> 10;
        super.draw(x, y);
    }

    /**
     * Energy is 110 minus defense, plus how far each equipped item's value exceeds power, never
     * negative. Stamina 60, power 40 and one item of 55 give 110 - 60 + 15 = 65.
     */
    public final void computeEnergy() {
        int w = -(power & 255);
        if (gear >= 0) {
            w += Battle.itemStats[gear].requiredPower & 255;
        }
        if (w < 0) w = 0;
        this.energy = 110 - (defense & 255) + w;
        if (mainWeapon >= 0) {
            if ((w = (Battle.itemStats[mainWeapon].requiredPower & 255) - (power & 255)) < 0) {
                w = 0;
            }
            this.energy += w;
        }
        if (offHand >= 0) {
            if ((w = (Battle.itemStats[offHand].requiredPower & 255) - (power & 255)) < 0) {
                w = 0;
            }
            this.energy += w;
        }
    }

    public final void setPosition(int x, int y) {
        xPos = x;
        yPos = y;
    }

    public final void computeTiles() {
        // Tiles are 22 units wide: xPos 45056 gives 44, which is tile 2.
        this.tileX = (xPos >> 10) / 22;
        this.tileY = (yPos >> 10) / 22;
    }

    public final void takeHit(int amount, int tx, int ty) {
        int dx = tx - xPos;
        int dy = ty - yPos;
        int adx = dx;
        int ady = dy;
        if (dx < 0) {
            adx = -dx;
        }
        if (dy < 0) {
            ady = -dy;
        }

        // Starts from 34, or 37 for a hit above a quarter of maxHealth that leaves the unit alive. It adds
        // +0 for steep up, +1 for mostly horizontal and +2 for steep down. Direction 8 faces right
        // and 4 faces left.
        int anim;
        if (hero.unitClass != 7) {
            anim = 34;
            if (amount > maxHealth >> 2 && health - amount > 0) {
                anim = 37;
            }
            if (dx >= 0 && dy <= 0) {
                direction = 8;
                if (adx > ady) {
                    anim++;
                }
            } else if (dx >= 0 && dy >= 0) {
                direction = 8;
                anim++;
                if (adx < ady) {
                    anim++;
                }
            } else if (dx <= 0 && dy >= 0) {
                direction = 4;
                anim++;
                if (adx < ady) {
                    anim++;
                }
            } else if (dx <= 0 && dy <= 0) {
                direction = 4;
                if (adx > ady) {
                    anim++;
                }
            }
            setState(anim);
        } else {
            anim = 35;
            if (direction == 0) {
                anim = 34;
            }
            if (direction == 4) {
                anim = 36;
            }
            setState(anim);
        }

        moved = true;
        // Health drops unless the debug cheat shields a player unit; dropping to 0 or below leaves -1.
        if (!GameCanvas.debugFlag || fired) {
            if (health - amount <= 0) {
                health = -1;
            } else {
                health -= amount;
            }
        }

        if (!fired && health <= maxHealth >> 1) {
            sprite.setState(1);
        }

        if (GameCanvas.soundEnabledFlag) {
            // Class 0 picks sound 44 to 47. It adds 1 for a hit of at least half the maxHealth or
            // empty health, and 2 when flagTable marks the kind.
            if (unitClass == 0) {
                byte flag = flagTable[kind];
                anim = 44;
                if (amount >= maxHealth >> 1 || health <= 0) {
                    anim++;
                }
                if (flag == 1) {
                    anim += 2;
                }
                SoundPlayer.play(anim, 1);
            } else {
                byte sound;
                if ((sound = hitSounds[unitClass]) >= 0) {
                    SoundPlayer.play(sound, 1);
                }
            }
        }

        // When out of health, jumps to the last frame of the current animation, unless unitType
        // is 3.
        if (health <= 0 && unitType != 3) {
            super.frame = super.lengthOf(state) - 1;
        }

        Battle.hitTime = super.durationOf(state) + 1;
        if (!fired) {
            if (GameCanvas.vibrationOn) {
                Main.vibrate(300);
            }
        }
    }

    final void prepare() {
        if (sprite == null) {
            sprite = new Column(40 + kind);
        }

        sprite.setState(0);
        sprite.frame = Battle.randomRange(0, 3);
    }

    final void levelUp() {
        previousPower = power;
        int bonus = 0;
        int count = 0;
        ItemStats it;
        if (mainWeapon >= 0 && ((it = Battle.itemStats[mainWeapon]).requiredPower & 255) > power) {
            bonus += (it.requiredPower & 255) - power;
            ++count;
        }
        if (offHand >= 0 && ((it = Battle.itemStats[offHand]).requiredPower & 255) > power) {
            bonus += (it.requiredPower & 255) - power;
            ++count;
        }
        if (gear >= 0 && ((it = Battle.itemStats[gear]).requiredPower & 255) > power) {
            bonus += (it.requiredPower & 255) - power;
            ++count;
        }

        // Power gains the larger of a tenth of the summed excess and the count of items above
        // power, plus twice baseDefense. The gain is at least 1 and power is capped at 100. Power
        // 40 with items of 60 and 45 gives an excess of 25, so +2 and power 42.
        int increment;
        if ((increment = bonus / 10) < count) {
            increment = count;
        }

        if ((increment += baseDefense << 1) == 0) {
            increment = 1;
        }

        if ((power & 255) + increment > 100) {
            power = 100;
        } else {
            power += increment;
        }

        previousDefense = defense;
        // Stamina gains three quarters of baseAttack below 50 and half from 50 up, at least 1,
        // capped at 100. baseAttack 8 gives 6 or 4.
        increment = baseAttack - (baseAttack >> 2);
        if (defense >= 50) {
            increment = baseAttack >> 1;
        }

        if (increment == 0) {
            increment = 1;
        }

        if ((defense & 255) + increment > 100) {
            defense = 100;
        } else {
            defense = (byte) (defense + increment);
        }

        // previousSkill keeps the skill from before this level.
        previousSkill = skill;
        if (++skill > 50) {
            skill = 50;
        }

        // Range follows power: power 42 gives 31 and power 100 gives 60.
        maxHealth = (byte) (((power & 255) >> 1) + 10);
    }

    public final void gainExperience() {
        if ((power & 255) + 1 > 100) {
            power = 100;
        } else {
            ++power;
        }

        if ((defense & 255) + 1 > 100) {
            defense = 100;
        } else {
            ++defense;
        }

        ++skill;
        maxHealth = (byte) (((power & 255) >> 1) + 10);
    }
}
