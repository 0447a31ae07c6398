import java.util.Random;

/**
 * One unit in a battle: a hero (slots 0-2, ally) or a monster (slots 3-5). BattleScene builds the
 * units in initHeroes / initMonsters and reads and writes the fields directly; the only logic
 * here is the damage of a normal attack and of a skill.
 */
public class Combatant {
   /** Chance in percent that a normal attack is critical (BattleScene then takes 3x the hp). */
   public static final int CRITICAL_CHANCE = 10;

   private static Random random = new Random();

   // Slot state: empty marks a hero slot with no hero in it (hp stays 0)
   public boolean empty;
   public boolean ally;
   public boolean dead;

   // Hero id or monster image id, screen position, unit slot (0-5) and position in the party list
   public int imageId;
   public int x;
   public int y;
   public int slot;
   public int partyIndex;
   public String name;

   // Stats
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int attack;
   public int defense;
   public int magicAttack;
   public int magicDefense;
   public int agility;
   public int level;

   // Skills, one entry per skill: effect sprite id, damage bonus, outcome kind, mp cost, name id
   public int[] skillEffectIds;
   public int[] hitBonuses;
   public int[] skillOutcomes;
   public int[] skillCosts;
   public int[] skillNameIds;
   public int skillCount;
   /** Skill in use; hitBonuses[skillIndex] is read by skillDamage. */
   public int skillIndex;

   // Passive effects of a hero's accessory, and the counterattack flag
   public boolean poisonImmune;
   public boolean sleepImmune;
   public boolean regenerate;
   public boolean statusImmune;
   public boolean quickRecovery;
   public boolean counterAttack;

   // Monster rewards; dropItem -1 means no drop
   public int expReward;
   public int goldReward;
   public int dropItem = -1;
   public int dropCount;
   public int attackEffectId;

   // Battle state: BattleScene's per-unit action state, status 0 none / 1 poison / 2 weakened /
   // 3 asleep with the turns left, and the portrait column (0 normal, 2 hurt, 3 dead)
   public int actionState;
   public int status;
   public int statusTurns;
   public int portraitFrame;

   // Power-up skill: doubles attack while powerTurns lasts
   public boolean powered;
   public int powerTurns;

   /** Set by attackDamage; true when that attack was critical. */
   public boolean critical;

   /**
    * Damage of a normal attack on target, never below 1. The attack is doubled while powered and
    * halved in status 2, then half of the target's defence is taken off and up to a quarter more
    * is added at random. Also rolls critical. Example: attack 20 on defence 10 gives 15 to 18.
    */
   public int attackDamage(Combatant target) {
      int power = attack;
      if (powered) {
         power *= 2;
      }
      if (status == 2) {
         power /= 2;
      }
      critical = random.nextInt(100) < CRITICAL_CHANCE;
      return spread(power - target.defense / 2);
   }

   /**
    * Damage of the skill at skillIndex on target, never below 1: magicAttack plus the skill's hit
    * bonus, less half of the target's magic defence, with the same random spread. Skills are
    * never critical.
    */
   public int skillDamage(Combatant target) {
      int power = magicAttack;
      if (hitBonuses != null && skillIndex >= 0 && skillIndex < hitBonuses.length) {
         power += hitBonuses[skillIndex];
      }
      critical = false;
      return spread(power - target.magicDefense / 2);
   }

   // At least 1, plus 0..base/4 at random
   private static int spread(int base) {
      if (base < 1) {
         base = 1;
      }
      return base + random.nextInt(base / 4 + 1);
   }
}
