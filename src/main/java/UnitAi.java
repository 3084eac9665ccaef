/*
 * Chooses and issues one turn for a computer-controlled Hero. Scripted triggers are tried first;
 * otherwise the unit's mode decides how attack candidates from evaluateCandidates and heal targets
 * from scoreHeals are weighed, and the result becomes a Battle attack, assist, cursor move or end
 * of turn. The choice lives in shared fields (bestIndex, bestScore, bestValue, bestIsPrimary,
 * healScore, healIndex) that the scoring methods write and that chooseAction, moveTowardTarget,
 * tryBetterSquare and executeOrders read, which is why they are reset before each new scan.
 * setMyUnits and setEnemyUnits must run before chooseAction, and loadScripts before setScriptOrder
 * and runScripts. Positions are fixed-point: xPos >> 10 gives pixels, and pixels / 22 give the
 * cell.
 */
import java.io.DataInputStream;

/**
 * Instance fields describe the unit being decided and its current best choice; the static script
 * fields are loaded once and shared by every instance.
 */
public final class UnitAi
{
	/**
	 * Receives the resulting commands and also supplies the tile grid, damage and range estimates
	 * and line-of-fire checks.
	 */
	private Battle map;
	/**
	 * open[] is read only after a mark call from some position; findPath fills path with entries
	 * whose low byte is the cell x and next byte the cell y.
	 */
	private PathGrid pathGrid;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Candidate index i below myUnits.length selects myUnits[i]; larger indices select
	 * enemyUnits[i - myUnits.length].
	 */
	private Hero[] myUnits;
	private Hero[] enemyUnits;
	private Hero[] allUnits;
	private Hero activeUnit;
	/**
	 * Index into allUnits set by findActiveIndex; evaluateCandidates adds a bonus of 25 to the
	 * candidate equal to allUnits[activeIndex], so it must be set before a scan.
	 */
	private byte activeIndex;
	/**
	 * Pixel position the scoring treats as the active unit's square; tryBetterSquare and
	 * moveTowardTarget move it to trial squares and then put it back.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Cell of targetX and targetY, kept in step with them.
	 */
	private int cellX;
	private int cellY;
	/**
	 * Candidate index of the strongest attack; it only has meaning after a scan has raised
	 * bestScore above 0.
	 */
	private byte bestIndex=0;
	/**
	 * Highest weapon score seen in the current scan; a candidate replaces it only by beating it
	 * strictly, so the earliest candidate wins a tie.
	 */
	private int bestScore=0;
	private boolean bestIsPrimary;
	/**
	 * Slot value of the winning slot (range or line-of-fire score, or 100 for weapons 21 to 27);
	 * the mode thresholds 20, 40 and 60 test this, not bestScore.
	 */
	private int bestValue=0;
	/**
	 * Slot values of the candidate being scored, zeroed before each candidate.
	 */
	private int secondaryValue;
	private int primaryValue;
	/**
	 * Holds spot pixel << 10, the same fixed-point form as xPos, for the last area spot stored by
	 * evaluateCandidates.
	 */
	static int targetCellX;
	static int targetCellY;
	/**
	 * Gate for storing that spot; chooseAction sets it to -32767 so the first spot of a turn is
	 * stored.
	 */
	private int bestTargetScore;
	/**
	 * Set from runScripts; when true, scoring is skipped and executeOrders only ends the turn.
	 */
	private boolean actionDone;
	/**
	 * Best heal score from scoreHeals; 100 or more means the heal target has an open orthogonal
	 * neighbour.
	 */
	private int healScore=0;
	private byte healIndex=0;
	/**
	 * Script count, script bytes, one saved read position per script (read back as an unsigned
	 * byte), and the order in which runScripts visits script ids.
	 */
	private static short scriptCount;
	private static byte[][] scripts;
	private static byte[] scriptPositions;
	private static short[] scriptOrder;

