/*
 * Builds an enemy battle unit from one fixed-length record of /monster.bin and handles its damage,
 * animation and damage display. init reads the record through readRecord, fills stats and two
 * skills, rolls one shared percentile against three minion chances, and adds the won minion
 * records and reward points to static fields that every Monster shares. Damage is chosen by the
 * target's elementCode: counterAttack sets 1 for the stat formula, and assist sets 2 after
 * sharedEffect.applyEffect so the effect's damage is used. drawBody and drawDamage are called once
 * per frame and step the frame index uid and the counter tick.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Monster extends BattleUnit
{
	/**
	 * Set to the index passed to init, which also goes into facing; it decides isSelected in init,
	 * and kind 11 is drawn with the last drawSprite flag set to true.
	 */
	public byte			kind;
	public static Sprite[] skills2 = new Sprite[23];

	/**
	 * Shared by all monsters and null until the first minion is won; each init appends zero to
	 * three records and never clears the array.
	 */
	public static PackedRecord[] minions = null;
	/**
	 * Running totals that each init adds to and never resets.
	 */
	public static short expReward = 0, goldReward = 0;
	public byte slot2;
	public byte attackRate, defenseRate, speedRate, moveRate;
	/**
	 * Static, so each init overwrites the values left by the previous monster.
	 */
	public static short baseExp, expGrowth;

	//minion references
	public short minionId1;
	/**
	 * A minion is added only when init's roll from GameCanvas.randomInt(0, 100) is below its
	 * chance.
	 */
	public byte minionChance1;

	public short minionId2;
	public byte minionChance2;
	public short minionId3;
	public byte minionChance3;

	/**
	 * Holds one raw record from readRecord until init has parsed it; init sets it back to null in
	 * finally.
	 */
	byte[] data = null;

	/**
	 * The damage is kept in turnCount so that drawDamage can show it; element codes other than 1
	 * and 2 leave hp unchanged.
	 */
	public void applyDamage(BattleUnit attacker)
	{
		switch (elementCode)
		{
		case 1:
			// Example: rank 3, attack 20 and defense 10 give 28, and a roll of 9 gives 28*9/10 =
			// 25 in integer division.
			turnCount = (15 + attacker.rank + attacker.attack - defense) * (GameCanvas.randomInt(9, 11)) / 10;
			if (turnCount < 5)
				turnCount = 5;
			isCritical = false;
			evadeSucceeded = false;
			// A critical hit doubles the damage and skips the evade roll; a successful evade sets
			// the damage to 0, below the floor of 5.
			if (rollCritical(attacker))
				turnCount *= 2;
			else if (rollEvade(attacker, this))
				turnCount = 0;
			hp -= turnCount;
			break;
		case 2:
			// The floor is written back into sharedEffect.damage itself, so it stays at 5 or more
			// for later reads; this case has no evade roll.
			if (sharedEffect.damage < 5)
				sharedEffect.damage = 5;
			turnCount = (int) sharedEffect.damage;
			evadeSucceeded = false;
			isCritical = false;
			if (rollCritical(attacker))
				turnCount *= 2;
			hp -= turnCount;
			break;
		}
	}

	public void updateAnimation()
	{
	}

	/**
	 * The effect is applied before applyDamage because damage case 2 reads sharedEffect.damage.
	 */
	public void assist(BattleUnit target)
	{
		targetIndex = 0;
		sharedEffect.applyEffect(this, target);
		target.elementCode = 2;
		target.applyDamage(this);
	}

	public void attackUnit(BattleUnit target)
	{
		//attack method
		targetIndex = 0;
		attackPower = attack;
		// counterAttack sets elementCode 1, so this normal attack uses the stat formula.
		counterAttack(target);
	}

	// Loads the fixed-size record of the given monster from /monster.bin into data.
	private void readRecord(int num)
	{
		// The file starts with a short that is skipped and a short record length, then the records
		// follow back to back; with length 40, record 3 starts after 4 + 120 bytes.
		DataInputStream raf = new DataInputStream(getClass().getResourceAsStream("/monster.bin"));
		try
		{
			raf.readShort();
			short length = raf.readShort();
			raf.skipBytes(num * length);//skipping the earlier records
			data = new byte[length];
			raf.readFully(data, 0, data.length);
			raf.close();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			raf = null;
		}
	}

	/**
	 * The reads below must follow the record layout: 3 bytes, 10 shorts, 4 bytes, then three
	 * short-and-byte pairs, 36 bytes in all.
	 */
	public void init(byte i)
	{
		heroId = 3;
		readRecord(i);
		DataInputStream bangalore = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			facing = i;
			kind = facing;

			switch (kind)
			{
			case 3:
			case 11:
			case 13:
			case 16:
			case 20:
			case 22:
			case 31:
			case 35:
				isSelected = true;
				break;
			default:
				isSelected = false;
				break;
			}

			typeCode = 5;
			column = bangalore.readByte();
			slot = bangalore.readByte();
			rank = bangalore.readByte();
			maxHp = bangalore.readShort();
			maxMp = bangalore.readShort();
			hp = maxHp;
			mp = maxMp;
			attack = bangalore.readShort();
			defense = bangalore.readShort();
			agility = bangalore.readShort();
			luck = bangalore.readShort();
			speed = bangalore.readShort();
			critRate = bangalore.readShort();
			baseExp = bangalore.readShort();
			expGrowth = bangalore.readShort();

			skills = new Skill[2];

			attackRate = bangalore.readByte();
			// Only attackRate and speedRate become skills; defenseRate and moveRate are only
			// stored.
			skills[0] = new Skill(attackRate);

			defenseRate = bangalore.readByte();
			speedRate = bangalore.readByte();
			skills[1] = new Skill(speedRate);
			moveRate = bangalore.readByte();
			minionId1 = bangalore.readShort();
			minionChance1 = bangalore.readByte();

			minionId2 = bangalore.readShort();
			minionChance2 = bangalore.readByte();

			minionId3 = bangalore.readShort();
			minionChance3 = bangalore.readByte();
			wait = 0;
			bangalore.close();
			// One roll is tested against all three chances; with a roll of 40 and chances 50, 30
			// and 60, the first and third minions are taken.
			int percentile = GameCanvas.randomInt(0, 100);
			short id1 = -1;
			short id2 = -1;
			short id3 = -1;
			if (percentile < minionChance1)
			{
				id1 = minionId1;
			}
			if (percentile < minionChance2)
			{
				id2 = minionId2;
			}
			if (percentile < minionChance3)
			{
				id3 = minionId3;
			}
			// A chance can pass and still add nothing when its id is negative; records are
			// appended in the order id1, id2, id3, each by copying into an array one slot longer.
			if (id1 >= 0)
			{
				if (minions == null)
				{
					minions = new PackedRecord[1];
					minions[0] = new PackedRecord();
					minions[0].loadRecord(id1);
				}
				else
				{
					PackedRecord[] itemList = new PackedRecord[minions.length + 1];
					System.arraycopy(minions, 0, itemList, 0, minions.length);
					itemList[itemList.length - 1] = new PackedRecord();
					itemList[itemList.length - 1].loadRecord(id1);
					minions = null;
					minions = itemList;
				}
			}

			if (id2 >= 0)
			{
				if (minions == null)
				{
					minions = new PackedRecord[1];
					minions[0] = new PackedRecord();
					minions[0].loadRecord(id2);
				}
				else
				{
					PackedRecord[] itemList = new PackedRecord[minions.length + 1];
					System.arraycopy(minions, 0, itemList, 0, minions.length);
					itemList[itemList.length - 1] = new PackedRecord();
					itemList[itemList.length - 1].loadRecord(id2);
					minions = null;
					minions = itemList;
				}
			}

			if (id3 >= 0)
			{
				if (minions == null)
				{
					minions = new PackedRecord[1];
					minions[0] = new PackedRecord();
					minions[0].loadRecord(id3);
				}
				else
				{
					PackedRecord[] itemList = new PackedRecord[minions.length + 1];
					System.arraycopy(minions, 0, itemList, 0, minions.length);
					itemList[itemList.length - 1] = new PackedRecord();
					itemList[itemList.length - 1].loadRecord(id3);
					minions = null;
					minions = itemList;
				}
			}
			// Only heroes that are both active and moving count; if none of them do, highestRank
			// stays 0.
			byte highestRank = 0;
			for (int j = 0; j < GameScreen.heroCount; j++)
				if (((BattleUnit) (GameScreen.heroes[j])).isActive && GameScreen.heroes[j].isMoving && (highestRank < GameScreen.heroes[j].rank))
					highestRank = GameScreen.heroes[j].rank;
			// Example: baseExp 10, rank 4 and highestRank 7 give 10 + 2*(-3) = 4, and the result
			// is never less than 1.
			short exp = (short) (baseExp + (2 * (rank - highestRank)));
			if (exp < 1)
				exp = 1;
			// The rank-adjusted value goes into goldReward and expGrowth goes into expReward.
			goldReward += exp;
			expReward += expGrowth;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			data = null;
			bangalore = null;
		}
	}

	public void drawBody()
	{
		int dx = 0, dy = 0, drawX = 0, drawY = 0;
		// Gives the current hero's place counted from the back of the party, which picks a row of
		// ROUTES.
		int bow = GameScreen.partySize - GameScreen.heroes[BattleScene.heroIndex].formationIndex - 1;
		switch (typeCode)
		{
		case 8:
			if ((sharedEffect != null) && (GameScreen.canvas.battleScene.attackMode == 1))
			{
				if (sharedEffect.mode == 1)
				{
					// The offset grows with frameCounter toward the route point, mirrored by 240 -
					// 48; with x 50 and route x 40 the full gap is 102, so frameCounter 2 gives
					// 51.
					dx = (240 - 48 - POSITIONS[slot2][0] - ROUTES[0][0][0]) * BattleScene.frameCounter / 4;
					dy = (ROUTES[0][0][1] - POSITIONS[slot2][1]) * BattleScene.frameCounter / 4;
				}
			}
			else if ((sharedEffect != null) && (GameScreen.canvas.battleScene.attackMode == 2))
			{
				if (sharedEffect.mode == 1)
				{
					dx = (240 - 48 - POSITIONS[slot2][0] - ROUTES[GameScreen.partySize - 1][bow][0]) * BattleScene.frameCounter / 4;
					dy = (ROUTES[GameScreen.partySize - 1][bow][1] - POSITIONS[slot2][1]) * BattleScene.frameCounter / 4;
				}
			}
			else
			{
				if (!BattleScene.selectedMonster.isSelected)
				{
					dx = (240 - 48 - POSITIONS[slot2][0] - ROUTES[GameScreen.partySize - 1][bow][0]) * BattleScene.frameCounter / 4;
					dy = (ROUTES[GameScreen.partySize - 1][bow][1] - POSITIONS[slot2][1]) * BattleScene.frameCounter / 4;
				}
			}
			break;
		}
		// Cases 2 and 3 below replace this value.
		posY = (short) (POSITIONS[slot2][1] + dy);
		//overrides
		switch (typeCode)
		{
		case 2:
			if (!BattleScene.selectedMonster.isSelected)
				posY = GameScreen.heroes[BattleScene.heroIndex].posY;
			break;
		case 3:
			if (sharedEffect.mode == 1)
			{
				if (GameScreen.canvas.battleScene.attackMode == 1)
					posY = ROUTES[0][0][1];
				else
					posY = GameScreen.heroes[BattleScene.heroIndex].posY;
			}
			break;
		}
		// Taking slot2 modulo the table length makes any non-negative slot2 pick an entry.
		BattleScene.animTable[slot2 % BattleScene.animTable.length].setAction(frameX);
		// When the action changes, the frame index goes back to 0 so the new action starts at its
		// first frame.
		if (lastHit != frameX)
		{
			lastHit = frameX;
			uid = 0;
		}
		BattleScene.animTable[slot2 % BattleScene.animTable.length].setFrame(uid);
		switch (typeCode)
		{
		case 2:
		case 3:
		case 11:
			if ((sharedEffect != null) && (GameScreen.canvas.battleScene.attackMode == 1))
			{
				if (sharedEffect.mode == 0)
				{
					drawX = POSITIONS[slot2][0];
					drawY = POSITIONS[slot2][1];
				}
				else
				{
					drawX = (240 - ROUTES[0][0][0] - 48);
					drawY = ROUTES[0][0][1];
				}
			}
			else if ((sharedEffect != null) && (GameScreen.canvas.battleScene.attackMode == 2))
			{
				if (sharedEffect.mode == 0)
				{
					drawX = POSITIONS[slot2][0];
					drawY = POSITIONS[slot2][1];
				}
				else
				{
					drawX = (240 - ROUTES[GameScreen.partySize - 1][bow][0] - 48);
					drawY = ROUTES[GameScreen.partySize - 1][bow][1];
				}
			}
			else
			{
				if (BattleScene.selectedMonster.isSelected)
				{
					drawX = POSITIONS[slot2][0];
					drawY = POSITIONS[slot2][1];
				}
				else
				{
					drawX = (240 - ROUTES[GameScreen.partySize - 1][bow][0] - 48);
					drawY = ROUTES[GameScreen.partySize - 1][bow][1];
				}
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 12:
		case 13:
			drawX = POSITIONS[slot2][0];
			drawY = POSITIONS[slot2][1];
			break;
		case 8:
			drawX = POSITIONS[slot2][0] + dx;
			drawY = POSITIONS[slot2][1] + dy;
			break;
		}
		if (kind == 11)
			GameScreen.drawSprite(BattleScene.animTable[slot2 % BattleScene.animTable.length], /*x */drawX, /*y*/drawY, -1, true);
		else
			GameScreen.drawSprite(BattleScene.animTable[slot2 % BattleScene.animTable.length], /*x */drawX, /*y*/drawY, -1, false);

		// Moves to the next frame and wraps at the action's frame count.
		uid = (uid + 1) % BattleScene.animTable[slot2 % BattleScene.animTable.length].frameCount();
	}

	/**
	 * Draws the effect first, then the damage number, whose image is picked by sign and by
	 * critical; the critical image appears only from tick 8, and tick grows on every call.
	 */
	public void drawDamage()
	{
		drawAt(POSITIONS[slot2][0], POSITIONS[slot2][1]);
		switch (typeCode)
		{
		case 4:
			if (evadeSucceeded)
			{
				// For typeCode 4 an evade is checked first and shows an icon in place of a number.
				drawCountIcons(POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[3], tick);
			}
			else if (isCritical && (tick >= 8))
			{
				if (turnCount < 0)
					drawNumber(-turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[7], tick);
				else
					drawNumber(turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[5], tick);
			}
			else
			{
				if (turnCount < 0)
					drawNumber(-turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[6], tick);
				else
					drawNumber(turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[4], tick);
			}
			tick++;
			break;
		case 10:
			if (isCritical && (tick >= 8))
			{
				if (turnCount < 0)
					drawNumber(-turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[7], tick);
				else
					drawNumber(turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[5], tick);
			}
			else
			{
				if (turnCount < 0)
					drawNumber(-turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[6], tick);
				else
					drawNumber(turnCount, POSITIONS[slot2][0] + 20, POSITIONS[slot2][1], GameScreen.tabImages[4], tick);
			}
			tick++;
			break;
		}
	}

	/**
	 * For typeCode 4 the sprite depends on the acting unit: type 3 uses the shared effect's sprite
	 * and type 2 uses effects[14].
	 */
	public void drawAt(int i, int j)
	{
		switch (typeCode)
		{
		case 4:
			if (BattleScene.currentUnit.typeCode == 3)
				GameScreen.drawSprite(BattleScene.effects[sharedEffect.effectId], i, j, BattleScene.currentUnit.targetIndex, false);
			else if (BattleScene.currentUnit.typeCode == 2)
				GameScreen.drawSprite(BattleScene.effects[14], i, j, BattleScene.currentUnit.targetIndex, false);
			break;
		case 10:
			GameScreen.drawSprite(BattleScene.effects[sharedEffect.effectId], i, j, BattleScene.currentUnit.targetIndex, false);
			break;
		}
	}

	/**
	 * This and the empty overrides below do nothing when shared battle code calls them on a
	 * monster.
	 */
	public void setAction(short action, byte param)
	{
	}

	public void resetStats()
	{
	}

	public void setDirection(byte isForward)
	{
	}

	public void equip(PackedRecord first, PackedRecord second, PackedRecord third, PackedRecord fourth)
	{
	}

	public void endTurn()
	{
	}

	public void resetState()
	{
	}

	public void levelUp()
	{
	}

	public void clearBuffs()
	{
	}

	public void setState(byte state)
	{
	}

	public void playDeathAnimation()
	{
	}

	public void counterAttack(BattleUnit target)
	{
		// Sets code 1 before the call so the target's applyDamage uses the stat-based formula.
		target.elementCode = 1;
		target.applyDamage(this);
	}
}
