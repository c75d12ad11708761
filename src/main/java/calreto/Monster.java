/*
 * Reads a line-oriented monster definition file into Monster records and renders each one as a
 * readable spoiler paragraph. load() scans the input and dispatches each recognised line prefix to
 * a private setter on the current record, calling finish() when the next N: line or the end of
 * input closes a record. Flag codes are not translated while loading; they are grouped under a
 * heading prefix in flagAccum, and entryText() turns them into text through the static lookup
 * maps. Drop-related flags and ratios go to a nested TreasureSpec, which builds the drop sentence.
 * Every constructed Monster is also registered in the shared static ENTRIES list, which get()
 * searches.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Monster
		implements SpoilerEntry
  {
	/**
	 * Shared registry that every constructor call appends to; load() clears it before reading, so
	 * it holds only the records from the most recent load plus any constructed since.
	 */
	public static final List /* Monster */ ENTRIES = new ArrayList();
	private static final Map ATTACK_TYPES = new HashMap();
	private static final Map DAMAGE_TYPES = new HashMap();
	private static final Map MON_TYPE = new HashMap();
	private static final Map APPEARS = new HashMap();
	private static final Map IS = new HashMap();
	private static final Map DOESNT = new HashMap();
	private static final Map CAN = new HashMap();
	private static final Map CANT = new HashMap();
	private static final Map HURT = new HashMap();
	private static final Map RESISTS = new HashMap();
	private static final Map SUSCEP = new HashMap();
	private static final Map HIDE = new HashMap();
	private static final Map GENERAL = new HashMap();
	private static final Map FIRES = new HashMap();
	private static final Map BREATHES = new HashMap();
	private static final Map SPELLS = new HashMap();
	/**
	 * Parallel to FLAG_GRP_PFX: index j pairs a code-to-text map with its heading. Index 4 is null
	 * because attacks are formatted in addAttack and have no code lookup, so addFlag skips that
	 * slot. Index 0 ("Can appear") is printed separately in entryText.
	 */
	private static final Map FLAG_GRPS[]={
			APPEARS, IS, DOESNT, CANT, null, CAN, HURT, RESISTS, SUSCEP, HIDE, GENERAL, FIRES, BREATHES, SPELLS
		};
	/**
	 * Headings double as the keys of flagAccum, so accumFlag, commaList and entryText must all use
	 * exactly these strings, including the trailing ": " on "Attacks: ".
	 */
	private static final String FLAG_GRP_PFX[]={
			"Can appear", "Monster is", "Doesn't", "Can't be", "Attacks: ",
			"Can", "Hurt by", "Resists", "Susceptible to", "Concealed by",
			"", "Fires", "Breathes", "Spells"
		};
	/**
	 * Indexed by randMove, which counts random-move percentage in steps of 25; for example RAND_25
	 * plus RAND_50 gives 1 + 2 = 3, "(very random)".
	 */
	private static final String RAND_MOVES[]={"", " (slightly random)", " (random)", " (very random)"};
	/**
	 * Fills the lookup maps once at class load. Keys are the raw codes from the data file, values
	 * are the display text.
	 */
	static
	  {
		ATTACK_TYPES.put("HIT", "hit");
		ATTACK_TYPES.put("TOUCH", "touch");
		ATTACK_TYPES.put("PUNCH", "punch");
		ATTACK_TYPES.put("KICK", "kick");
		ATTACK_TYPES.put("CLAW", "claw");
		ATTACK_TYPES.put("BITE", "bite");
		ATTACK_TYPES.put("STING", "sting");
		ATTACK_TYPES.put("BUTT", "butt");
		ATTACK_TYPES.put("CRUSH", "crush");
		ATTACK_TYPES.put("ENGULF", "engulf");
		ATTACK_TYPES.put("CHARGE", "charge");
		ATTACK_TYPES.put("CRAWL", "crawl");
		ATTACK_TYPES.put("DROOL", "drool");
		ATTACK_TYPES.put("SPIT", "spit");
		ATTACK_TYPES.put("EXPLODE", "explode");
		ATTACK_TYPES.put("GAZE", "gaze");
		ATTACK_TYPES.put("WAIL", "wail");
		ATTACK_TYPES.put("SPORE", "spore");
		ATTACK_TYPES.put("BEG", "beg");
		ATTACK_TYPES.put("INSULT", "insult");
		ATTACK_TYPES.put("MOAN", "moan");
		ATTACK_TYPES.put("SHOW", "sing");

		DAMAGE_TYPES.put("HURT", "damage");
		DAMAGE_TYPES.put("POISON", "poison");
		DAMAGE_TYPES.put("UN_BONUS", "disenchant");
		DAMAGE_TYPES.put("UN_POWER", "drain charges");
		DAMAGE_TYPES.put("EAT_GOLD", "steal money");
		DAMAGE_TYPES.put("EAT_ITEM", "steal item");
		DAMAGE_TYPES.put("EAT_FOOD", "steal food");
		DAMAGE_TYPES.put("EAT_LITE", "drain light");
		DAMAGE_TYPES.put("ACID", "acid");
		DAMAGE_TYPES.put("ELEC", "lightning");
		DAMAGE_TYPES.put("FIRE", "fire");
		DAMAGE_TYPES.put("COLD", "cold");
		DAMAGE_TYPES.put("BLIND", "blindness");
		DAMAGE_TYPES.put("CONFUSE", "confusion");
		DAMAGE_TYPES.put("TERRIFY", "fear");
		DAMAGE_TYPES.put("PARALYZE", "paralyze");
		DAMAGE_TYPES.put("LOSE_STR", "drain STR");
		DAMAGE_TYPES.put("LOSE_INT", "drain INT");
		DAMAGE_TYPES.put("LOSE_WIS", "drain WIS");
		DAMAGE_TYPES.put("LOSE_DEX", "drain DEX");
		DAMAGE_TYPES.put("LOSE_CON", "drain CON");
		DAMAGE_TYPES.put("LOSE_CHR", "drain CHA");
		DAMAGE_TYPES.put("LOSE_ALL", "drain all stats");
		DAMAGE_TYPES.put("SHATTER", "shatter");
		DAMAGE_TYPES.put("EXP_10", "drain exp [10d6+2%]");
		DAMAGE_TYPES.put("EXP_20", "drain exp [20d6+2%]");
		DAMAGE_TYPES.put("EXP_40", "drain exp [40d6+2%]");
		DAMAGE_TYPES.put("EXP_80", "drain exp [80d6+2%]");
		DAMAGE_TYPES.put("DISEASE", "disease");
		DAMAGE_TYPES.put("TIME", "time");
		DAMAGE_TYPES.put("INSANITY", "insanity");
		DAMAGE_TYPES.put("HALLU", "hallucination");
		DAMAGE_TYPES.put("PARASITE", "parasite");
		DAMAGE_TYPES.put("ABOMINATION", "abomination");
		MON_TYPE.put("BASEANGBAND", "standard Angband monster");
		MON_TYPE.put("ZANGBAND", "ZAngband monster");
		MON_TYPE.put("CTHANGBAND", "CthAngband monster");
		MON_TYPE.put("JOKEANGBAND", "joke monster");
		APPEARS.put("WILD_TOWN", "in town");
		APPEARS.put("WILD_SHORE", "on shore");
		APPEARS.put("WILD_OCEAN", "in ocean");
		APPEARS.put("WILD_WASTE", "in waste");
		APPEARS.put("WILD_WOOD", "in woods");
		APPEARS.put("WILD_VOLCANO", "in volcano");
		APPEARS.put("WILD_MOUNTAIN", "in mountain");
		APPEARS.put("WILD_GRASS", "in grass");
		APPEARS.put("WILD_SWAMP", "in swamp");
		IS.put("UNIQUE", "unique");
		IS.put("QUESTOR", "quest monster");
		IS.put("MALE", "male");
		IS.put("FEMALE", "female");
		IS.put("FORCE_DEPTH", "at depth");
		IS.put("FORCE_SLEEP", "sluggish");
		IS.put("FRIEND", "pack animal");
		IS.put("FRIENDS", "pack animal");
		IS.put("ESCORT", "escorted (single)");
		IS.put("ESCORTS", "escorted (multi)");
		IS.put("STUPID", "stupid");
		IS.put("SMART", "smart");
		IS.put("INVISIBLE", "invisible");
		IS.put("COLD_BLOOD", "cold-blooded");
		IS.put("EMPTY_MIND", "psi-blank");
		IS.put("WEIRD_MIND", "psi-weird");
		IS.put("ORC", "orc");
		IS.put("TROLL", "troll");
		IS.put("GIANT", "giant");
		IS.put("DRAGON", "dragon");
		IS.put("DEMON", "demon");
		IS.put("UNDEAD", "undead");
		IS.put("EVIL", "evil");
		IS.put("ANIMAL", "animal");
		IS.put("SPIDER", "spider");
		IS.put("NONLIVING", "non-living");
		IS.put("MORTAL", "mortal");
		IS.put("GOOD", "good");
		IS.put("NEUTRAL", "neutral");
		IS.put("AI_ANNOY", "annoying");
		IS.put("AQUATIC", "aquatic");
		IS.put("MIMIC", "mimic");
		IS.put("PET", "pet");
		IS.put("THUNDERLORD", "Thunderlord");
		IS.put("NAZGUL", "Nazgul");
		IS.put("POSSESSOR", "possessor");
		IS.put("DEATH_ORB", "death orb");
		IS.put("DOPPLEGANGER", "doppleganger");
		IS.put("AI_PLAYER", "controlled by player");
		IS.put("SPIRIT", "spirit");
		DOESNT.put("NEVER_BLOW", "attack");
		DOESNT.put("NEVER_MOVE", "move");
		CAN.put("MULTIPLY", "breed");
		CAN.put("REGENERATE", "regenerate");
		CAN.put("OPEN_DOOR", "open doors");
		CAN.put("BASH_DOOR", "bash doors");
		CAN.put("PASS_WALL", "pass through walls");
		CAN.put("KILL_WALL", "eat walls");
		CAN.put("KILL_TREES", "eat trees");
		CAN.put("MOVE_BODY", "push creatures");
		CAN.put("KILL_BODY", "eat creatures");
		CAN.put("TAKE_ITEM", "pick up items");
		CAN.put("KILL_ITEM", "eat items");
		CAN.put("CAN_FLY", "fly");
		CAN.put("CAN_SWIM", "swim");
		CAN.put("CAN_SPEAK", "speak");
		CANT.put("NO_DEATH", "killed");
		CANT.put("NO_TARGET", "targeted");
		HURT.put("HURT_LITE", "light");
		HURT.put("HURT_ROCK", "stone-to-mud");
		HURT.put("HURT_FIRE", "fire");
		HURT.put("HURT_COLD", "cold");
		RESISTS.put("IM_ACID", "acid");
		RESISTS.put("IM_ELEC", "lightning");
		RESISTS.put("IM_FIRE", "fire");
		RESISTS.put("IM_COLD", "cold");
		RESISTS.put("IM_POIS", "poison");
		RESISTS.put("RES_NETH", "nether");
		RESISTS.put("RES_WATE", "water");
		RESISTS.put("RES_PLAS", "plasma");
		RESISTS.put("RES_NEXU", "nexus");
		RESISTS.put("RES_DISE", "disenchant");
		RESISTS.put("NO_FEAR", "fear");
		RESISTS.put("NO_STUN", "stun");
		RESISTS.put("NO_CONF", "confusion");
		RESISTS.put("NO_SLEEP", "sleep");
		RESISTS.put("NO_CUT", "cuts");
		RESISTS.put("RES_TELE", "teleportation");
		SUSCEP.put("SUSCEP_FIRE", "fire");
		SUSCEP.put("SUSCEP_COLD", "cold");
		SUSCEP.put("SUSCEP_ACID", "acid");
		SUSCEP.put("SUSCEP_ELEC", "lightning");
		SUSCEP.put("SUSCEP_POIS", "poison");
		HIDE.put("CHAR_CLEAR", "floor");
		HIDE.put("CHAR_MULTI", "objects on floor");
		GENERAL.put("HAS_EGG", "oviparous");
		GENERAL.put("IMPRESED", "will become companion if hatched from egg");
		GENERAL.put("HAS_LITE", "carries light");
		GENERAL.put("DROP_CORPSE", "leaves corpse");
		GENERAL.put("DROP_SKELETON", "leaves skeleton");
		GENERAL.put("SPECIAL_GENE", "specially generated");
		GENERAL.put("REFLECTING", "reflects");
		GENERAL.put("AURA_FIRE", "fire aura");
		GENERAL.put("AURA_ELEC", "lightning aura");
		GENERAL.put("AURA_COLD", "cold aura");
		GENERAL.put("DG_CURSE", "causes DG curse");
		GENERAL.put("WYRM_PROTECT", "protected by Great Wyrm of Power");
		GENERAL.put("ELDRITCH_HORROR", "Eldritch horror");
		GENERAL.put("AI_SPECIAL", "quest AI");
		FIRES.put("ARROW_1", "arrow");
		FIRES.put("ARROW_2", "arrows");
		FIRES.put("ARROW_3", "missile");
		FIRES.put("ARROW_4", "missiles");
		FIRES.put("ROCKET", "rocket");
		BREATHES.put("BR_ACID", "acid");
		BREATHES.put("BR_ELEC", "lightning");
		BREATHES.put("BR_FIRE", "fire");
		BREATHES.put("BR_COLD", "cold");
		BREATHES.put("BR_POIS", "poison");
		BREATHES.put("BR_NETH", "nether");
		BREATHES.put("BR_LITE", "light");
		BREATHES.put("BR_DARK", "darkness");
		BREATHES.put("BR_CONF", "confusion");
		BREATHES.put("BR_SOUN", "sound");
		BREATHES.put("BR_CHAO", "chaos");
		BREATHES.put("BR_DISE", "disenchantment");
		BREATHES.put("BR_NEXU", "nexus");
		BREATHES.put("BR_TIME", "time");
		BREATHES.put("BR_INER", "inertia");
		BREATHES.put("BR_GRAV", "gravity");
		BREATHES.put("BR_SHAR", "shards");
		BREATHES.put("BR_PLAS", "plasma");
		BREATHES.put("BR_WALL", "force");
		BREATHES.put("BR_MANA", "mana");
		BREATHES.put("BR_DISI", "disintegration");
		BREATHES.put("BR_NUKE", "toxic stuff");
		SPELLS.put("SHRIEK", "shriek");
		SPELLS.put("BA_ACID", "acid ball");
		SPELLS.put("BA_ELEC", "lightning ball");
		SPELLS.put("BA_FIRE", "fire ball");
		SPELLS.put("BA_COLD", "cold ball");
		SPELLS.put("BA_POIS", "poison ball");
		SPELLS.put("BA_NETH", "nether ball");
		SPELLS.put("BA_WATE", "water ball");
		SPELLS.put("BA_MANA", "mana ball");
		SPELLS.put("BA_DARK", "darkness ball");
		SPELLS.put("BA_CHAO", "chaos ball");
		SPELLS.put("BA_NUKE", "toxic ball");
		SPELLS.put("DRAIN_MANA", "drain mana");
		SPELLS.put("MIND_BLAST", "mind blast");
		SPELLS.put("BRAIN_SMASH", "brain smash");
		SPELLS.put("CAUSE_1", "cause wounds (3d8)");
		SPELLS.put("CAUSE_2", "cause wounds (8d8)");
		SPELLS.put("CAUSE_3", "cause wounds (10d15)");
		SPELLS.put("CAUSE_4", "cause wounds (15d15) & cut (10d10)");
		SPELLS.put("BO_ACID", "acid bolt");
		SPELLS.put("BO_ELEC", "lightning bolt");
		SPELLS.put("BO_FIRE", "fire bolt");
		SPELLS.put("BO_COLD", "frost bolt");
		SPELLS.put("BO_POIS", "poison bolt");
		SPELLS.put("BO_NETH", "nether bolt");
		SPELLS.put("BO_WATE", "water bolt");
		SPELLS.put("BO_MANA", "mana bolt");
		SPELLS.put("BO_PLAS", "plasma bolt");
		SPELLS.put("BO_ICEE", "ice bolt");
		SPELLS.put("MISSILE", "magic missile");
		SPELLS.put("SCARE", "fear");
		SPELLS.put("BLIND", "blindness");
		SPELLS.put("CONF", "confusion");
		SPELLS.put("SLOW", "slow");
		SPELLS.put("HOLD", "paralyze");
		SPELLS.put("HASTE", "haste");
		SPELLS.put("HEAL", "heal");
		SPELLS.put("BLINK", "blink");
		SPELLS.put("TPORT", "tport");
		SPELLS.put("TELE_TO", "teleport to");
		SPELLS.put("TELE_AWAY", "teleport away");
		SPELLS.put("TELE_LEVEL", "teleport level");
		SPELLS.put("DARKNESS", "darkness");
		SPELLS.put("TRAPS", "create traps");
		SPELLS.put("FORGET", "amnesia");
		SPELLS.put("S_MONSTER", "summon monster");
		SPELLS.put("S_MONSTERS", "summon monsters");
		SPELLS.put("S_ANT", "summon ant");
		SPELLS.put("S_ANIMAL", "summon animals");
		SPELLS.put("S_ANIMALS", "summon animals");
		SPELLS.put("S_SPIDER", "summon spider");
		SPELLS.put("S_HOUND", "summon hound");
		SPELLS.put("S_HYDRA", "summon hydra");
		SPELLS.put("S_ANGEL", "summon angel");
		SPELLS.put("S_DEMON", "summon demon");
		SPELLS.put("S_UNDEAD", "summon undead");
		SPELLS.put("S_DRAGON", "summon dragon");
		SPELLS.put("S_HI_UNDEAD", "summon greater undead");
		SPELLS.put("S_HI_DRAGON", "summon ancient dragon");
		SPELLS.put("S_HI_DEMON", "summon greater demons");
		SPELLS.put("S_WRAITH", "summon wraith");
		SPELLS.put("S_UNIQUE", "summon unique");
		SPELLS.put("S_KIN", "summon kin");
		SPELLS.put("S_BUG", "summon Software bug");
		SPELLS.put("S_RNG", "summon RNG");
		SPELLS.put("S_THUNDERLORD", "summon Thunderlords");
		SPELLS.put("ANIM_DEAD", "animate dead (unimplemented)");
		SPELLS.put("HAND_DOOM", "Hand of Doom");
	  }
	/**
	 * Linear scan of ENTRIES by index number; returns the first match, or null when no loaded
	 * record has that idx.
	 */
	public static Monster get(int idx)
	  {
		for(int i=0; i<ENTRIES.size(); i++)
		  {
			Monster m = (Monster)ENTRIES.get(i);
			if(m.idx == idx)
				return m;
		  }
		return null;
	  }
	private final int idx;
	private final String name;
	private String attr = "<<unknown color>>";
	private String symbol = "<<unknown symbol>>";
	private String monType = "<<unknown monster type>>";
	private int speed = 0;
	private int randMove = 0;
	private int hp_dice = 0;
	private int hp_side = 0;
	private int notice = 0;
	private int ac = 0;
	private int sleepy = 0;
	private int level = 0;
	private int rarity = 0;
	/**
	 * Stored in tenths of a pound as read from the W: line; entryText divides by 10.0, so 150
	 * prints as 15.0 lbs.
	 */
	private int corpse_wgt_x10 = 0;
	private int exp = 0;
	private boolean forceMaxHP = false;
	private boolean forceDepth = false;
	private boolean powerfulBreath = false;
	private boolean wildOnly = false;
	private boolean wildToo = false;
	/**
	 * Set only through addSpecialGen, and only for special or unique monsters; when present it
	 * replaces the normal appearance line.
	 */
	private SpoilerEntry.SpecialGenLocation specialGen = null;
	private TreasureSpec treasure = new TreasureSpec();
	private String description = null;
	/**
	 * Six counts from the E: line, passed to Util.bodyParts for the possessor section.
	 */
	private int bodyParts[] = new int[6];
	/**
	 * Every code from F: and S: lines, including those consumed as type, colour, movement or
	 * treasure settings, so matches() can select on any of them.
	 */
	private final Set /* String */ flags = new HashSet();
	/**
	 * Denominator from a 1_IN_n spell token, shown in the Breathes and Spells headings as "(1/n)".
	 */
	private int spellRate = 0;
	/**
	 * Keyed by heading prefix. Entries are usually raw flag codes, translated at output time, but
	 * attacks and unrecognized flags hold finished text.
	 */
	private Map flagAccum = new HashMap(); // {String --> List{String}}

	/**
	 * Registers the new record in ENTRIES as a side effect, so constructing a Monster outside
	 * load() also makes it visible to get().
	 */
	public Monster(int idx, String name)
	  {
		this.idx = idx;
		this.name = name;
		ENTRIES.add(this);
	  }
	/**
	 * Creates the list for a heading on first use, so the order of entries under a heading follows
	 * the order the flags were read.
	 */
	private void accumFlag(String pfx, String entry)
	  {
		if(!flagAccum.containsKey(pfx))
			flagAccum.put(pfx, new ArrayList());
		((List)flagAccum.get(pfx)).add(entry);
	  }
	/**
	 * Looks up the accumulated list with the plain prefix before decorating it, because flagAccum
	 * is keyed by the undecorated heading. The list is null when nothing was ever accumulated
	 * under that heading.
	 */
	private String commaList(String pfx, Map flagText, boolean prependNL)
	  {
		List list = (List)flagAccum.get(pfx);
		boolean breathes = pfx.equals("Breathes");
		boolean spells = pfx.equals("Spells");
		// A POWERFUL monster gets a starred heading, and the rate follows it, so 1_IN_4 gives
		// "*Breathes* (1/4)".
		if(breathes && powerfulBreath)
			pfx = new StringBuffer("*").append(pfx).append("*").toString();
		// Spells additionally end with a colon, for example "Spells (1/6):", while Breathes has
		// none.
		if(spells || breathes)
		  {
			pfx = new StringBuffer(pfx).append(" (1/").append(spellRate).append(")").toString();
			if(spells)
				pfx = new StringBuffer(pfx).append(":").toString();
		  }
		return Util.commaList(pfx, list, flagText, prependNL);
	  }
	/**
	 * The colour letter is translated through Attr.COLOR; the symbol is stored as a one-character
	 * string, which matches() relies on for selecting by character.
	 */
	private void setAttrChar(char char_, char attr)
	  {
		this.attr = (String)Attr.COLOR.get(new Character(attr));
		symbol = Character.toString(char_);
	  }
	private void setBase1(int speed, int hp_dice, int hp_side, int notice, int ac, int sleepy)
	  {
		// Stores speed relative to 110, so a raw 120 becomes +10 and a raw 100 becomes -10.
		this.speed = speed - 110;
		this.hp_dice = hp_dice;
		this.hp_side = hp_side;
		this.notice = notice;
		this.ac = ac;
		this.sleepy = sleepy;
	  }
	private void setBase2(int level, int rarity, int corpse_wgt, int base_exp)
	  {
		this.level = level;
		this.rarity = rarity;
		corpse_wgt_x10 = corpse_wgt;
		exp = base_exp;
	  }
	/**
	 * Builds one attack phrase and files it under "Attacks: ". Unknown attack or damage codes are
	 * kept verbatim. For example, HIT/HURT/1d8 becomes "hit for damage (1d8)", while a damage code
	 * of "*" drops the whole "for …" part, so BEG with "*" becomes just "beg".
	 */
	private void addAttack(String atyp, String dtyp, String dice)
	  {
		StringBuffer buf = new StringBuffer();
		boolean okAttack = ATTACK_TYPES.containsKey(atyp);
		boolean okDamage = DAMAGE_TYPES.containsKey(dtyp);
		buf.append(okAttack ? (String)ATTACK_TYPES.get(atyp) : atyp);
		if(!dtyp.equals("*"))
		  {
			buf.append(" for ").append(okDamage ? (String)DAMAGE_TYPES.get(dtyp) : dtyp);
			// Dice are null for B: lines that match the no-damage pattern; only then is the
			// parenthesis omitted.
			if(dice != null)
				buf.append(" (").append(dice).append(")");
		  }
		accumFlag("Attacks: ", buf.toString());
	  }
	/**
	 * Consecutive D: lines are joined with single spaces into one paragraph.
	 */
	private void addDescr(String line)
	  {
		description = description == null ? line : new StringBuffer(description).append(" ").append(line).toString();
	  }
	private void addParts(String line)
	  {
		bodyParts = Util.intArray(line, 6);
	  }
	private void addTreasureRatios(String line)
	  {
		treasure.addRatios(line);
	  }
	/**
	 * Called from outside load(), so the record's flags must already be read. The location is kept
	 * only for SPECIAL_GENE or UNIQUE monsters, and a location with a prize is also handed to the
	 * treasure spec so the prize appears among the drops.
	 */
	public void addSpecialGen(SpoilerEntry.SpecialGenLocation loc)
	  {
		if(flags.contains("SPECIAL_GENE") || flags.contains("UNIQUE"))
		  {
			specialGen = loc;
			if(loc.getPrize() != null)
				treasure.addSpecialGen(loc);
		  }
	  }
	/**
	 * Files the code under the first heading whose map contains it, scanning in FLAG_GRPS order,
	 * so that order decides the heading for a code present in more than one map.
	 */
	private void addFlag(String flag, String unrecPfx)
	  {
		for(int j=0; j<FLAG_GRPS.length; j++)
		  {
			if(FLAG_GRPS[j] != null && FLAG_GRPS[j].containsKey(flag))
			  {
				accumFlag(FLAG_GRP_PFX[j], flag);
				return;
			  }
		  }
		// Codes found in no map keep their source prefix ("F:" or "S:") so the output shows which
		// kind of line they came from.
		accumFlag("Unrecognized flags: ", new StringBuffer(unrecPfx).append(flag).toString());
	  }
	/**
	 * Each code is tested against one branch after another and handled by the first that applies.
	 * Only codes that set no field and are not treasure flags are passed to addFlag for display.
	 */
	private void addFlags(String line)
	  {
		String flagIds[] = Util.flagArray(line);
		for(int i=0; i<flagIds.length; i++)
		  {
			String flag = flagIds[i];
			// Recorded before the branch chain so the selection set holds every code, even those
			// that only set a field.
			flags.add(flag);
			// A RAND_ code adds its percentage divided by 25 to randMove. SHAPECHANGER turns the
			// symbol into a multi-character phrase, which disables selection by character in
			// matches().
			if(MON_TYPE.containsKey(flag))
				monType = (String)MON_TYPE.get(flag);
			else
			if(Attr.ATTR.containsKey(flag))
				attr = (String)Attr.ATTR.get(flag);
			else
			if(flag.startsWith("RAND_"))
				randMove += Integer.parseInt(flag.substring(5)) / 25;
			else
			if(flag.equals("FORCE_MAXHP"))
				forceMaxHP = true;
			else
			if(flag.equals("POWERFUL"))
				powerfulBreath = true;
			else
			if(flag.equals("ONLY_DEPTH"))
				forceDepth = true;
			else
			if(flag.equals("WILD_ONLY"))
				wildOnly = true;
			else
			if(flag.equals("WILD_TOO"))
				wildToo = true;
			else
			if(flag.equals("SHAPECHANGER"))
				symbol = "random symbol";
			else
			if(!treasure.applyFlag(flag))
				addFlag(flag, "F:");
		  }
	  }
	/**
	 * A 1_IN_n token sets the casting rate rather than a spell. Every other token, including
	 * breaths, goes through addFlag, which places BR_ codes under Breathes and other known codes
	 * under Spells.
	 */
	private void addSpells(String line)
	  {
		String spellIds[] = Util.flagArray(line);
		for(int i=0; i<spellIds.length; i++)
		  {
			flags.add(spellIds[i]);
			if(spellIds[i].startsWith("1_IN_"))
				spellRate = Integer.parseInt(spellIds[i].substring(5));
			else
				addFlag(spellIds[i], "S:");
		  }
	  }
	/**
	 * Completes the appearance list once all lines of a record are read. load() calls it when the
	 * next N: line appears and again at end of input.
	 */
	private void finish()
	  {
		List appears = (List)flagAccum.get("Can appear");
		if(appears == null)
		  {
			appears = new ArrayList();
			flagAccum.put("Can appear", appears);
		  }
		// WILD_TOO with no explicit WILD_ places and no WILD_ONLY falls back to four default
		// wilderness places, stored as codes for APPEARS to translate.
		if(wildToo && !wildOnly && appears.isEmpty())
		  {
			appears.add("WILD_TOWN");
			appears.add("WILD_WOOD");
			appears.add("WILD_GRASS");
			appears.add("WILD_WASTE");
		  }
		// "in dungeon" is inserted first as literal text rather than a code, and only for monsters
		// not restricted to the wilderness.
		if(!wildOnly)
			appears.add(0, "in dungeon");
	  }
	public String entryName()
	  {
		return name;
	  }
	/**
	 * Output layout: a header line with colour, symbol and type; a stats line; level, rarity and
	 * exp; the appearance line; one line per flag group; drops; and optional description and
	 * possessor sections. Unrecognized flags always come last.
	 */
	public String entryText(SpoilerEntry.Modifiers mods)
	  {
		StringBuffer buf = new StringBuffer(name);
		// A single-sided hit die, or FORCE_MAXHP, means the total is fixed, so the product is
		// printed first: 10d1 gives "10 (10d1) HP".
		boolean maxHP = forceMaxHP || hp_side == 1;
		buf.append(" (").append(attr).append(" '").append(symbol).append("', ").append(monType).append(")\n");
		if(maxHP)
			buf.append(hp_dice * hp_side).append(" (");
		// The sign is added by hand only for non-negative speeds, since negatives already carry
		// one; a speed of 0 prints as "+0".
		buf.append(hp_dice).append('d').append(hp_side).append(maxHP ? ")" : "").append(" HP, speed ").append(speed >= 0 ? "+" : "").append(speed).append(RAND_MOVES[randMove]).append(", AC ").append(ac).append(", \"sleepiness\" ").append(sleepy).append(", notice range ").append(notice).append("\nLevel ").append(level).append(", rarity ").append(rarity).append(", exp ").append(exp);
		// Appearance priority: a special generation location wins, then a forced depth
		// (ONLY_DEPTH), which reuses the monster's level; only otherwise is the accumulated "Can
		// appear" list used.
		if(specialGen != null)
			buf.append("\nAppears ").append(specialGen.describe());
		else
		if(forceDepth)
			buf.append("\n").append("Only appears at dungeon level ").append(level);
		else
			buf.append(commaList("Can appear", APPEARS, true));
		// Starts at 1 because index 0, the appearance list, was handled just above. The null map
		// at the attacks index is passed through unchanged.
		for(int i=1; i<FLAG_GRP_PFX.length; i++)
			buf.append(commaList(FLAG_GRP_PFX[i], FLAG_GRPS[i], true));
		if(treasure.hasDrops())
			buf.append("\n").append(treasure.description());
		// The description is printed only when the caller asks for it and at least one D: line was
		// read.
		if(mods.showDescription() && description != null && description.length() > 0)
			buf.append("\nDescription:  ").append(description);
		// The possessor section lists wearable slots from the E: counts and converts the stored
		// tenths to pounds.
		if(mods.showPossessorInfo())
			buf.append(Util.commaList("Can wear/wield", Util.bodyParts(bodyParts, false), null, true)).append("\nCorpse weight ").append(corpse_wgt_x10 / 10.0).append(" lbs.");
		buf.append(commaList("Unrecognized flags: ", null, true));
		return buf.toString();
	  }
	/**
	 * && binds tighter than ||, so the character test applies only when the symbol is exactly one
	 * character.
	 */
	public boolean matches(SpoilerEntry.Selector sel)
	  {
		return sel.matchesByName(name) || sel.matchesByFlags(flags) || symbol.length() == 1 && sel.matchesByChar(symbol.charAt(0));
	  }
	/**
	 * Replaces ENTRIES with the records in the reader and closes it after the last line. Lines are
	 * trimmed and tried against the patterns in order; a line that matches none is ignored. Every
	 * line other than N: is applied to the most recent record, so an N: line must come before
	 * them.
	 */
	public static void load(BufferedReader in)
			throws IOException
	  {
		// The damage form of B: is tested before the no-damage form, so an attack carrying dice
		// always keeps them. The D:, F: and S: patterns capture up to the last non-blank
		// character, so trailing spaces never reach the parsers.
		Pattern patNew = Pattern.compile("^N:(\\d+):(.+)$"), patAttrChar = Pattern.compile("^G:(.):(.)$"), patBase1 = Pattern.compile("^I:(\\d+):(\\d+)d(\\d+):(\\d+):(\\d+):(\\d+)$"), patBase2 = Pattern.compile("^W:(\\d+):(\\d+):(\\d+):(\\d+)$"), patAttack = Pattern.compile("^B:([A-Z_]+):([A-Z_]+):(\\d+d\\d+)$"), patAttackNoDam = Pattern.compile("^B:([A-Z_]+):([A-Z_]+|\\*)$"), patDescrLine = Pattern.compile("^D:(.*\\S)\\s*$"), patParts = Pattern.compile("^E:(\\d+:\\d+:\\d+:\\d+:\\d+:\\d+)$"), patTreasure = Pattern.compile("^O:(\\d+:\\d+:\\d+:\\d+)$"), patFlags = Pattern.compile("^F:(.*\\S)\\s*$"), patSpells = Pattern.compile("^S:(.*\\S)\\s*$");
		Monster current = null;
		// Cleared before reading, so records from an earlier load are dropped; the constructor
		// then re-adds each new record.
		ENTRIES.clear();
		String line;
		while((line = in.readLine()) != null)
		  {
			line = line.trim();
			Matcher M;
			if((M = patNew.matcher(line)).matches())
			  {
				// Closes the previous record before starting the next one, so finish() runs
				// exactly once per record read here.
				if(current != null)
					current.finish();
				current = new Monster(Integer.parseInt(M.group(1)), M.group(2));
			  }
			else
			if((M = patAttrChar.matcher(line)).matches())
				current.setAttrChar(M.group(1).charAt(0), M.group(2).charAt(0));
			else
			if((M = patBase1.matcher(line)).matches())
				current.setBase1(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)), Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)), Integer.parseInt(M.group(5)), Integer.parseInt(M.group(6)));
			else
			if((M = patBase2.matcher(line)).matches())
				current.setBase2(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)), Integer.parseInt(M.group(3)), Integer.parseInt(M.group(4)));
			else
			if((M = patAttack.matcher(line)).matches())
				current.addAttack(M.group(1), M.group(2), M.group(3));
			else
			if((M = patAttackNoDam.matcher(line)).matches())
				current.addAttack(M.group(1), M.group(2), null);
			else
			if((M = patDescrLine.matcher(line)).matches())
				current.addDescr(M.group(1));
			else
			if((M = patParts.matcher(line)).matches())
				current.addParts(M.group(1));
			else
			if((M = patTreasure.matcher(line)).matches())
				current.addTreasureRatios(M.group(1));
			else
			if((M = patFlags.matcher(line)).matches())
				current.addFlags(M.group(1));
			else
			if((M = patSpells.matcher(line)).matches())
				current.addSpells(M.group(1));
		  }
		// The last record has no following N: line, so it is finished here.
		if(current != null)
			current.finish();
		in.close();
	  }
	/**
	 * Collects drop-related flags, O: ratios and an optional special-location prize, and renders
	 * them as one drop sentence.
	 */
	private static final class TreasureSpec
	  {
		/**
		 * Names for the four O: ratio slots, in the same order as ratios.
		 */
		private static final String categories[] = {
				"treasure", "combat", "magic", "tools"
			};
		private static final String worth_flags[] = {
				"DROP_GOOD", "DROP_GREAT", "DROP_USEFUL", "DROP_CHOSEN"
			};
		/**
		 * Parallel to amt_range: each amount flag adds its [min, max] to the running totals.
		 */
		private static final String amt_flags[] = {
				"DROP_60", "DROP_90", "DROP_1D2", "DROP_2D2", "DROP_3D2", "DROP_4D2"
			};
		/**
		 * The first two pairs start as zeros; the static block below sets their maximum to 1, so
		 * DROP_60 or DROP_90 each add 0 to 1 items.
		 */
		private static final int amt_range[][] = {
				new int[2], new int[2], {1, 2}, {2, 4}, {3, 6}, {4, 8}
			};
		private int min = 0;
		private int max = 0;
		private boolean onlyGold = false;
		private boolean onlyItem = false;
		/**
		 * Holds a leading space plus the lowercase quality word, so it can be appended straight
		 * after the count.
		 */
		private String worth = "";
		private int ratios[] = new int[4];
		private boolean hasRatios = false;
		private boolean andRandart = false;
		private SpoilerEntry.SpecialGenLocation loc = null;

		static
		  {
			amt_range[0][1] = 1;
			amt_range[1][1] = 1;
		  }
        /**
        Return true if this is a treasure drop type flag, recording its
         effect on the drop description.
        */
		public boolean applyFlag(String flag)
		  {
			// Quality flags replace any earlier quality, while amount flags add up: DROP_60 with
			// DROP_1D2 gives 0+1 to 1+2, which is "1-3". The ONLY_ and randart branches return the
			// result of the assignment, which is true.
			int i;
			for(i=0; i<worth_flags.length; i++)
				if(worth_flags[i].equals(flag))
				  {
					// Strips the five-character "DROP_" prefix, so DROP_GREAT becomes " great".
					worth = new StringBuffer(" ").append(flag.substring(5).toLowerCase()).toString();
					return true;
				  }

			for(i=0; i<amt_flags.length; i++)
				if(amt_flags[i].equals(flag))
				  {
					min += amt_range[i][0];
					max += amt_range[i][1];
					return true;
				  }
			if(flag.equals("ONLY_GOLD"))
				return onlyGold = true;
			if(flag.equals("ONLY_ITEM"))
				return onlyItem = true;
			if(flag.equals("DROP_RANDART"))
				return andRandart = true;
			return false;
		  }
		/**
		 * Replaces the ratios with the O: line's four values. hasRatios becomes true once any slot
		 * is positive, and the loop stops at that point.
		 */
		public void addRatios(String line)
		  {
			ratios = Util.intArray(line, 4);
			for(int i=0; !hasRatios && i<ratios.length; i++)
				hasRatios = hasRatios || ratios[i] > 0;
		  }
		public void addSpecialGen(SpoilerEntry.SpecialGenLocation loc)
		  {
			this.loc = loc;
		  }
		/**
		 * Drops exist when some amount flag was set, a randart is promised, or a special location
		 * supplies a prize.
		 */
		public boolean hasDrops()
		  {
			return max > 0 || andRandart || loc != null && loc.getPrize() != null;
		  }
		/**
		 * For example, min 1, max 3, worth " good" and ratios {50,0,50,0} give "1-3 good drops
		 * (50% treasure, 50% magic)".
		 */
		public String description()
		  {
			if(!hasDrops())
				return "";
			Item prize = loc == null ? null : loc.getPrize();
			StringBuffer buf = new StringBuffer();
			if(max > 0)
			  {
				buf.append(min).append('-').append(max).append(worth).append(onlyGold ? " treasures" : onlyItem ? " items" : " drops");
				if(hasRatios)
				  {
					boolean first = true;
					for(int i=0; i<ratios.length; i++)
						if(ratios[i] > 0)
						  {
							// Slots with a zero ratio are skipped, and the first listed one opens
							// the parenthesis.
							buf.append(first ? " (" : ", ").append(ratios[i]).append("% ").append(categories[i]);
							first = false;
						  }
					buf.append(')');
				  }
			  }
			// With no prize, the randart joins with " and"; with a prize it joins with a comma so
			// the prize can take the final " and": "1-3 drops, a randart and" followed by the
			// prize name.
			if(andRandart)
			  {
				if(buf.length() > 0)
					buf.append(prize == null ? " and" : ",");
				buf.append(" a randart");
			  }
			if(prize != null)
			  {
				if(buf.length() > 0)
					buf.append(" and ");
				buf.append(prize.entryName());
			  }
			// With no counted drops the text has no verb of its own, so "Drops " is put in front,
			// as in "Drops" followed by the prize name.
			if(max == 0)
				buf.insert(0, "Drops ");
			return buf.toString();
		  }
	  }
  }