    public UnitAi(Battle map, PathGrid pathGrid, int mapWidth, int mapHeight)
    {
        // mapWidth and mapHeight are in cells; row * mapWidth + col indexes both map.tiles and
        // pathGrid.open.
        this.map = map;
        this.pathGrid = pathGrid;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public final void setMyUnits(Hero[] myUnits)
    {
        this.myUnits = myUnits;
    }

    public final void setEnemyUnits(Hero[] enemyUnits)
    {
        this.enemyUnits = enemyUnits;
    }

    /**
     * Scripts get the first chance at the turn. Otherwise the unit's mode picks how candidate
     * targets and heal targets are weighed against each other.
     */
    public final void chooseAction(Hero chosenUnit, Hero[] allUnits)
    {
        this.activeUnit = chosenUnit;
        this.allUnits = allUnits;
        // Fixed-point to pixels, then pixels to cell: xPos 45056 gives pixel 44 and cell 2.
        this.targetX = this.activeUnit.xPos >> 10;
        this.targetY = this.activeUnit.yPos >> 10;
        this.cellX = this.targetX / 22;
        this.cellY = this.targetY / 22;
        // runScripts returns true only when a scripted move (opcode 9) stopped short of its
        // destination.
        this.actionDone = this.runScripts(this.activeUnit);
        if(!this.actionDone)
        {
            this.bestScore = 0;
            this.healScore = 0;
            this.bestValue = 0;
            targetCellX = 0;
            targetCellY = 0;
            // Low start so the first area spot found this turn is always stored in targetCellX and
            // targetCellY.
            this.bestTargetScore = -32767;
            byte rivalWeapon;
            Hero rivalUnit;
            // unitType 8 only looks at candidates inside the cone its target direction selects,
            // never moves, and attacks only when bestValue exceeds 40.
            if(chosenUnit.unitType == 8)
            {
                this.evaluateCandidates(true, false);
                if(this.bestValue > 40)
                {
                    rivalWeapon = this.bestIsPrimary ? chosenUnit.mainWeapon : chosenUnit.offHand;
                    // Turns the flat candidate index back into the array it came from.
                    if(this.bestIndex < this.myUnits.length)
                    {
                        rivalUnit = this.myUnits[this.bestIndex];
                    } else
                    {
                        rivalUnit = this.enemyUnits[this.bestIndex - this.myUnits.length];
                    }
                    this.map.attack(rivalUnit, rivalWeapon);
                    return;
                }
                this.finishTurn();
            } else
            {
                switch(chosenUnit.mode)
                {
                default:
                    // Modes outside 0 to 5 issue no command here.
                    break;

                case 3:
                case 2:
                case 0:
                    // Must run before evaluateCandidates, which reads allUnits[activeIndex].
                    this.findActiveIndex();
                    // tryBetterSquare scores the board itself and may already have moved or acted;
                    // it leaves its own values in the best fields, hence the reset below.
                    if(this.tryBetterSquare())
                    {
                        return;
                    }
                    this.bestScore = 0;
                    this.bestValue = 0;
                    this.healScore = 0;
                    this.evaluateCandidates(false, true);
                    // Runs after the attack scan so bestScore and healScore can be compared
                    // directly.
                    this.scoreHeals();
                    // Mode 2 settles for a value of 20, where the other modes need 40. Below that,
                    // and with no strong heal, the unit moves instead of acting.
                    if(this.healScore < 200 && (chosenUnit.mode == 2 && this.bestValue < 20 || chosenUnit.mode != 2 && this.bestValue < 40))
                    {
                        // moveTowardTarget also heads for the heal target when healScore is at
                        // least bestScore.
                        this.moveTowardTarget();
                        return;
                    }
                    if(this.bestScore > this.healScore)
                    {
                        rivalWeapon = this.bestIsPrimary ? chosenUnit.mainWeapon : chosenUnit.offHand;
                        // Weapons 21 to 27 go through tryAttackWith, which attacks only from an
                        // orthogonally adjacent square and otherwise moves closer.
                        if(rivalWeapon >= 21 && rivalWeapon < 28)
                        {
                            this.tryAttackWith(rivalWeapon);
                            return;
                        }
                        if(this.bestIndex < this.myUnits.length)
                        {
                            rivalUnit = this.myUnits[this.bestIndex];
                        } else
                        {
                            rivalUnit = this.enemyUnits[this.bestIndex - this.myUnits.length];
                        }
                        this.map.attack(rivalUnit, rivalWeapon);
                        return;
                    }
                    // Equal nonzero scores reach neither branch and the turn ends.
                    if(this.healScore > this.bestScore)
                    {
                        this.moveTowardHealTarget();
                        return;
                    }
                    this.finishTurn();
                    return;

                case 1:
                    // Mode 1 needs bestValue 60, and evaluateCandidates raises bestValue in this
                    // mode to the largest slot value of any candidate, not only the chosen one.
                    this.findActiveIndex();
                    this.evaluateCandidates(false, true);
                    rivalWeapon = this.bestIsPrimary ? chosenUnit.mainWeapon : chosenUnit.offHand;
                    if(this.bestValue < 60)
                    {
                        this.moveTowardTarget();
                        return;
                    }
                    if(rivalWeapon >= 21 && rivalWeapon < 28)
                    {
                        if(this.bestIndex >= this.myUnits.length)
                        {
                            this.tryAttackWith(rivalWeapon);
                            return;
                        } else
                        {
                            this.tryAttackWith(rivalWeapon);
                            return;
                        }
                    }
                    // The square search runs only after the value and weapon tests above have
                    // passed.
                    if(this.tryBetterSquare())
                    {
                        return;
                    }
                    if(this.bestIndex >= this.myUnits.length)
                    {
                        this.map.attack(this.enemyUnits[this.bestIndex - this.myUnits.length], rivalWeapon);
                    } else
                    {
                        this.map.attack(this.myUnits[this.bestIndex], rivalWeapon);
                    }
                    return;

                case 4:
                    this.findActiveIndex();
                    // Runs before any attack scan; healScore is reset only by chooseAction, so the
                    // value here carries through the rest of this case.
                    this.scoreHeals();
                    // A heal score of at least 100 means the target has an open neighbour. The unit
                    // goes there unless the target is the unit itself.
                    if(this.healScore >= 100 && this.healIndex >= 0 && !chosenUnit.equals(this.enemyUnits[this.healIndex]))
                    {
                        this.moveTowardHealTarget();
                        return;
                    }
                    if(this.tryBetterSquare())
                    {
                        return;
                    }
                    this.bestScore = 0;
                    this.bestValue = 0;
                    this.evaluateCandidates(false, true);
                    // healScore still holds the scoreHeals result from above, since only bestScore
                    // and bestValue were reset.
                    if(this.healScore >= 100)
                    {
                        this.moveTowardHealTarget();
                        return;
                    }
                    if(this.bestValue < 40)
                    {
                        this.moveTowardTarget();
                        return;
                    }
                    if(this.bestScore > this.healScore)
                    {
                        // Mode 4 attacks with mainWeapon whichever slot produced the best score.
                        rivalWeapon = chosenUnit.mainWeapon;
                        if(this.bestIndex >= this.myUnits.length)
                        {
                            this.map.attack(this.enemyUnits[this.bestIndex - this.myUnits.length], rivalWeapon);
                        } else
                        {
                            this.map.attack(this.myUnits[this.bestIndex], rivalWeapon);
                        }
                    } else
                    {
                        this.finishTurn();
                    }
                    return;

                case 5:
                    // At progress 22 a mode 5 unit always attacks myUnits[0] with mainWeapon,
                    // skipping all scoring.
                    if(GameCanvas.progress == 22)
                    {
                        this.map.attack(this.myUnits[0], chosenUnit.mainWeapon);
                        return;
                    }
                    this.findActiveIndex();
                    // With skipHidden false, weapons 21 to 27 count only against orthogonally
                    // adjacent candidates.
                    this.evaluateCandidates(false, false);
                    // Both the packed score and the slot value must pass; weapons 21 to 27 then
                    // return without issuing a command.
                    if(this.bestScore >= 100 && this.bestValue >= 40)
                    {
                        rivalWeapon = this.bestIsPrimary ? chosenUnit.mainWeapon : chosenUnit.offHand;
                        if(rivalWeapon >= 21 && rivalWeapon < 28)
                        {
                            return;
                        }
                        if(this.bestIndex >= this.myUnits.length)
                        {
                            this.map.attack(this.enemyUnits[this.bestIndex - this.myUnits.length], rivalWeapon);
                        } else
                        {
                            this.map.attack(this.myUnits[this.bestIndex], rivalWeapon);
                        }
                        return;
                    }
                    this.finishTurn();
                    break;
                }
            }
        }
    }

    /**
     * Stores the first unit in allUnits that is active with health above 0. If there is none,
     * activeIndex keeps its previous value.
     */
    private void findActiveIndex()
    {
        for(int i = 0; i < this.allUnits.length; i++)
        {
            if(this.allUnits[i].active && this.allUnits[i].health > 0)
            {
                this.activeIndex = (byte)i;
                break;
            }
        }

    }

	/**
	 * Scores every live candidate for the active unit's two weapon slots and keeps the best in
	 * bestIndex, bestScore, bestValue and bestIsPrimary. A slot score is a 25 bonus for the
	 * allUnits[activeIndex] unit, plus the most damage the candidate could deal back, plus the
	 * slot's value from range, line of fire, adjacency, area coverage and kill chances.
	 * checkDirection limits candidates to a cone set by activeUnit.target; skipHidden true drops
	 * the adjacency test for weapons 21 to 27. Fields are replaced only on a strictly higher
	 * score, so callers zero bestScore and bestValue first.
	 */
	private void evaluateCandidates(boolean checkDirection, boolean skipHidden)
	{
		int startIndex = myUnits.length;
		for (int i = 0; i < myUnits.length+enemyUnits.length; i++)
		{
			Hero candidate;
			if (i < startIndex)
			{
				candidate = myUnits[i];
				// myUnits are skipped when visible, enemyUnits below when not visible.
				if (candidate.visible)
					continue;
			}
			else
			{
				candidate = enemyUnits[i-startIndex];
				if (!candidate.visible)
					continue;
			}
			if (candidate == null || candidate.health <= 0)
				continue;
			// Cone test in cells, with dx = cellX - candCellX and dy = cellY - candCellY. For
			// target 0 the candidate needs dy >= 0 and |dx| <= dy: from cell (5,5), a candidate at
			// (4,3) gives dx 1, dy 2 and stays, while (2,4) gives dx 3, dy 1 and is skipped.
			// Target values other than 0, 2, 4 and 6 apply no filter.
			if (checkDirection)
			{
				int candX = candidate.xPos>>10;
				int candY = candidate.yPos>>10;
				int candCellX = candX/22;
				int candCellY = candY/22;
				int dx = cellX-candCellX;
				int dy = cellY-candCellY;
				switch (activeUnit.target)
				{
				case 0:
					if (dy < 0)
						continue;
					if (dx < 0)
						dx = -dx;
					if (dx > dy)
						continue;
					break;
				case 2:
					if (dx > 0)
						continue;
					if (dy < 0)
						dy = -dy;
					if (dy > -dx)
						continue;
					break;
				case 4:
					if (dy > 0)
						continue;
					if (dx < 0)
						dx = -dx;
					if (dx > -dy)
						continue;
					break;
				case 6:
					if (dx < 0)
						continue;
					if (dy < 0)
						dy = -dy;
					if (dy > dx)
						continue;
					break;
				}
			}
			int primaryBonus =0;
			int secondaryBonus = 0;
			this.secondaryValue = 0;
			this.primaryValue = 0;
			int px = candidate.xPos >> 10;
			int py = candidate.yPos >> 10;
			int cx = px / 22;
			int cy = py / 22;
			// equals is called on candidate, so allUnits[activeIndex] needs no null check here.
			if (candidate.equals(this.allUnits[this.activeIndex]))
			{
				primaryBonus = 25;
				secondaryBonus = 25;
			}
			int maxAttack = 0;
			// Threat pass: the larger of the candidate's two damage estimates against the active
			// unit goes into both slot scores.
			for (int w = 0; w < 2; w++)
			{
				int dmg = 0;
				byte weapon;
				if (w == 0)
					weapon = candidate.mainWeapon;
				else
					weapon = candidate.offHand;
				if (weapon >= 21 && weapon < 28)
				{
					// Marks from the candidate's position; its weapon 21 to 27 counts only if an
					// orthogonal neighbour of the active unit's cell is open from there.
					this.pathGrid.mark(px, py, false);
					int idx;
					if ((idx = this.cellY*this.mapWidth+this.cellX)-this.mapWidth >= 0 && this.pathGrid.open[idx-this.mapWidth] ||
						idx+this.mapWidth < this.mapWidth*this.mapHeight && this.pathGrid.open[idx+this.mapWidth] ||
						this.pathGrid.open[idx-1] || this.pathGrid.open[idx+1])
					{
						dmg = this.map.damageEstimate(candidate, this.activeUnit, weapon, false);
					}
				}
				else
				{
					dmg = this.map.damageEstimate(candidate, this.activeUnit, weapon, false);
				}
				if (dmg > maxAttack)
					maxAttack = dmg;
			}
			// Both slots start equal, for example 25 + 30 = 55 for the active-index unit with a
			// threat of 30; short keeps them packable into 16 bits.
			short secondaryScore = (short)(primaryBonus+maxAttack);
			short primaryScore  = (short)(secondaryBonus+maxAttack);
			// Attack pass over the active unit's mainWeapon (w 0) and offHand (w 1); value
			// collects the slot's gains and valid 0 discards them.
			for (int w = 0; w < 2; w++)
			{
				int value = 0;
				int valid = 1;
				boolean blocked = false;
				byte weapon;
				if (w == 0)
					weapon = this.activeUnit.mainWeapon;
				else
					weapon = this.activeUnit.offHand;
				if (weapon > -1)
				{
					// Weapon 28 against any unitClass other than 4 adds twice its range score, and
					// that range becomes the slot value.
					if (weapon == 28 && candidate.unitClass != 4)
					{
						int range = this.map.rangeScore(this.activeUnit, px, py, weapon);
						value += range<<1;
						if (w == 0)
							this.primaryValue = range;
						else
							this.secondaryValue = range;
					}
					// weapon is not negative inside this block, so this branch covers weapons from
					// 21 up.
					if(weapon < 0 || weapon >= 21)
					{
						if (weapon >= 21 && weapon < 28)
						{
							int adjacent = 0;
							// Adjacency means sharing a row or column at a cell distance of
							// exactly 1.
							if (!skipHidden && (
								cy == this.cellY-1 && cx == this.cellX ||
								cy == this.cellY+1 && cx == this.cellX ||
								cx == this.cellX-1 && cy == this.cellY ||
								cx == this.cellX+1 && cy == this.cellY))
							{
								adjacent = 1;
							}
							if (!(skipHidden || (adjacent != 0)))
								valid = 0;
							else
							{
								// Marks from the active unit's square; the candidate then needs at
								// least one open orthogonal neighbour, which adds 200 and makes
								// the slot value 100.
								this.pathGrid.mark(this.targetX, this.targetY, false);
								int idx = cy*this.mapWidth+cx;
								if (!this.pathGrid.open[idx-this.mapWidth] && !this.pathGrid.open[idx+this.mapWidth] &&
									!this.pathGrid.open[idx-1] && !this.pathGrid.open[idx+1])
								{
									valid = 0;
								}
								else
								{
									value += 200;
									if (w == 0)
										this.primaryValue = 100;
									else
										this.secondaryValue = 100;
								}
							}
						}
					}
					else
					{
						// Regions of the shooter and the candidate, later given to isBlocked for
						// weapons below 18.
						int fromRegion = this.pathGrid.regionAt(this.targetX, this.targetY);
						int toRegion = this.pathGrid.regionAt(px, py);
						int score;
						// Area branch: weapon 18 always, and weapons 19 and 20 when the active
						// unit has fired or is active with team above 0.
						if (weapon == 18 || (weapon >= 19 && weapon <= 20 && (this.activeUnit.fired || this.activeUnit.active && this.activeUnit.team > 0)))
						{
							// look for the spot around the candidate that covers the most units
							int bestCount = 0;
							int bestBlock = 0;
							int bestX = -1;
							int bestY = -1;
							// Tries every cell within 2 of the candidate. Around each, tiles 0 to
							// 3 within 2 cells are counted with weight 3 at the centre, 2 in the
							// inner ring and 1 outside; any tile from 4 to 29, or the active
							// unit's own cell, zeroes that spot. One unit at the centre plus one
							// two cells away gives weight 4 and count 2, adding 200 to value.
							for (int my = cy-2; my <= cy+2; my++)
							{
								for (int mx = cx-2; mx <= cx+2; mx++)
								{
									boolean passable = true;
									int openCount = 0;
									int hiddenCount = 0;
									for (int oy = my-2; oy <= my+2; oy++)
									{
										for (int ox = mx-2; ox <= mx+2; ox++)
										{
											if (!(ox < 0 || ox >= this.mapWidth || oy < 0 || oy >= this.mapHeight))
											{
												byte unit;
												if ((unit = this.map.tiles[oy*this.mapWidth+ox]) >= 0 && unit < 4)
												{
													openCount++;
													if (ox == mx && oy == my)
														hiddenCount += 3;
													else if (ox >= mx-1 && ox <= mx+1 && oy >= my-1 && oy <= my+1)
														hiddenCount += 2;
													else
														hiddenCount++;
												}
												else if (unit >= 4 && unit < 30)
												{
													passable = false;
												}
												if (ox == this.cellX && oy == this.cellY)
													passable = false;
											}
										}
									}
									if (!passable)
									{
										openCount = 0;
										hiddenCount = 0;
									}
									if (hiddenCount > bestBlock)
									{
										bestCount = openCount;
										bestBlock = hiddenCount;
										bestX = mx;
										bestY = my;
									}
								}
							}
							value += bestCount*100;
							// bestX stays -1 when no spot scored, making spotX negative so nothing
							// is stored.
							int spotX = bestX*22;
							int spotY = bestY*22;
							// score is fixed at 40 here; because the gate then equals 40 and the
							// test is >=, every later qualifying spot in the same turn overwrites
							// the earlier one.
							if ((score = 40) >= this.bestTargetScore && spotX >= 0 && spotY >= 0)
							{
								this.bestTargetScore = 40;
								targetCellX = spotX<<10;
								targetCellY = spotY<<10;
							}
						}
						else if ((score = this.map.rangeScore(this.activeUnit, px, py, weapon)) == 0)
						{
							valid = 0;
						}
						// Line-of-fire check for weapons 0 to 17 with a positive score: face the
						// candidate, set the shooter cell, then aim from an offset point of the
						// active unit's square to the centre of the candidate's square.
						if (!(weapon < 0 || weapon >= 18 || score <= 0))
						{
							int dx = candidate.xPos-this.activeUnit.xPos;
							int dy = candidate.yPos-this.activeUnit.yPos;
							if (this.activeUnit.unitType != 8)
								Battle.faceToward(this.activeUnit,dx,dy);
							this.map.shooterCol = (short)(this.targetX/22);
							this.map.shooterRow = (short)(this.targetY/22);
							int tx = this.targetX;
							// x offset by target: 0 and 4 add 11, 1 to 3 add 22, others none; y
							// below: 2 and 6 add 11, 3 to 5 add 22. Target 3 aims from (targetX +
							// 22, targetY + 22).
							switch (this.activeUnit.target)
                            {
                            case 0:
                            case 4:
                                tx += 11;
                                break;

                            case 1:
                            case 2:
                            case 3:
                                tx += 22;
                                break;
                            }
                            int ty = this.targetY;
                            switch(this.activeUnit.target)
	                        {
	                        case 2:
	                        case 6:
	                            ty += 11;
	                            break;

	                        case 3:
	                        case 4:
	                        case 5:
	                            ty += 22;
	                            break;
	                        }
	                        this.map.aimAt(tx, ty, px+11, py+11);
	                        // A blocked shot loses half its score in mode 1 (100 becomes 50), a
	                        // quarter in modes other than 1 and 2 (100 becomes 75), nothing in
	                        // mode 2, and its whole value is halved again below.
	                        if (blocked = this.map.isBlocked(fromRegion, toRegion))
	                        {
	                            if (this.activeUnit.mode == 1)
	                                score -= score>>1;
	                            else if (this.activeUnit.mode != 2)
	                                score -= score>>2;
	                        }
	                        else
	                        {
	                            // Unblocked shots look at the tile where the aim ends; values 0 to
	                            // 29 are units, below 4 in myUnits and from 4 in enemyUnits at
	                            // tile - 4.
	                            byte blockTile = -1;
	                            if (this.map.aimEndX >= 0 && this.map.aimEndX < this.mapWidth-1 && this.map.aimEndY >= 0 && this.map.aimEndY < this.mapHeight-1)
	                            {
	                                blockTile = this.map.tiles[this.map.aimEndY*this.mapWidth+this.map.aimEndX];
	                            }
	                            if (blockTile >= 0 && blockTile < 30)
								{
									Hero blocker;
									if (blockTile < 4)
									{
										blocker = this.myUnits[blockTile];
									}
									else
									{
										blocker = this.enemyUnits[blockTile-4];
									}
									// The condition reduces to a blocker that has fired and is not
									// visible.
									if (blocker.fired && (!blocker.fired || !blocker.visible))
									{
										score = 0;
										valid = 0;
									}
								}
								else
								{
									// An aim end that is not a unit tile, including one outside
									// the checked bounds, invalidates the slot.
									score = 0;
									valid = 0;
								}
							}
						}
						// Doubled into value, while the undoubled score becomes the slot value.
						value += score<<1;
						if (w == 0)
							this.primaryValue = score;
						else
							this.secondaryValue = score;
					}
					// A weapon whose estimated damage reaches the candidate's health adds 50.
					// Weapons 19 and 20 never get this.
					if (valid != 0 && weapon != 19 && weapon != 20)
					{
						if (this.map.damageEstimate(this.activeUnit, candidate, weapon, false) >= candidate.health)
							value += 50;
					}
					// A candidate carrying weapon 28 or 29 in either slot adds 50, valid or not.
					if (candidate.mainWeapon == 28 || candidate.mainWeapon == 29 || candidate.offHand == 28 || candidate.offHand == 29)
						value += 50;
				}
				else if (w == 0)
					primaryScore = 0;
				else
					secondaryScore = 0;
				// Halves everything the slot gained, including the adjacency, area and kill
				// bonuses.
				if (blocked)
					value >>= 1;
				if (w == 0)
				{
					// An invalid slot keeps only its bonus and threat score, and its slot value is
					// cleared.
					if (valid != 0)
						primaryScore += value;
					else
						this.primaryValue = 0;
				}
				else if (valid != 0)
				{
					secondaryScore += value;
				}
				else
				{
					this.secondaryValue = 0;
				}
			}
			// both scores packed into one int; the low half is the primary weapon's
			int packed = secondaryScore<<16 | primaryScore;
			int high = packed>>>16;
			int low;
			if ((low = packed&65535) >= high)
			{
				if (low > bestScore)
				{
					bestScore = low;
					bestValue = primaryValue;
					this.bestIndex = (byte)i;
					bestIsPrimary = true;
				}
			}
			else if (high > bestScore)
			{
				bestScore = high;
				bestValue = secondaryValue;
				this.bestIndex = (byte)i;
				bestIsPrimary = false;
			}
			// Mode 1 raises bestValue to the best slot value of every candidate scanned, even
			// those that lose on score.
			if (activeUnit.mode == 1)
			{
				if (primaryValue > bestValue)
					bestValue = primaryValue;
				if (secondaryValue > bestValue)
					bestValue = secondaryValue;
			}
		}
		// Mode 3 adds half again after the scan: 100 becomes 150.
		if (activeUnit.mode == 3)
			bestScore += bestScore>>1;
	}

    /**
     * Runs only for units whose offHand is from 40 to 44. It ranks damaged enemyUnits, those with
     * health above 0 and below maxHealth, as heal targets.
     */
    private void scoreHeals()
    {
        if(this.activeUnit.offHand < 40 || this.activeUnit.offHand > 44)
        {
            return;
        }
        // The only mark call here with a third argument of true; open[] is then read around each
        // damaged target.
        this.pathGrid.mark(this.targetX, this.targetY, true);
        for(int j = 0; j < this.enemyUnits.length; j++)
        {
            Hero targetUnit = this.enemyUnits[j];
            int enemyX = targetUnit.xPos >> 10;
            int enemyY = targetUnit.yPos >> 10;
            int tileX = enemyX / 22;
            int tileY = enemyY / 22;
            // Only damaged, living enemyUnits are ranked.
            if(targetUnit.health > 0 && targetUnit.health < targetUnit.maxHealth)
            {
                int score = 0;
                int near = 0;
                // An open orthogonal neighbour of the target's cell sets near and adds 100.
                if(this.pathGrid.open[(tileY - 1) * this.mapWidth + tileX] || this.pathGrid.open[(tileY + 1) * this.mapWidth + tileX] || this.pathGrid.open[tileY * this.mapWidth + tileX - 1] || this.pathGrid.open[tileY * this.mapWidth + tileX + 1])
                {
                    near = 1;
                    score += 100;
                }
                // Adds the missing amount, so maxHealth 50 with health 20 gives 30.
                score += targetUnit.maxHealth & 255;
                // Both fields are read as unsigned bytes before the subtraction.
                score -= targetUnit.health & 255;
                // Adds the higher attack stat among the target's own weapons below 28.
                int bestAttack = 0;
                if(targetUnit.mainWeapon >= 0 && targetUnit.mainWeapon < 28 && (Battle.itemStats[targetUnit.mainWeapon].attack & 255) > 0)
                {
                    bestAttack = Battle.itemStats[targetUnit.mainWeapon].attack & 255;
                }
                if(targetUnit.offHand >= 0 && targetUnit.offHand < 28 && (Battle.itemStats[targetUnit.offHand].attack & 255) > bestAttack)
                {
                    bestAttack = Battle.itemStats[targetUnit.offHand].attack & 255;
                }
                score += bestAttack;
                if(targetUnit.mainWeapon == 28 || targetUnit.mainWeapon == 29 || targetUnit.offHand == 28 || targetUnit.offHand == 29)
                {
                    score += 100;
                }
                // Adds 100 at most once, when any living myUnit's estimate with either weapon
                // reaches the target's health.
                for(int i = 0; i < this.myUnits.length; i++)
                {
                    Hero myUnit = this.myUnits[i];
                    if(myUnit.health <= 0)
                    {
                        continue;
                    }
                    int dmgFromA = this.map.damageEstimate(myUnit, targetUnit, myUnit.mainWeapon, false);
                    int dmgFromB = this.map.damageEstimate(myUnit, targetUnit, myUnit.offHand, false);
                    if(dmgFromA >= targetUnit.health || dmgFromB >= targetUnit.health)
                    {
                        score += 100;
                        break;
                    }
                }

                // Without an open neighbour the score is capped at 99, so only reachable targets
                // reach 100; a score of 230 with near 0 becomes 99.
                if(near == 0 && score >= 100)
                {
                    score = 99;
                }
                // Strictly greater, so the lowest index wins a tie; callers reset healScore first.
                if(score > this.healScore)
                {
                    this.healScore = score;
                    this.healIndex = (byte)j;
                }
            }
        }

    }

	/**
	 * Moves the active unit toward the heal target or the best candidate, stopping on the farthest
	 * open cell reached. With a main-weapon attack in view it then walks the planned moves to find
	 * an earlier square that already allows the attack, and finishes with confirmMove.
	 */
	private void moveTowardTarget()
	{
		// busy is cleared for the search and set again right after it.
		PathGrid.busy = false;
		Hero targetUnit;
		// The heal target wins when its score is at least as high as the attack score, unless
		// both are 0.
		if (bestScore <= healScore && (bestScore != 0 || healScore != 0))
		{
            targetUnit = enemyUnits[healIndex];
        } else if(bestIndex < myUnits.length)
        {
            targetUnit = myUnits[bestIndex];
        } else
        {
            targetUnit = enemyUnits[bestIndex - myUnits.length];
        }
        int px = targetUnit.xPos >> 10;
        int py = targetUnit.yPos >> 10;
        int tx = px / 22;
        int ty = py / 22;
        int idx = ty*mapWidth+tx;
        // clear the target's own tile so a path can end on it
        byte saved = map.tiles[idx];
        // Restored right after findPath, so map.tiles is unchanged for the rest of the turn.
        map.tiles[idx] = -1;
        pathGrid.mark(targetX, targetY, false);
        boolean foundPath = pathGrid.findPath(targetX, targetY, px, py);
        map.tiles[idx] = saved;
        PathGrid.busy = true;
        int scanX = cellX + 3;
        int scanY = cellY + 3;
        int bestX = 0;
        int bestY = 0;
        int bestDist = Integer.MAX_VALUE;
        // Walks path entries from the last index down to index 1 and stops at the first cell that
        // is not open; the last open cell seen becomes the destination.
        if(foundPath)
        {
            int lastValid = 0;
            int lastValidY = 0;
            int size = pathGrid.path.size();
            short entry;
            while(--size >= 1 && pathGrid.open[(lastValidY = (entry = ((Short) pathGrid.path.elementAt(size)).shortValue()) >> 8 & 255) * mapWidth + (lastValid = entry & 255)])
            {
                bestX = lastValid;
                bestY = lastValidY;
            }
        } else
        {
            // With no path, scans rows and columns from cell - 4 to cell + 2 for the open cell
            // nearest the target by Manhattan distance; the first found wins a tie, scanning from
            // high to low.
            for(int row = scanY - 1; row >= scanY - 7; row--)
            {
                for(int col = scanX - 1; col >= scanX - 7; col--)
                {
                    if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight)
                    {
                        continue;
                    }
                    int k = row * mapWidth + col;
                    if(pathGrid.open[k])
                    {
                        int distX = col - tx;
                        if(distX < 0)
                        {
                            distX = -distX;
                        }
                        int distY = row - ty;
                        if(distY < 0)
                        {
                            distY = -distY;
                        }
                        if(distX + distY < bestDist)
                        {
                            bestDist = distX + distY;
                            bestX = col;
                            bestY = row;
                        }
                    }
                }

            }

        }
        // moveCursor takes pixels, hence cell * 22.
        map.moveCursor(bestX * 22, bestY * 22);
        // Each pass applies Battle.moveDirs[step], from index 23 down, to a running position that
        // starts at the unit's own square (0 is x - 22, 1 is x + 22, 2 is y - 22, 3 is y + 22).
        // The unit is placed there only for evaluateCandidates and put back, and the loop goes on
        // until the best slot passes the mode threshold (60 in mode 1, 40 otherwise) with a weapon
        // outside 21 to 27.
        if(bestScore > healScore && bestIsPrimary)
        {
            int stepX = targetX;
            int stepY = targetY;
            int step = 24;
            byte weapon;
            // walk back along the planned moves until a square allows an attack
            do
            {
                // After 24 passes with no fit, the move is confirmed as planned.
                if(--step < 0)
                {
                    map.confirmMove();
                    return;
                }
                byte nextDir;
                // A negative entry ends the planned moves; the position is restored and the plan
                // kept as it is.
                if((nextDir = Battle.moveDirs[step]) < 0)
                {
                    targetX = activeUnit.xPos >> 10;
                    targetY = activeUnit.yPos >> 10;
                    pathGrid.mark(targetX, targetY, false);
                    map.confirmMove();
                    return;
                }
                switch(nextDir)
                {
                case 0:
                    stepX -= 22;
                    break;

                case 1:
                    stepX += 22;
                    break;

                case 2:
                    stepY -= 22;
                    break;

                case 3:
                    stepY += 22;
                    break;
                }
                targetX = stepX;
                targetY = stepY;
                cellX = stepX / 22;
                cellY = stepY / 22;
                int prevPixelX = activeUnit.xPos;
                int prevPixelY = activeUnit.yPos;
                activeUnit.xPos = targetX << 10;
                activeUnit.yPos = targetY << 10;
                bestScore = 0;
                bestValue = 0;
                healScore = 0;
                // Leaves the best fields describing that trial square, which executeOrders later
                // reads.
                evaluateCandidates(false, false);
                activeUnit.xPos = prevPixelX;
                activeUnit.yPos = prevPixelY;
            } while(bestScore <= 0 || (activeUnit.mode != 1 || bestValue < 60) && (activeUnit.mode == 1 || bestValue < 40)
                    || (weapon = bestIsPrimary ? activeUnit.mainWeapon : activeUnit.offHand) >= 21 && weapon < 28);
            // The loop moved targetX, targetY and the grid mark to trial squares; these lines
            // return them to the real square.
            targetX = activeUnit.xPos >> 10;
            targetY = activeUnit.yPos >> 10;
            pathGrid.mark(targetX, targetY, false);
            if(step - 1 >= 0)
            {
                // Writes -1 just below the accepted step, the same end marker the loop above stops
                // on.
                Battle.moveDirs[step - 1] = -1;
            }
        }
        map.confirmMove();
    }

	/**
	 * Carries out the decision that chooseAction left in the best and heal fields. It is also
	 * called directly when the unit is already on the right square.
	 */
	public final void executeOrders()
	{
		// Same shortcut as in chooseAction, which keeps the two paths in agreement.
		if(GameCanvas.progress == 22 && activeUnit.mode == 5)
		{
			map.attack(myUnits[0], activeUnit.mainWeapon);
			return;
		}
		if(actionDone)
		{
			finishTurn();
			return;
		}
		// For mode 4 a reachable heal target outranks any attack.
		if(activeUnit.mode == 4 && healScore >= 100)
		{
			map.assist(enemyUnits[healIndex], activeUnit.offHand);
			return;
		}
		// The same thresholds chooseAction uses: 20 in mode 2 and 40 in the other modes.
		if(bestScore > healScore && (activeUnit.mode != 2 && bestValue >= 40 || activeUnit.mode == 2 && bestValue >= 20))
		{
			byte rivalWeapon = bestIsPrimary ? activeUnit.mainWeapon : activeUnit.offHand;
			// A weapon with ammoCost above 0 attacks from where the unit stands; any other needs
			// the target orthogonally adjacent.
			if(Battle.itemStats[rivalWeapon].ammoCost > 0)
			{
                Hero rivalUnit;
				if(bestIndex < myUnits.length)
                {
                    rivalUnit = myUnits[bestIndex];
                } else
                {
                    rivalUnit = enemyUnits[bestIndex - myUnits.length];
                }
                map.attack(rivalUnit, rivalWeapon);
			} else
            {
                // 22528 is 22 << 10, one cell in fixed-point units; a unit at xPos 45056 has side
                // neighbours at 22528 and 67584, and the tests need exact equality.
                int prevX = activeUnit.xPos - 22528;
                int nextX = activeUnit.xPos + 22528;
                int prevY = activeUnit.yPos - 22528;
                int nextY = activeUnit.yPos + 22528;
                Hero targetUnit;
                if(bestIndex < myUnits.length)
                {
                    targetUnit = myUnits[bestIndex];
                } else
                {
                    targetUnit = enemyUnits[bestIndex - myUnits.length];
                }
                if(targetUnit.xPos == prevX && targetUnit.yPos == activeUnit.yPos || targetUnit.xPos == nextX && targetUnit.yPos == activeUnit.yPos || targetUnit.xPos == activeUnit.xPos && targetUnit.yPos == prevY || targetUnit.xPos == activeUnit.xPos && targetUnit.yPos == nextY)
                {
                    Hero dmgUnit;
                    if(bestIndex < 4)
                    {
                        dmgUnit = myUnits[bestIndex];
                    } else
                    {
                        dmgUnit = enemyUnits[bestIndex - 4];
                    }
                    map.attack(dmgUnit, rivalWeapon);
                } else
                {
                    finishTurn();
                }
            }
		} else
		if(healScore > bestScore && healScore > 200)
		{
            map.assist(enemyUnits[healIndex], activeUnit.offHand);
		} else
        {
            finishTurn();
        }
    }

    /**
     * Adds mainWeapon's energyGain, as an unsigned byte, to maxEnergy. Stages up to 4 and from 7 also
     * ground the unit.
     */
    private void finishTurn()
    {
        activeUnit.maxEnergy += Battle.itemStats[activeUnit.mainWeapon].energyGain & 255;
        // unitClass 5 and 6 are the only values left ungrounded.
        if(activeUnit.unitClass <= 4 || activeUnit.unitClass >= 7)
        {
            activeUnit.grounded = true;
        }
        Battle.settle(activeUnit, 0);
        map.cancelMove();
    }

	/**
	 * Looks for a square next to a column tile (tile 30 to 126 whose columnType is 61 to 86)
	 * within 3 cells of the active unit that is free of living myUnits on its side. Each such
	 * square is scored by moving the unit there, running evaluateCandidates and moving it back,
	 * and the winner is kept by mode rules. Returns false when nothing usable is found or when,
	 * outside mode 2, the current square wins with bestValue under 40; otherwise it acts or moves
	 * and returns true.
	 */
	private boolean tryBetterSquare()
	{
		int bestCellX = 0;
		int bestCellY = 0;
		int bestSeen = 0;
		byte bestCount = 0;
		int minDx = 32767;
		int minDy = 32767;
		int bestPathDist = 32767;
		// Outside modes 2 and 4 the current square sets the baseline: the best target must come
		// from the primary slot, and its Manhattan pixel distance becomes the bound, for example
		// dx 44 and dy 22 give 66.
		if (activeUnit.mode != 2 && activeUnit.mode != 4)
		{
			evaluateCandidates(false, true);
			if (!bestIsPrimary)
				return false;
			Hero target;
			if (bestIndex < 4)
				target = myUnits[bestIndex];
			else
				target = enemyUnits[bestIndex-4];
			int px = target.xPos>>10;
			int py = target.yPos>>10;
			int dx;
			if ((dx = targetX-px)<0)
				dx = -dx;
			int dy;
			if ((dy = targetY-py)<0)
				dy = -dy;
			bestPathDist = dx+dy;
			bestScore = 0;
			bestValue = 0;
		}
		// Marks from the real square so open[] shows which candidate squares can be reached.
		pathGrid.mark(targetX, targetY, false);
		for(int ty = cellY-3; ty <= cellY+3; ty++)
		{
			for(int tx = cellX-3; tx <= cellX+3; tx++)
			{
				int idx;
				if (!(tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight))
				{
					idx = ty*mapWidth+tx;
				}
				else
					idx = -1;
				if (idx >= 0)
				{
					int tile;
					// Tile values 30 to 126 index map.columns at tile - 30.
					if ((tile = map.tiles[idx]) >= 30 && tile < 127)
					{
						short stage;
						if ((stage = map.columns[tile-30].columnType) >= 61 && stage < 87)
						{
							// which side of the column the active unit stands on
							int quadrant = 0;
							// Checks run in order, so an active unit sharing the column's row or
							// column lands in the first matching quadrant.
							if (cellX <= tx && cellY <= ty)
								quadrant = 0;
							else if (cellX >= tx && cellY <= ty)
								quadrant = 1;
							else if (cellX <= tx && cellY >= ty)
								quadrant = 2;
							else if (cellX >= tx && cellY >= ty)
								quadrant = 3;
							byte dirA = 0;
							byte dirB = 0;
							byte dirC = 0;
							byte dirD = 0;
							// Sorts each living myUnits entry below map.unitCount into a quadrant
							// around the column: 0 has smaller x and y, 1 larger x and smaller y,
							// 2 smaller x and larger y, 3 larger x and y. A unit in the column's
							// row or column is split by the active unit's quadrant, and one on the
							// column cell itself counts as 0.
							for (int u = 0; u < map.unitCount; u++)
							{
								Hero unit = myUnits[u];
								if (unit.health > 0)
								{
									int px = unit.xPos>>10;
									int py = unit.yPos>>10;
									int x = px/22;
									int y = py/22;
									int dir = 0;
									if (x < tx && y < ty)
										dir = 0;
									if (x > tx && y < ty)
										dir = 1;
									if (x < tx && y > ty)
										dir = 2;
									if (x > tx && y > ty)
										dir = 3;
									if (x < tx && y == ty)
									{
										if (quadrant != 0 && quadrant != 1)
											dir = 2;
										else
											dir = 0;
									}
									else if (x > tx && y == ty)
									{
										if (quadrant != 0 && quadrant != 1)
											dir = 3;
										else
											dir = 1;
									}
									else if (x == tx && y < ty)
									{
										if (quadrant != 0 && quadrant != 2)
											dir = 1;
										else
											dir = 0;
									}
									else if (x == tx && y > ty)
									{
										if (quadrant != 0 && quadrant != 2)
											dir = 3;
										else
											dir = 2;
									}
									if (dir == 0)
										dirA++;
									else if (dir == 1)
										dirB++;
									else if (dir == 2)
										dirC++;
									else if (dir == 3)
										dirD++;
								}
							}
							// dirs ends as 4 minus the number of occupied quadrants; units only in
							// quadrants 1 and 3 give 2.
							byte dirs = 4;
							if (dirA != 0)
								dirs = 3;
							if (dirB != 0)
								dirs--;
							if (dirC != 0)
								dirs--;
							if (dirD != 0)
								dirs--;
							// dirs 0 has no free side; dirs 4 sets no square in the branches
							// below, so no trial runs.
							if (dirs > 0)
							{
								int moveX = -1;
								int moveY = -1;
								// Two free quadrants select the orthogonal neighbour between them:
								// 0 and 1 free give the cell at ty - 1, 0 and 2 at tx - 1, 2 and 3
								// at ty + 1, 1 and 3 at tx + 1. A match in the second pair
								// overrides the first.
								if (dirs == 2)
								{
									if (dirA == 0 && dirB == 0 && pathGrid.open[(ty-1)*mapWidth+tx])
									{
										moveX = tx;
										moveY = ty-1;
									}
									else if (dirA == 0 && dirC == 0 && pathGrid.open[ty*mapWidth+tx-1])
									{
										moveX = tx-1;
										moveY = ty;
									}
									if (dirC == 0 && dirD == 0 && pathGrid.open[(ty+1)*mapWidth+tx])
									{
										moveX = tx;
										moveY = ty+1;
									}
									else if (dirB == 0 && dirD == 0 && pathGrid.open[ty*mapWidth+tx+1])
									{
										moveX = tx+1;
										moveY = ty;
									}
								}
								else if (dirs == 1)
								{
									// One free quadrant selects the diagonal neighbour inside it;
									// only quadrant 0 free gives (tx - 1, ty - 1).
									if (dirA == 0 && dirB != 0 && dirC != 0 && dirD != 0 && pathGrid.open[(ty-1)*mapWidth+tx-1])
									{
										moveX = tx-1;
										moveY = ty-1;
									}
									else if (dirA != 0 && dirB == 0 && dirC != 0 && dirD != 0 && pathGrid.open[(ty-1)*mapWidth+tx+1])
									{
										moveX = tx+1;
										moveY = ty-1;
									}
									if (dirA != 0 && dirB != 0 && dirC == 0 && dirD != 0 && pathGrid.open[(ty+1)*mapWidth+tx-1])
									{
										moveX = tx-1;
										moveY = ty+1;
									}
									if (dirA != 0 && dirB != 0 && dirC != 0 && dirD == 0 && pathGrid.open[(ty+1)*mapWidth+tx+1])
									{
										moveX = tx+1;
										moveY = ty+1;
									}
								}
								else if (dirs == 3)
								{
									// One occupied quadrant selects the diagonal opposite it:
									// quadrant 0 occupied gives (tx + 1, ty + 1), and later
									// matches overwrite earlier ones.
									if (dirA != 0 && pathGrid.open[(ty+1)*mapWidth+tx+1])
									{
										moveX = tx+1;
										moveY = ty+1;
									}
									else if (dirB != 0 && pathGrid.open[(ty+1)*mapWidth+tx-1])
									{
										moveX = tx-1;
										moveY = ty+1;
									}
									if (dirC != 0 && pathGrid.open[(ty-1)*mapWidth+tx+1])
									{
										moveX = tx+1;
										moveY = ty-1;
									}
									if (dirD != 0 && pathGrid.open[(ty-1)*mapWidth+tx-1])
									{
										moveX = tx-1;
										moveY = ty-1;
									}
								}
								if (moveX > -1 && moveY > -1)
								{
									// Everything changed for the trial is saved here and restored
									// before the comparison, so each trial starts from the real
									// square.
									int prevTargetX = targetX;
									int prevTargetY = targetY;
									int prevCellX = cellX;
									int prevCellY = cellY;
									int prevUnitX = activeUnit.xPos;
									int prevUnitY = activeUnit.yPos;
									cellX = moveX;
									cellY = moveY;
									targetX = cellX*22;
									targetY = cellY*22;
									activeUnit.setPosition(targetX<<10, targetY<<10);
									int prevScore = bestScore;
									int prevValue = bestValue;
									byte prevIndex = bestIndex;
									int found = 0;
									bestScore = 0;
									bestValue = 0;
									evaluateCandidates(false, false);
									// A result from the secondary slot counts as value 0.
									if (!bestIsPrimary)
										bestValue = 0;
									int newDist = 0;
									if(activeUnit.mode != 2 && activeUnit.mode != 4)
									{
										Hero other2;
										if (bestIndex < 4)
											other2 = myUnits[bestIndex];
										else
											other2 = enemyUnits[bestIndex-4];
										int px = other2.xPos>>10;
										int py = other2.yPos>>10;
										int fx;
										if ((fx = targetX-px) < 0)
											fx = -fx;
										int fy;
										if ((fy = targetY-py) < 0)
											fy = -fy;
										newDist = fx+fy;
									}
									targetX = prevTargetX;
									targetY = prevTargetY;
									cellX = prevCellX;
									cellY = prevCellY;
									activeUnit.setPosition(prevUnitX, prevUnitY);
									// evaluateCandidates re-marks the grid from trial positions,
									// so the mark from the real square is put back.
									pathGrid.mark(targetX, targetY, false);
									if (activeUnit.mode == 1)
									{
										// Mode 1 accepts a square scoring at least the best so far
										// and no farther from its target than the bound, or any
										// square with bestValue 60 or more.
										if ((bestScore >= bestSeen && newDist <= bestPathDist) || bestValue >= 60)
										{
											found = 1;
											bestSeen = bestScore;
											bestCellX = moveX;
											bestCellY = moveY;
										}
									}
									else if (activeUnit.mode == 2 || activeUnit.mode == 4)
									{
										// Modes 2 and 4 prefer more free quadrants; on an equal
										// count, a square strictly nearer the unit on both axes
										// wins.
										int dx;
										if ((dx = cellX-moveX) < 0)
											dx = -dx;
										int dy;
										if ((dy = cellY-moveY) < 0)
											dy = -dy;
										boolean res = false;
										if (dirs > bestCount)
										{
											minDx = dx;
											minDy = dy;
											bestCount = dirs;
											res = true;
										}
										else if (dirs == bestCount)
										{
											if (dx < minDx && dy < minDy)
											{
												minDx = dx;
												minDy = dy;
												res = true;
											}
											else if (dx == minDx && dy == minDy)
											{
												if (bestSeen > bestScore)
													res = true;
											}
										}
										if(res)
										{
											found = 1;
											bestSeen = bestScore;
											bestCellX = moveX;
											bestCellY = moveY;
										}
									}
									else if ((bestScore >= bestSeen && newDist <= bestPathDist) || bestValue >= 40)
									{
										// Other modes accept on the same score and distance test
										// as mode 1, or bestValue 40 or more.
										found = 1;
										bestSeen = bestScore;
										bestCellX = moveX;
										bestCellY = moveY;
									}
									if (found == 0)
									{
										// A rejected trial puts back the best fields of the last
										// accepted square.
										bestScore = prevScore;
										bestValue = prevValue;
										bestIndex = prevIndex;
									}
									else
									{
										// An accepted square becomes the new distance bound for
										// later trials.
										bestPathDist = newDist;
									}
								}
							}
						}
					}
				}
			}
		}
		if(bestSeen > 0)
		{
			// Returning false lets chooseAction go on with its own scoring.
			if(bestCellX == cellX && bestCellY == cellY && activeUnit.mode != 2 && bestValue < 40)
				return false;
			if(bestCellX == cellX && bestCellY == cellY)
			{
				// The winning square is the current one, so the orders run from here at once.
				executeOrders();
				return true;
			}
			map.moveCursor(bestCellX * 22, bestCellY * 22);
			map.confirmMove();
			return true;
		} else
        {
            return false;
        }
    }

    /**
     * Reads a short count, then for each script one skipped byte, an unsigned short length and
     * that many bytes. Any exception is dropped, leaving scripts read so far in place and later
     * slots null.
     */
    public static void loadScripts(DataInputStream inputStream)
    {
        try
        {
            scriptCount = inputStream.readShort();
            scripts = new byte[scriptCount][];
            scriptPositions = new byte[scriptCount];
            for(int i = 0; i < scriptCount; i++)
            {
                inputStream.skipBytes(1);
                scripts[i] = new byte[inputStream.readUnsignedShort()];
                inputStream.readFully(scripts[i]);
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Sets the list of script ids runScripts visits and rewinds every script to position 0; it
     * relies on scriptCount and scriptPositions from loadScripts.
     */
    public static void setScriptOrder(short[] scriptOrder)
    {
        UnitAi.scriptOrder = scriptOrder;
        for(int i = 0; i < scriptCount; i++)
        {
            UnitAi.scriptPositions[i] = 0;
        }

    }

    /**
     * Sets the position of scriptOrder[0] to its length, which runScripts treats as finished
     * because a script runs only while its position is below length - 1.
     */
    public static void resetScriptPosition(int index)
    {
        int scriptId = UnitAi.scriptOrder[0];
        UnitAi.scriptPositions[scriptId] = (byte)scripts[scriptId].length;
    }

	/**
	 * Visits scripts in scriptOrder. For each unfinished script the byte at its saved position is
	 * tested as a condition (opcodes 0 to 7); the first that holds hands the following bytes to
	 * runScript and returns its result. Any other byte at that position, including an action
	 * opcode and condition 1, moves on to the next script, and false is returned when nothing
	 * fires.
	 */
	public final boolean runScripts(Hero unit)
	{
		activeUnit = unit;
		int scriptId;
		for (int i = scriptId = 0; i < scriptOrder.length; scriptId = ++i)
		{
			scriptId = scriptOrder[i];
			byte[] script= scripts[scriptId];
			int pos;
			if ((pos = scriptPositions[scriptId]&255) < script.length-1)
			{
				byte op;
				// opcodes below 8 are conditions, the rest are actions
				if ((op = script[pos++]) < 8)
				{
					switch (op)
					{
					// Condition 0 holds unconditionally.
					case 0:
						return runScript(script,pos,scriptId);
					// Condition 2 holds when the given enemy has health of 0 or less. Conditions 3
					// and 4 hold when at least arg enemyUnits, or arg myUnits, are down.
					case 2:
						// The argument is an index into enemyUnits.
						byte arg = script[pos++];
						if (enemyUnits[arg].health <= 0)
							return runScript(script,pos,scriptId);
						break;
					case 3:
						arg = script[pos++];
						byte count = 0;
						int len = enemyUnits.length;
						while(--len >= 0)
							if (enemyUnits[len].health <= 0)
								count++;
						if (count >= arg)
							return runScript(script,pos,scriptId);
						break;
					case 4:
						arg = script[pos++];
						count = 0;
						len = myUnits.length;
						while(--len >= 0)
							if (myUnits[len].health <= 0)
								count++;
						if (count >= arg)
							return runScript(script,pos,scriptId);
						break;
					// Condition 5 holds for a living enemy at or below half its maxHealth in
					// integer division: maxHealth 45 gives 22.
					case 5:
						arg = script[pos++];
						if (enemyUnits[arg].health > 0)
						{
							int threshold = enemyUnits[arg].maxHealth*50/100;
							if (enemyUnits[arg].health <= threshold)
								return runScript(script,pos,scriptId);
						}
						break;
					// Condition 6 uses a quarter: maxHealth 45 gives 11.
					case 6:
						arg = script[pos++];
						if (enemyUnits[arg].health > 0)
						{
							int threshold = enemyUnits[arg].maxHealth*25/100;
							if (enemyUnits[arg].health <= threshold)
								return runScript(script,pos,scriptId);
						}
						break;
					// Condition 7 holds when map.alertLevel is 0.
					case 7:
						if (map.alertLevel == 0)
							return runScript(script,pos,scriptId);
						break;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Runs action opcodes (8 and up) from pos until a condition opcode or the end of the script,
	 * then saves the read position unless an action cleared savePos. Returns true only when opcode
	 * 9 left its move unfinished, and false otherwise, including for an opcode 9 naming another
	 * unit.
	 */
	private boolean runScript(byte[] script, int pos, int id)
	{
		int savePos = 1;
		int ok = 1;
		do
		{
			if(pos > script.length-1)
				break;
			byte op;
			if ((op = script[pos++]) < 8)
				break;
			switch (op)
			{
			// On first reach, opcode 8 only sets scriptFlag and ends the run without saving, so
			// the same condition leads back here next time and the spawn then reads its five
			// bytes.
			case 8:
				if (!map.scriptFlag)
				{
					map.scriptFlag = true;
					savePos = 0;
					pos = 32767;
				}
				else 
				{
					byte unitIndex = script[pos++];
					int spawnX = script[pos++]&255;
					int spawnY = script[pos++]&255;
					byte spawnSide = script[pos++];
					byte spawnMode = script[pos++];
					map.spawn(unitIndex,spawnX,spawnY,spawnSide,spawnMode);
				}
				break;
			// Moves enemy mover toward cell destX,destY. For any other unit the script stops
			// without saving, so it is retried on a later turn.
			case 9:
				// Path entries hold x in the low byte and y in the next byte.
				byte mover = script[pos++];
				int destX = script[pos++]&255;
				int destY = script[pos++]&255;
				if (activeUnit.equals(enemyUnits[mover]))
				{
					PathGrid.busy = false;
					int pixelX = destX*22;
					int pixelY = destY*22;
					int curX = activeUnit.xPos>>10;
					int curY = activeUnit.yPos>>10;
					boolean res = true;
					if(curX != pixelX || curY != pixelY)
					{
						pathGrid.findPath(curX, curY, pixelX, pixelY);
						PathGrid.busy = true;
						pathGrid.mark(curX, curY, false);
						int nextX = -1;
						int nextY = -1;
						int size = pathGrid.path.size();
						// Finds the highest-index entry that is not open; unless it is one of the
						// last two entries, the entry after it is used. If every entry is open,
						// the last one read is entry 0.
						while(--size >= 0)
						{
							short entry = ((Short) pathGrid.path.elementAt(size)).shortValue();
							nextX = entry & 255;
							nextY = entry >> 8 & 255;
							if(pathGrid.open[nextY * mapWidth + nextX])
								continue;
							if(size + 1 < pathGrid.path.size() - 1)
							{
								short nextEntry = ((Short) pathGrid.path.elementAt(size + 1)).shortValue();
								nextX = nextEntry & 255;
								nextY = nextEntry >> 8 & 255;
							}
							break;
						}
						if(nextX >= 0 && nextY >= 0)
						{
							map.moveCursor(nextX*22, nextY*22);
							map.confirmMove();
							if(nextX == destX && nextY == destY)
								res = true;
							else
								res = false;
						} 
						else
							res = true;
					}
					else
						res = true;
					// An unfinished move saves no position and makes runScript return true, so
					// chooseAction skips scoring and the same condition and move run again on a
					// later call.
					ok = 0;
					savePos = 0;
					if(res)
					{
						ok = 1;
						savePos = 1;
					}
				}
				else
					return false;
				break;
			case 10:
				byte modeUnit = script[pos++];
				byte newMode = script[pos++];
				// The argument indexes enemyUnits.
				enemyUnits[modeUnit].mode = newMode;
				break;
			case 11:
				byte speaker = script[pos++];
				byte text = script[pos++];
				Battle.trigger(speaker, text);
				break;
			// No break: opcode 15 reads its lock byte and then also the byte for turnLimit.
			case 15:
				// pos moves past the lock byte first, so script[pos - 1] is that byte; the lock is
				// set only when it equals 1.
				pos++;
				map.setLocked(script[pos-1] == 1);
			case 16:
				Battle.turnLimit = script[pos++];
				break;
			case 12:
				// Coordinates are read as signed bytes and passed straight to
				// UnitTable.findColumn.
				byte objectX = script[pos++];
				byte objectY = script[pos++];
				int columnIndex = UnitTable.findColumn(objectX, objectY);
				UnitTable.columns[columnIndex].enabled = true;
				break;
			case 13:
				byte warpX = script[pos++];
				byte warpY = script[pos++];
				// Cell coordinates times 22 give the pixel position warpTo receives.
				map.warpTo(warpX*22, warpY*22);
				break;
			case 14:
				// Warps to the unit's own pixel position, and phase 17 becomes 18 and 19 becomes
				// 20.
				map.warpTo(activeUnit.xPos>>10, activeUnit.yPos>>10);
				if (Battle.phase == 17)
					Battle.phase = 18;
				else if (Battle.phase == 19)
					Battle.phase = 20;
				break;
			}
		}
		while (true); 
		// Past the end, the stored position is at least length - 1, so the script counts as
		// finished. Otherwise pos - 1 points back at the condition opcode that stopped the loop:
		// for bytes 0, 10, 2, 1, 7 the run stops after reading the 7 at index 4 and stores 4, and
		// the next call tests condition 7.
		if (savePos != 0)
		{
			if (pos > script.length-1)
			{
				scriptPositions[id] = (byte)pos;
				actionDone = false;
			}
			else
				scriptPositions[id] = (byte)(pos-1);
		}
		if (ok == 0)
			return true;
		return false;
	}

    /**
     * Steps to an open orthogonal neighbour of the heal target. When the target is the active
     * unit itself, the orders are carried out at once.
     */
    private void moveTowardHealTarget()
    {
        // healIndex indexes enemyUnits, as scoreHeals set it.
        Hero targetUnit = enemyUnits[healIndex];
        int px = targetUnit.xPos >> 10;
        int py = targetUnit.yPos >> 10;
        if(!targetUnit.equals(activeUnit))
        {
            // Marks from the real square so open[] shows which neighbours are reachable.
            pathGrid.mark(targetX, targetY, false);
            // These locals hide the static fields of the same names.
            int targetCellX = px / 22;
            int targetCellY = py / 22;
            int nextCellX = -1;
            int nextCellY = -1;
            int bestDx = 0x7fffffff;
            int bestDy = 0x7fffffff;
            int tx = 0;
            int ty = 0;
            for(int i = 0; i < 4; i++)
            {
                switch(i)
                {
                case 0:
                    tx = targetCellX;
                    ty = targetCellY - 1;
                    break;

                case 1:
                    tx = targetCellX;
                    ty = targetCellY + 1;
                    break;

                case 2:
                    tx = targetCellX - 1;
                    ty = targetCellY;
                    break;

                case 3:
                    tx = targetCellX + 1;
                    ty = targetCellY;
                    break;
                }
                if(!pathGrid.open[ty * mapWidth + tx])
                {
                    continue;
                }
                int dx = cellX - tx;
                int dy = cellY - ty;
                if(dx < 0)
                {
                    dx = -dx;
                }
                if(dy < 0)
                {
                    dy = -dy;
                }
                // A neighbour must be strictly nearer on both axes; after one with dx 2 and dy 0,
                // a neighbour with dx 1 and dy 1 is not taken.
                if(dx < bestDx && dy < bestDy)
                {
                    bestDx = dx;
                    bestDy = dy;
                    nextCellX = tx;
                    nextCellY = ty;
                }
            }

            map.moveCursor(nextCellX * 22, nextCellY * 22);
            map.confirmMove();
        } else
        {
            executeOrders();
        }
    }

	/**
	 * Attacks the best target with the given weapon only when it sits exactly one cell away
	 * orthogonally in fixed-point terms (22528 is 22 << 10); otherwise moveTowardTarget moves the
	 * unit closer.
	 */
	private void tryAttackWith(int weapon)
	{
		int prevX = activeUnit.xPos-22528;
		int nextX = activeUnit.xPos+22528;
		int prevY = activeUnit.yPos-22528;
		int nextY = activeUnit.yPos+22528;
		Hero targetUnit;
		if (bestIndex < 4)
			targetUnit = myUnits[bestIndex];
		else
			targetUnit = enemyUnits[bestIndex-4];
		if(!(targetUnit.xPos == prevX && targetUnit.yPos == activeUnit.yPos || 
			targetUnit.xPos == nextX && targetUnit.yPos == activeUnit.yPos || 
			targetUnit.xPos == activeUnit.xPos && targetUnit.yPos == prevY || 
			targetUnit.xPos == activeUnit.xPos && targetUnit.yPos == nextY))
		{
			moveTowardTarget();
		}
		else
			map.attack(targetUnit,weapon);
	}

}
