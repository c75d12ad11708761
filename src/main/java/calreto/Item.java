/*
 * Reads item, ego-item and artifact records from line-tagged data text (N:, I:, W:, F:, R: and so
 * on) into Item objects, each registered in one of three static lists chosen by its type. While an
 * entry is read, its flags are sorted into per-group lists, and R: lines open probability groups
 * that wrap the flags after them. When the next N: line or the end of input arrives, finish()
 * flattens those lists and builds the ego base name. entryName and entryText then render spoiler
 * text from the stored fields, and matches tests an entry against a selector. Artifact names look
 * up base objects in OBJECTS, so objects must be loaded before artifact entries are named.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an item or artifact.
 */
public class Item implements SpoilerEntry {
	/**
	 * Type codes: the constructor uses them to pick a registry list, and they decide naming and
	 * whether bonuses print in Util.egoPlus or Util.plus form.
	 */
	public static final int OBJECT=0, EGO_ITEM=1, ARTIFACT=2;

	/**
	 * Kinds for addFlags: normal flags are routed into groups, while required and forbidden flags
	 * go into readable lists.
	 */
	private static final int FLAG_NORMAL=0, FLAG_REQUIRED=1, FLAG_FORBIDDEN=2;
	/**
	 * tvals that objectName checks when no TVALS template applies, to name mimicry cloaks and trap
	 * kits.
	 */
	private static final int TV_CLOAK=35, TV_TRAPKIT=46;

	/**
	 * The constructor fills these registries, and load clears the list for its type first, so a
	 * reload replaces that type's entries. get searches only OBJECTS.
	 */
	public static final List OBJECTS=new ArrayList();
	public static final List EGO_ITEMS=new ArrayList();
	public static final List ARTIFACTS=new ArrayList();

	/**
	 * In each name template, "&" marks where the article goes and "~" where a plural "s" goes;
	 * objectName consumes both.
	 */
	private static final Map TVALS=new HashMap();
	/**
	 * Keys are either a bare tval or the whole T: body "tval:a:b". addEgoTSVals tries the full
	 * body first, and finish joins the chosen names into egoBase.
	 */
	private static final Map EGO_TVALS=new HashMap();

	static {
		TVALS.put(new Integer(4),  "& Essence~ of");
		TVALS.put(new Integer(40), "& Amulet~ of");
		TVALS.put(new Integer(45), "& Ring~ of");
		TVALS.put(new Integer(55), "& Staff~ of");
		TVALS.put(new Integer(65), "& Wand~ of");
		TVALS.put(new Integer(66), "& Rod Tip~ of");
		TVALS.put(new Integer(70), "& Scroll~ of");
		TVALS.put(new Integer(71), "& Potion~ of");
		TVALS.put(new Integer(72), "& Potion~ of");
		TVALS.put(new Integer(75), "& Potion~ of");
		TVALS.put(new Integer(80), "& Mushroom~ of");
		TVALS.put(new Integer(90), "& Book~ of Magic Spells");
		TVALS.put(new Integer(91), "& Holy Book~ of Prayers");
		TVALS.put(new Integer(104), "& Rune~");
		TVALS.put(new Integer(105), "& Rune~");
	}

	static {
		EGO_TVALS.put("6",         "Mage Staff");
		EGO_TVALS.put("14",        "Instrument");
		EGO_TVALS.put("14:7:7",    "Horn");
		EGO_TVALS.put("14:60:60",  "Horn");
		EGO_TVALS.put("15",        "Boomerang");
		EGO_TVALS.put("16",        "Shots");
		EGO_TVALS.put("17",        "Arrows");
		EGO_TVALS.put("18",        "Bolts");
		EGO_TVALS.put("19",        "Launcher");
		EGO_TVALS.put("19:1:1",    "Sling");
		EGO_TVALS.put("19:12:13",  "Bow");
		EGO_TVALS.put("19:23:24",  "Crossbow");
		EGO_TVALS.put("20",        "Digger");
		EGO_TVALS.put("21",        "Hafted weapon");
		EGO_TVALS.put("22",        "Polearm");
		EGO_TVALS.put("23",        "Sword");
		EGO_TVALS.put("24",        "Axe");
		EGO_TVALS.put("30",        "Footwear");
		EGO_TVALS.put("30:2:3",    "Leather Boots");
		EGO_TVALS.put("30:6:6",    "Metal Boots");
		EGO_TVALS.put("31",        "Handwear");
		EGO_TVALS.put("31:1:1",    "Leather Gloves");
		EGO_TVALS.put("31:2:2",    "Gauntlets");
		EGO_TVALS.put("32",        "Helm");
		EGO_TVALS.put("33",        "Crown");
		EGO_TVALS.put("34",        "Shield");
		EGO_TVALS.put("34:3:3",    "Small Metal Shield");
		EGO_TVALS.put("34:5:5",    "Large Metal Shield");
		EGO_TVALS.put("34:10:10",  "Shield of Deflection");
		EGO_TVALS.put("34:7:255",  "Shield of Deflection");
		EGO_TVALS.put("35",        "Cloak");
		EGO_TVALS.put("36",        "Soft armor");
		EGO_TVALS.put("36:1:1",    "Filthy Rag");
		EGO_TVALS.put("36:2:2",    "Robe");
		EGO_TVALS.put("37",        "Hard armor");
		EGO_TVALS.put("37:25:25",  "Mithril Plate Mail");
		EGO_TVALS.put("37:30:30",  "Adamantite Plate Mail");
		EGO_TVALS.put("38",        "Dragon armor");
		EGO_TVALS.put("38:30:30",  "Power Dragon armor");
		EGO_TVALS.put("39",        "Light");
		EGO_TVALS.put("40",        "Amulet");
		EGO_TVALS.put("45",        "Ring");
		EGO_TVALS.put("46",        "Trap kit");
		EGO_TVALS.put("46:1:3",    "Trap kit (shooter)");
		EGO_TVALS.put("55",        "Staff");
		EGO_TVALS.put("65",        "Rod");
		EGO_TVALS.put("67",        "Rod (main)");
		EGO_TVALS.put("70",        "Scroll");
		EGO_TVALS.put("111",       "Book");
		EGO_TVALS.put("115:55:55", "Demonblade");
		EGO_TVALS.put("115:56:56", "Demonshield");
		EGO_TVALS.put("115:57:57", "Demonhorn");
	}

	/**
	 * Each group map turns a flag id into readable text. Their order in FLAG_GRPS decides which
	 * group claims a flag, because the first group holding the id wins.
	 */
	private static final Map LITE=new HashMap();
	private static final Map PVAL_BOOST=new HashMap();
	private static final Map SLAYS=new HashMap();
	private static final Map BRANDS=new HashMap();
	private static final Map SUSTAINS=new HashMap();
	private static final Map IMMUNES=new HashMap();
	private static final Map RESISTS=new HashMap();
	private static final Map PROVIDES=new HashMap();
	private static final Map DRAINS=new HashMap();
	private static final Map IGNORES=new HashMap();
	private static final Map ESP=new HashMap();
	private static final Map TRAP_TARGET=new HashMap();
	private static final Map GENERAL=new HashMap();
	private static final Map ADMIN=new HashMap();
	private static final Map SPECIAL=new HashMap();

	//	The last slot has no map; it collects flags found in no group.
	private static final Map[] FLAG_GRPS=new Map[] {
		LITE, PVAL_BOOST, SLAYS, BRANDS, SUSTAINS, IMMUNES, RESISTS,
		PROVIDES, DRAINS, IGNORES, ESP, TRAP_TARGET, GENERAL, ADMIN, null };

	//	"###" marks the admin group; "[unhandled]" the flags found in no group.
	private static final String[] FLAG_GRP_PFX=new String[] {
		"", "", "Slays", "", "Sustains", "Immunity to", "Resist",
		"Provides", "Drains", "Unharmed by", "ESP for", "Only affects", "",
		"###", "[unhandled]" };

	/**
	 * Singular prefixes used by describeFlag for one flag, indexed in parallel with FLAG_GRPS. An
	 * empty prefix prints the map text alone, so FREE_ACT yields "free action".
	 */
	private static final String[] FLAG_GRP_PFX_SNGL=new String[] {
		"", "", "slay", "", "sustain", "immunity to", "resist",
		"", "drain", "unharmed by", "sense", "only affects", "", "", "" };

	static {
		// For these flags describeFlag puts the pval before the text, so SPEED with pval 3 gives
		// Util.plus(3) followed by " speed".
		PVAL_BOOST.put("STR", "STR");
		PVAL_BOOST.put("INT", "INT");
		PVAL_BOOST.put("WIS", "WIS");
		PVAL_BOOST.put("DEX", "DEX");
		PVAL_BOOST.put("CON", "CON");
		PVAL_BOOST.put("CHR", "CHR");
		PVAL_BOOST.put("STEALTH", "stealth");
		PVAL_BOOST.put("SEARCH", "search");
		PVAL_BOOST.put("INFRA", "infravision");
		PVAL_BOOST.put("TUNNEL", "tunneling");
		PVAL_BOOST.put("SPEED", "speed");
		PVAL_BOOST.put("BLOWS", "attacks");
		PVAL_BOOST.put("XTRA_MIGHT", "multiplier");
		PVAL_BOOST.put("XTRA_SHOTS", "shots");
		PVAL_BOOST.put("R_P_ABILITY", "random pval ability");
		PVAL_BOOST.put("R_STAT", "random stat");
		PVAL_BOOST.put("R_STAT_SUST", "random stat (plus sustain)");
		PVAL_BOOST.put("LUCK", "luck");
		PVAL_BOOST.put("CRIT", "critical hits");
		PVAL_BOOST.put("MANA", "mana");
		PVAL_BOOST.put("SPELL", "spell power");
		PVAL_BOOST.put("LIFE", "life");

		// Entries written with asterisks stand apart from the plain slays of the same monster kind
		// in spoiler text.
		SLAYS.put("SLAY_ANIMAL", "animal");
		SLAYS.put("SLAY_EVIL", "evil");
		SLAYS.put("SLAY_UNDEAD", "undead");
		SLAYS.put("SLAY_DEMON", "demon");
		SLAYS.put("SLAY_ORC", "orc");
		SLAYS.put("SLAY_TROLL", "troll");
		SLAYS.put("SLAY_GIANT", "giant");
		SLAYS.put("SLAY_DRAGON", "dragon");
		SLAYS.put("KILL_DRAGON", "*dragon*");
		SLAYS.put("KILL_DEMON", "*demon*");
		SLAYS.put("KILL_UNDEAD", "*undead*");

		BRANDS.put("BRAND_ACID", "acid brand");
		BRANDS.put("BRAND_ELEC", "lightning brand");
		BRANDS.put("BRAND_FIRE", "fire brand");
		BRANDS.put("BRAND_COLD", "frost brand");
		BRANDS.put("BRAND_POIS", "poison brand");

		SUSTAINS.put("SUST_STR", "STR");
		SUSTAINS.put("SUST_INT", "INT");
		SUSTAINS.put("SUST_WIS", "WIS");
		SUSTAINS.put("SUST_DEX", "DEX");
		SUSTAINS.put("SUST_CON", "CON");
		SUSTAINS.put("SUST_CHR", "CHR");
		SUSTAINS.put("SUSTAIN", "random stat");

		IMMUNES.put("IM_ACID", "acid");
		IMMUNES.put("IM_ELEC", "lightning");
		IMMUNES.put("IM_FIRE", "fire");
		IMMUNES.put("IM_COLD", "cold");
		IMMUNES.put("IM_POIS", "poison");
		IMMUNES.put("IM_NETHER", "nether");

		RESISTS.put("RES_ACID", "acid");
		RESISTS.put("RES_ELEC", "lightning");
		RESISTS.put("RES_FIRE", "fire");
		RESISTS.put("RES_COLD", "cold");
		RESISTS.put("RES_POIS", "poison");
		RESISTS.put("RES_LITE", "light");
		RESISTS.put("RES_DARK", "darkness");
		RESISTS.put("RES_BLIND", "blindness");
		RESISTS.put("RES_CONF", "confusion");
		RESISTS.put("RES_SOUND", "sound");
		RESISTS.put("RES_SHARDS", "shards");
		RESISTS.put("RES_NETHER", "nether");
		RESISTS.put("RES_NEXUS", "nexus");
		RESISTS.put("RES_CHAOS", "chaos");
		RESISTS.put("RES_DISEN", "disenchantment");
		RESISTS.put("RES_FEAR", "fear");
		RESISTS.put("R_ELEM", "random elemental resist");
		RESISTS.put("R_LOW", "random low resist");
		RESISTS.put("R_HIGH", "random high resist");
		RESISTS.put("R_ANY", "random resist");
		RESISTS.put("OLD_RESIST", "random high resist (old)");

		PROVIDES.put("FREE_ACT", "free action");
		PROVIDES.put("HOLD_LIFE", "hold life");
		PROVIDES.put("FEATHER", "levitation");
		PROVIDES.put("SEE_INVIS", "see invisible");
		PROVIDES.put("INVIS", "invisibility");
		PROVIDES.put("SLOW_DIGEST", "slow digestion");
		PROVIDES.put("REGEN", "regeneration");
		PROVIDES.put("FLY", "flying");
		PROVIDES.put("PRECOGNITION", "precognition");
		PROVIDES.put("SH_FIRE", "fire aura");
		PROVIDES.put("SH_ELEC", "lightning aura");
		PROVIDES.put("REFLECT", "reflection");
		PROVIDES.put("NO_MAGIC", "95% saving throw vs. magic");
		PROVIDES.put("R_IMMUNITY", "random immunity");
		PROVIDES.put("WATER_BREATH", "underwater breathing");
		PROVIDES.put("MAGIC_BREATH", "magical breathing");
		PROVIDES.put("WRAITH", "wraith form");
		PROVIDES.put("AUTO_ID", "auto-identify");
		PROVIDES.put("ABILITY", "random ability");

		DRAINS.put("DRAIN_HP", "hit points");
		DRAINS.put("DRAIN_MANA", "mana");
		DRAINS.put("DRAIN_EXP", "experience");

		IGNORES.put("IGNORE_ACID", "acid");
		IGNORES.put("IGNORE_ELEC", "lightning");
		IGNORES.put("IGNORE_FIRE", "fire");
		IGNORES.put("IGNORE_COLD", "cold");

		ESP.put("ESP_ORC", "orcs");
		ESP.put("ESP_TROLL", "trolls");
		ESP.put("ESP_DRAGON", "dragons");
		ESP.put("ESP_GIANT", "giants");
		ESP.put("ESP_DEMON", "demons");
		ESP.put("ESP_UNDEAD", "undead");
		ESP.put("ESP_EVIL", "evil creatures");
		ESP.put("ESP_ANIMAL", "animals");
		ESP.put("ESP_THUNDERLORD", "Thunderlords");
		ESP.put("ESP_GOOD", "good creatures");
		ESP.put("ESP_NONLIVING", "nonliving creatures");
		ESP.put("ESP_UNIQUE", "uniques");
		ESP.put("ESP_SPIDER", "spiders");
		ESP.put("ESP_ALL", "all creatures");

		TRAP_TARGET.put("ONLY_UNDEAD", "undead");
		TRAP_TARGET.put("ONLY_DRAGON", "dragons");
		TRAP_TARGET.put("ONLY_DEMON", "demons");
		TRAP_TARGET.put("ONLY_ANIMAL", "animals");
		TRAP_TARGET.put("ONLY_EVIL", "evil creatures");
		TRAP_TARGET.put("KILL_GHOST", "ghosts");

		// IMMOVABLE and AGGRAVATE also sit in SPECIAL. addFlags still files them here, but
		// describeFlag checks SPECIAL first and so uses the SPECIAL wording.
		GENERAL.put("IMPACT", "causes earthquakes");
		GENERAL.put("TELEPORT", "teleports");
		GENERAL.put("AGGRAVATE", "aggravates");
		GENERAL.put("BLESSED", "blessed");
		GENERAL.put("CURSED", "cursed");
		GENERAL.put("HEAVY_CURSE", "*cursed*");
		GENERAL.put("PERMA_CURSE", "*CURSED*");
		GENERAL.put("TY_CURSE", "TY curse");
		GENERAL.put("DG_CURSE", "DG curse");
		GENERAL.put("AUTO_CURSE", "auto-recurses");
		GENERAL.put("CURSE_NO_DROP", "cannot be dropped when cursed");
		GENERAL.put("PVAL_M1", "+1 to pval");
		GENERAL.put("PVAL_M2", "+1-2 to pval");
		GENERAL.put("PVAL_M3", "+1-3 to pval");
		GENERAL.put("PVAL_M5", "+1-5 to pval");
		GENERAL.put("LIMIT_BLOWS", "max +2 attacks");
		GENERAL.put("CHAOTIC", "chaotic effects");
		GENERAL.put("VORPAL", "vorpal effects");
		GENERAL.put("WOUNDING", "causes wounds");
		GENERAL.put("RES_MORGUL", "not shattered by Nazgul");
		GENERAL.put("SPECIAL_GENE", "specially generated");
		GENERAL.put("COULD2H", "one- or two-handed weapon");
		GENERAL.put("MUST2H", "two-handed weapon");
		GENERAL.put("ATTR_MULTI", "multi-colored");
		GENERAL.put("SPELL_CONTAIN", "can contain spell");
		GENERAL.put("WIELD_CAST", "must be wielded to cast contained spells");
		GENERAL.put("FOUNTAIN", "can appear in fountains");
		GENERAL.put("NO_RECHARGE", "cannot be recharged");
		GENERAL.put("NO_TELE", "prevents teleportation");
		GENERAL.put("DECAY", "decays");
		GENERAL.put("ACTIVATE_NO_WIELD", "can be activated when not wielded");
		GENERAL.put("ANTIMAGIC_50", "generates anti-magic field");
		GENERAL.put("CLIMB", "enables climbing");
		GENERAL.put("EASY_USE", "easy to use");
		GENERAL.put("RECHARGE", "can be recharged");
		GENERAL.put("RECHARGED", "has been recharged");
		GENERAL.put("DAM_DIE", "+1 damage die");
		GENERAL.put("SLAY_WEAP", "boost to damage dice, (20%: poison brand), (33%: vorpal effects, if sword)");
		GENERAL.put("VAMPIRIC", "vampiric");
		GENERAL.put("BLACK_BREATH", "causes Black Breath");
		GENERAL.put("NEVER_BLOW", "cannot hit with weapon");
		GENERAL.put("IMMOVABLE", "cannot move while wielded");
		GENERAL.put("CAPACITY", "increased mana capacity");
		GENERAL.put("CHEAPNESS", "reduced mana cost");
		GENERAL.put("FAST_CAST", "increased use speed");
		GENERAL.put("CHARGING", "faster mana recharging");
		GENERAL.put("AUTOMATIC_5", "rearms automatically (1/5)");
		GENERAL.put("AUTOMATIC_99", "rearms automatically");
		GENERAL.put("TELEPORT_TO", "teleports monster to player");
		GENERAL.put("ULTIMATE", "ultimate artifact");
		GENERAL.put("LEVELS", "sentient weapon");
		GENERAL.put("CLONE", "clones monsters");

		// ADMIN flags are listed under the "###" prefix. FULL_NAME, INSTA_ART and NORM_ART also
		// change how objectName builds names.
		ADMIN.put("EASY_KNOW", "obvious");
		ADMIN.put("HIDE_TYPE", "hides pval");
		ADMIN.put("SHOW_MODS", "shows +to-hit/dam");
		//	INSTA_ART is only used here to skip adding the base-object name.
		ADMIN.put("INSTA_ART", "always artifact");
		ADMIN.put("FULL_NAME", "includes full name");
		ADMIN.put("NORM_ART", "artifact item");

		// These values are never printed. descLiteRadius reads the radius from the digit in the
		// flag id, and membership here only routes the flags into slot 0.
		LITE.put("LITE1", "1");
		LITE.put("LITE2", "2");
		LITE.put("LITE3", "3");

		// SPECIAL is not in FLAG_GRPS. SENS_FIRE is found in no group, so addFlags puts it in the
		// unhandled slot, while describeFlag still gives it readable text.
		SPECIAL.put("IMMOVABLE", "immobility");
		SPECIAL.put("AGGRAVATE", "aggravation");
		SPECIAL.put("SENS_FIRE", "vulnerability to fire");
	}

	/**
	 * Fixed at construction; idx is the number from the N: line and is what getByIdx and
	 * ArtifactSet lookups use.
	 */
	private final int type;
    private final int idx;
    private final String name;

    /**
     * tval and sval stay -1 until an I: line sets them.
     */
    private int tval=-1;
    private int sval=-1;
    private String attr=null;
    private String symbol=null;
	/**
	 * Holds the I: pval for objects and artifacts; for ego items the C: line's fourth value
	 * replaces it.
	 */
	private int pval=0;
	private int pval2=0;            //	Nonzero for cloaks of mimicry.
    private int ac=0;
    private String dmg_dice="0d0";
    private int level=0;
    /**
     * Weight in tenths of a pound, since entryText prints wgt/10.0. It stays 0 for ego items
     * because setBase1 skips it for them.
     */
    private int wgt=0;
    /**
     * Stays at 0 for ego items and artifacts; objects are set to -1 in the constructor so
     * entryText can leave rarity out.
     */
    private int rarity=0;
    private int cost=0;
    private int to_hit=0;
    private int to_dam=0;
    private int to_ac=0;
	private String activation=null;
	private String power=null;
    private boolean fuelLite = false;    //  Is a light source that uses fuel?
    private String description=null;     //  From D: lines.
    /**
     * finish copies the buffer into description and sets it to null, so D: lines must come before
     * the entry is finished.
     */
    private StringBuffer descrBuf = new StringBuffer();   //	Accumulator for D: lines.
	/**
	 * Set by an X: line; X:B puts the ego name before the base name, X:A after it.
	 */
	private boolean egoPfx;
	/**
	 * Built in finish; egoName reads it, so egoName must not run before finish.
	 */
	private String egoBase=null;
	/**
	 * Unique base names from T: lines; finish sets this to null after joining them.
	 */
	private List egoTSVals=new ArrayList();
    /**
     * Only set through addSpecialGen, and only when the entry carries SPECIAL_GENE.
     */
    private SpoilerEntry.SpecialGenLocation specialGen=null;

    /**
     * Every flag id from F:, r:N: and r:F: lines, including those never shown in a group; matches,
     * objectName and addSpecialGen read it.
     */
    private final Set flags = new HashSet();
    /**
     * These two lists hold describeFlag text rather than raw ids, and entryText prints them as
     * they are.
     */
    private final List flagsRequired = new ArrayList();
    private final List flagsForbidden = new ArrayList();
    /**
     * There is one list per FLAG_GRPS slot, null until the first flag of that group or R: line. A
     * list holds flag ids and Util.FlagProbGroup entries.
     */
    private final List[] flagAccum = new List[FLAG_GRPS.length];

	/**
	 * The constructor registers the new entry at once in its type's list. OBJECT entries get
	 * placeholder colour and symbol text that a G: line replaces.
	 */
	public Item(int type, int idx, String name) {
		this.type=type;
        this.idx=idx;
        this.name=name;

		switch(type) {
			case OBJECT:
				attr="<<unknown color>>";
				symbol="<<unknown symbol>>";
				rarity=-1;
				OBJECTS.add(this);
				break;
			case EGO_ITEM:
				EGO_ITEMS.add(this);
				break;
			case ARTIFACT:
				ARTIFACTS.add(this);
				break;
		}

        // All slots start null; accumFlag and newFlagProbGroup create each list the first time it
        // is needed.
        Arrays.fill(flagAccum, null);
    }

    /**
     * Find an object by tval/sval; return null if not found.
     *
     * @param tval  tval of object to be found
     * @param sval  sval of object to be found
     * @return object, or null if not found
     */
    public static Item get(int tval, int sval) {
		// Linear scan that returns the first object with both values equal, so with duplicate
		// tval/sval pairs the earlier entry wins.
		Item item;
		for(Iterator it=OBJECTS.iterator(); it.hasNext();) {
			if((item=(Item)it.next()).tval==tval &&
										item.sval==sval)
				return item;
		}

		return null;
    }

    /**
     * Find an entry by index in the list selected by which.
     *
     * @param idx    index of entry to be found
     * @param which  OBJECT, EGO_ITEM or ARTIFACT
     * @return entry, or null if not found
     */
    public static Item getByIdx(int idx, int which) {
		// Any which value other than OBJECT or EGO_ITEM searches ARTIFACTS.
		List list = which==OBJECT ? OBJECTS : which==EGO_ITEM ? EGO_ITEMS : ARTIFACTS;
		for(int i=0; i<list.size(); i++) {
			Item item=(Item)list.get(i);
			if(item.idx==idx)
				return item;
		}
		return null;
    }

     /* Add fields to last new entry.        */

	private void setAttrChar(char symbolChar, char attrChar) {
		// If the colour lookup gives null, attr stays null and entryText leaves out the
		// colour-and-symbol part.
		attr=(String)Attr.COLOR.get(new Character(attrChar));
		symbol=Character.toString(symbolChar);
	}

	private void setTSPVal(int tval, int sval, int pval, int pval2) {
		this.tval=tval;
		this.sval=sval;
		this.pval=pval;
		this.pval2=pval2;
	}

	/**
	 * Ego items keep weight 0 however the W: line reads.
	 */
	private void setBase1(int level, int rarity, int wgt, int cost) {
		this.level=level;
		this.rarity=rarity;
		if(type!=EGO_ITEM)
			this.wgt=wgt;
		this.cost=cost;
	}

    private void setBase2(int ac, String dmg_dice,
						int to_hit, int to_dam, int to_ac) {
		this.ac=ac;
        this.dmg_dice=dmg_dice;
        this.to_hit=to_hit;
        this.to_dam=to_dam;
        this.to_ac=to_ac;
    }

	/**
	 * Replaces any P: bonuses and the I: pval; in entryText these values are printed as ego
	 * modifiers.
	 */
	private void setEgoBonus(int to_hit, int to_dam, int to_ac, int to_pval) {
		this.to_hit=to_hit;
		this.to_dam=to_dam;
		this.to_ac=to_ac;
		this.pval=to_pval;
	}

    private void setActivation(String act) {
        activation=act;
    }

	private void setPower(String pow) {
		power=pow;
	}

	private void addDescr(String line) {
		// Joins D: lines with one space, adding no separator before the first line.
		descrBuf.append(descrBuf.length()==0?"":" ").append(line);
	}

	/**
	 * Add ego item's base types.
	 *
	 * @param   ok_tval
	 *					The value of the tval field in the T: entry.
	 * @param   ok_tsvals
	 *					The value of the T:tval:sval:min:max field in the T: entry.
	 */
	private void addEgoTSVals(String ok_tval, String ok_tsvals) {
		// The specific body key is tried before the bare tval. For example, T:19:12:13 gives
		// "Bow", while T:19:5:5 falls back to key "19", "Launcher". Bodies matching neither key
		// add nothing.
		String ego_base=(String)EGO_TVALS.get(ok_tsvals);
		if(ego_base==null)
			ego_base=(String)EGO_TVALS.get(ok_tval);
		if(ego_base!=null && !egoTSVals.contains(ego_base))
			egoTSVals.add(ego_base);
	}

	private void setEgoPfx(boolean isPfx) {
		egoPfx=isPfx;
	}

	/**
	 * Returns the last element only when it is a group, open or closed; otherwise it returns null.
	 */
	private Util.FlagProbGroup endGroup(List list) {
		int n=list.size();
		if(n>0 && list.get(n-1) instanceof Util.FlagProbGroup)
			return (Util.FlagProbGroup)list.get(n-1);
		return null;
	}

	/**
	 * Slot i is a FLAG_GRPS index. A flag joins the slot's group only when that group is still
	 * open at the end of the list; otherwise it is added as an unconditional entry. For example,
	 * after R:50, F:SPEED goes into slot 1's 50% group.
	 */
	private void accumFlag(int i, String entry) {
		Util.FlagProbGroup grp=null;
		if(flagAccum[i]==null)
			flagAccum[i]=new ArrayList();
		else
			grp=endGroup(flagAccum[i]);
        if(grp!=null && !grp.isClosed())
			grp.add(entry);
		else
			flagAccum[i].add(entry);
	}

	/**
	 * An R: line closes the open group in every list, making the lists that are missing, then
	 * opens a new one. Probability 100 opens none, so the flags that follow are unconditional.
	 */
	private void newFlagProbGroup(int prob) {
		// Every slot gets its own group with the same probability, so one R: line covers the flags
		// that follow in any group.
		for(int i=0; i<flagAccum.length; i++) {
			if(flagAccum[i]==null)
				flagAccum[i]=new ArrayList();
			Util.FlagProbGroup grp = endGroup(flagAccum[i]);
			if(grp!=null)
				grp.close();
			// With 100 no new group is added, and since the old groups were just closed, accumFlag
			// appends later flags as plain entries.
			if(prob!=100)
				flagAccum[i].add(new Util.FlagProbGroup(prob));
		}
	}

	/**
	 * Give a human-readable flag description (for item flags).
	 *
	 * @param   flag    flag identifier
	 * @param	pval    pval used for pval-boosting flags
	 * @return  human-readable description
	 */
	public static String describeFlag(String flag, int pval) {
		// SPECIAL wording overrides group wording, so AGGRAVATE becomes "aggravation" here, not
		// "aggravates".
		if(SPECIAL.containsKey(flag))
			return SPECIAL.get(flag).toString();

		//	Attempt to find it in one of the other maps.
		for(int i=0; i<FLAG_GRPS.length; i++)
			if(FLAG_GRPS[i]!=null && FLAG_GRPS[i].containsKey(flag)) {
				StringBuffer buf=new StringBuffer();
				// Pval flags are prefixed with the number and other groups with their singular
				// prefix; for example, SLAY_EVIL gives "slay evil". An id found in no map comes
				// back unchanged.
				if(FLAG_GRPS[i]==PVAL_BOOST)
					buf.append(Util.plus(pval)).append(' ');
				else if(FLAG_GRP_PFX_SNGL[i].length()>0)
					buf.append(FLAG_GRP_PFX_SNGL[i]).append(' ');
				buf.append(FLAG_GRPS[i].get(flag).toString());
				return buf.toString();
			}

		return flag;
	}

    /**
     * Add new flags to flag list.
     *
     * @param line      comma-separated list of flags
	 * @param flagType  FLAG_NORMAL, FLAG_REQUIRED or FLAG_FORBIDDEN
     */
    private void addFlags(String line, int flagType) {
        // An r: line's flags are described using the pval known at that moment, so an I: or C:
        // line that comes later does not change that text.
        String[] flagIds = Util.flagArray(line);

		if(flagType!=FLAG_NORMAL) {
			List spec = flagType==FLAG_REQUIRED ? flagsRequired : flagsForbidden;
			for(int i=0; i<flagIds.length; i++) {
				String flag=flagIds[i];
				flags.add(flag);
				spec.add(describeFlag(flag, pval));
			}
			return;
		}

        for(int i=0; i<flagIds.length; i++) {
            String flag=flagIds[i];
			flags.add(flag);
            // Colour flags, FUEL_LITE and ACTIVATE are kept in flags but never enter a display
            // group.
            if(Attr.ATTR.containsKey(flag))
				attr=(String)Attr.ATTR.get(flag);
			else if(flag.equals("FUEL_LITE"))
				fuelLite=true;
            else if(flag.equals("ACTIVATE")) {
                // This placeholder is kept only if no a: line came first; a later a: line replaces
                // it.
                if(activation==null)
					activation="unspecified effect";			// shouldn't happen
			} else {
				int j;
				//	Try to find flag in known groups.
				for(j=0; j<FLAG_GRPS.length; j++)
					if(FLAG_GRPS[j]!=null && FLAG_GRPS[j].containsKey(flag)) {
						accumFlag(j, flag);
						break;
					}
				//	Dump everything else into last field.
				if(j==FLAG_GRPS.length)
					accumFlag(j-1, flag);
			}
        }
    }

	/**
	 * @see calreto.SpoilerEntry#addSpecialGen
	 */
	public void addSpecialGen(SpoilerEntry.SpecialGenLocation loc) {
		//	checks to make sure artifact really has SPECIAL_GENE flag.
		if(flags.contains("SPECIAL_GENE"))
			specialGen = loc;
	}

	/**
	 * For the pval group the prefix is the pval itself, in ego or plain form. The unhandled slot
	 * passes a null map to Util.commaList.
	 */
	private String commaList(int i, boolean prependNL) {
		String pfx=FLAG_GRP_PFX[i];
		if(FLAG_GRPS[i]==PVAL_BOOST)
			pfx=type==EGO_ITEM ? Util.egoPlus(pval) : Util.plus(pval);
		return Util.commaList(pfx, flagAccum[i], FLAG_GRPS[i], prependNL);
	}

	/**
	 * Flatten lists and prepare for entryText().
	 */
	private void finish() {
		// After this, addDescr and addEgoTSVals would fail on the null fields, so finish must run
		// once, after all of an entry's lines.
		description = descrBuf.toString();
		descrBuf=null;
		// Removes groups left empty. An R: line adds a group to every slot, but most slots never
		// receive a flag under it.
		for(int i=0; i<flagAccum.length; i++)
			if(flagAccum[i]!=null) {
				Iterator it = flagAccum[i].iterator();
				while(it.hasNext()) {
					Object o=it.next();
					if(o instanceof Util.FlagProbGroup && ((Util.FlagProbGroup)o).isEmpty())
						it.remove();
				}
			}
		if(!egoTSVals.isEmpty()) {
			// Sorting makes the joined text alphabetical, which the replacement patterns assume.
			// For example, Axe, Digger, Hafted weapon, Polearm and Sword join as
			// "Axe/Digger/Hafted weapon/Polearm/Sword", and the fourth pattern turns that into
			// "Weapon/Digger".
			Collections.sort(egoTSVals);
			StringBuffer buf=new StringBuffer(egoTSVals.get(0).toString());
			for(int i=1; i<egoTSVals.size(); i++)
				buf.append('/').append(egoTSVals.get(i).toString());
			// Each merge fires only when its names are next to each other in sorted order; for
			// example, Helm sorts between Hard armor and Soft armor and stops the "Body armor"
			// merge.
			egoBase=buf.toString()
				.replaceAll("Hard armor/Soft armor", "Body armor")
				.replaceAll("Large Metal Shield/Shield of Deflection/Small Metal Shield", "Metal Shield")
				.replaceAll("Crown/Demonhorn/Helm", "Headwear")
				.replaceAll("Axe/(.*)/Hafted weapon/Polearm/Sword", "Weapon/$1")
				.replaceAll("Axe/Hafted weapon/Polearm/Sword", "Weapon")
				.replaceAll("Arrows/Bolts/Shots", "Ammo");
		} else if(type==EGO_ITEM)		//	shouldn't happen
			egoBase="???";
		egoTSVals=null;
	}

    /**
     * Generate name for an object (also used as the base of artifact names).
	 *
	 * @param	addArticle
	 * @param	capArticle
	 * @param	plural
	 * @return	name of object
     */
    public String objectName(boolean addArticle, boolean capArticle, boolean plural) {
        // Template, rune, mimicry and trap-kit forms are tried in that order, then the article and
        // plural marks are resolved.
        String work=name;
        String tvalName=(String)TVALS.get(new Integer(tval));

        // FULL_NAME or INSTA_ART keeps the record name as written. Mushroom templates apply only
        // for sval below 32.
        if(tvalName!=null && !flags.contains("FULL_NAME") &&
							!flags.contains("INSTA_ART")) {
            if(tvalName.equals("& Rune~"))
                work=new StringBuffer("& Rune [").append(work).append("]").toString();
            else if(!tvalName.equals("& Mushroom~ of") || sval<32)
                work=new StringBuffer(tvalName).append(" ").append(work).toString();
        } else if(tval==TV_CLOAK && pval2!=0)    //	Mimic
			work=new StringBuffer("& Cloak of Mimicry ").append(work).toString();
		else if(tval==TV_TRAPKIT)
			work=new StringBuffer("& ").append(work).append(" Trap Kit").toString();

        // With "& Amulet~ of X", an article gives "an Amulet of X", or "An" when capArticle is
        // set. NORM_ART uses "The" instead, and names without a leading "& " get no article.
        if(!addArticle)
            work=work.replaceFirst("^& ","");
		else if(flags.contains("NORM_ART"))
			work=work.replaceFirst("^& ","The ");
        else
            work=work.replaceFirst("^& ([AEIOU])",capArticle?"An $1":"an $1")
                     .replaceFirst("^& ",capArticle?"A ":"a ");

		// Every "~" becomes "s" for plural or is removed, so "& Potion~ of" yields "Potions of" or
		// "Potion of".
		work=work.replaceAll("~",plural?"s":"");

        return work;
    }

	/**
	 * Generate name for an artifact.
	 */
	private String artifactName() {
        // Needs the base object in OBJECTS; if there is none the name reads "The ??? <name>". The
        // base is rendered without an article and singular.
        Item baseItem=get(tval,sval);
        String base=baseItem==null?"???":baseItem.objectName(false,false,false);
        return new StringBuffer("The ").append(base).append(" ").append(name).toString();
	}

	/**
	 * Generate name for an ego item.
	 */
	private String egoName() {
		String work=name;
		// For example, a name "X of" on a main rod becomes "of X", which reads as "Rod (main) of
		// X" when the base comes first.
		if(egoBase.equals("Rod (main)") && name.endsWith(" of"))      //	Move the trailing "of" to the front.
			work = new StringBuffer("of ").append(name.substring(0, name.length()-3)).toString();
		return egoPfx?new StringBuffer(work).append(" ").append(egoBase).toString()
					 :new StringBuffer(egoBase).append(" ").append(work).toString();
	}

    /**
     * Get name of an object for use as the title of its entry.
	 *
	 * @return	entry title
     */
    public String entryName() {
		// Ego names depend on egoBase, so this must not be called for an ego item before finish.
		switch(type) {
			case OBJECT:
				return objectName(true, true, false);
			case EGO_ITEM:
				return egoName();
			case ARTIFACT:
				return artifactName();
			default:
				return new StringBuffer("??? ").append(name).toString();        //	shouldn't happen
		}
    }

	/**
	 * Only "LITE" followed by exactly one digit counts: "LITE2" gives 2, "LITE12" gives 0, and
	 * other ids give 0.
	 */
	public static int liteRadiusOfFlag(String flag) {
		return flag.startsWith("LITE") && flag.length()==5 &&
									Character.isDigit(flag.charAt(4))?
									Character.digit(flag.charAt(4), 10) : 0;
	}

	/**
	 * Slot 0 is the LITE group. Plain flags add up, so LITE1 and LITE2 give "3"; each group's
	 * asLiteRadius text is appended in parentheses. It returns null when the entry has no light
	 * flags.
	 */
	private String descLiteRadius() {
		int radBase=0;
		List radMods=new ArrayList();
		if(flagAccum[0]==null || flagAccum[0].isEmpty())
			return null;
		for(int i=0; i<flagAccum[0].size(); i++) {
			Object o=flagAccum[0].get(i);
			if(o instanceof Util.FlagProbGroup) {
				String mod=((Util.FlagProbGroup)o).asLiteRadius();
				if(mod!=null)
					radMods.add(mod);
			} else
				radBase+=liteRadiusOfFlag(o.toString());
		}
		StringBuffer buf=new StringBuffer(Integer.toString(radBase));
		for(int i=0; i<radMods.size(); i++)
			buf.append(i==0?" (":", ").append(radMods.get(i).toString());
		if(!radMods.isEmpty())
			buf.append(')');
		return buf.toString();
	}

	/**
	 * @see calreto.SpoilerEntry#entryText
	 */
    public String entryText(SpoilerEntry.Modifiers mods) {
        StringBuffer buf=new StringBuffer(entryName());
        String liteRad=descLiteRadius();

        if(mods.showTSval())
            buf.append(" {").append(tval).append(':').append(sval).append('}');
		// Ego items show only their modifiers; other entries show base armour, dice and bonuses.
		if(type==EGO_ITEM)
			buf.append(" (").append(Util.egoPlus(to_hit))
			   .append(',').append(Util.egoPlus(to_dam))
			   .append(") [").append(Util.egoPlus(to_ac)).append(']');
		else
			buf.append(" [").append(ac).append(',').append(Util.plus(to_ac))
			   .append("] (").append(dmg_dice)
			   .append(") (").append(Util.plus(to_hit))
			   .append(',').append(Util.plus(to_dam))
			   .append(')');
		if(pval!=0)
			buf.append(" (").append(type==EGO_ITEM?Util.egoPlus(pval):Util.plus(pval)).append(')');
		if(attr!=null)
			buf.append(" (").append(attr).append(' ').append(symbol).append(')');
		buf.append("\nLevel ").append(level);
		// Objects keep rarity -1 unless a W: line sets it, so this check drops rarity only for
		// objects with no W: line.
		if(rarity>=0)       //	Objects keep rarity -1 unless a W: line sets it.
			buf.append(", rarity ").append(rarity);
		buf.append(", weight ").append(wgt/10.0).append(" lb")
		   .append(", cost ").append(cost);
        if(activation!=null)
			buf.append("\nActivates for ").append(activation);
        if(power!=null)
			buf.append("\nGrants power of ").append(power);
		if(liteRad!=null)
			if(fuelLite)
				buf.append("\nLight (radius ").append(liteRad).append("), when fueled");
			else
				buf.append("\nPermanent light (radius ").append(liteRad).append(')');
		// Starts at 1 because light radius is shown above; the loop ends with the unhandled slot.
		for(int i=1; i<FLAG_GRP_PFX.length; i++)
			buf.append(commaList(i, true));
        buf.append(Util.commaList("Required on base object: ", flagsRequired, null, true))
           .append(Util.commaList("Forbidden on base object: ", flagsForbidden, null, true));
        if(specialGen!=null) {
            Monster m = specialGen.getGuardian();
            // With a guardian the line reads "Dropped by <monster> ", otherwise "Appears ",
            // followed by the location's own text.
            if(m!=null)
                buf.append("\nDropped by ").append(m.entryName()).append(' ');
            else
                buf.append("\nAppears ");
            buf.append(specialGen.describe());
        }
		if(mods.showDescription() && description!=null)
			buf.append("\nDescription:  ").append(description);
		// Set membership is looked up by idx and shown only for artifacts.
		if(mods.showSetInfo() && type == ARTIFACT) {
			ArtifactSet set_info = ArtifactSet.get(idx);
			if(set_info != null) {
				buf.append("\nMember of artifact set '").append(set_info.getName()).append('\'');
				if(mods.showDescription())
					buf.append(" (\"").append(set_info.getDescription()).append("\")");
				for(Iterator it=set_info.getFlagMods(idx).iterator(); it.hasNext();)
					buf.append("\n").append(it.next().toString());
			}
		}

		return buf.toString();
    }

	/**
	 * @see calreto.SpoilerEntry#matches
	 */
	public boolean matches(SpoilerEntry.Selector sel) {
		// Any one test is enough, and they are checked in order. The symbol test needs exactly one
		// character, so objects with the placeholder symbol and ego items with none skip it.
		return	sel.matchesByName(entryName()) ||
				sel.matchesByFlags(flags) ||
				(symbol!=null && symbol.length()==1 && sel.matchesByChar(symbol.charAt(0))) ||
				(type==ARTIFACT && sel.matchesBySet()) ||
				sel.matchesByTSVal(tval, sval);
	}

    /**
     * Load object/artifact data from file.
	 *
	 * @param	type
	 * @param	in
	 * @exception	IOException
	 *					If error reading from input.
     */
    public static void load(int type, BufferedReader in) throws IOException {
        // Each trimmed line is tried against these patterns in order, and the first match decides
        // how it is handled. Lines matching none, including a: lines other than HARDCORE and
        // SPELL, are ignored.
        Pattern patNew = Pattern.compile("^N:(\\d+):(.*)$");
        Pattern patAttrChar = Pattern.compile("^G:(.):(.)$");
		// The pval may be negative; the optional fourth number is pval2, which defaults to 0.
		Pattern patTSPval = Pattern.compile("^I:(\\d+):(\\d+):(-?\\d+)(?::(\\d+))?$");
		Pattern patFlagProb = Pattern.compile("^R:(\\d+)$");
        Pattern patBase1 = Pattern.compile("^W:(\\d+):(\\d+):(\\d+):(\\d+)$");
        Pattern patBase2 = Pattern.compile("^P:(-?\\d+):(\\d+d\\d+):(-?\\d+):(-?\\d+):(-?\\d+)$");
		Pattern patEgoBonus = Pattern.compile("^C:(-?\\d+):(-?\\d+):(-?\\d+):(-?\\d+)$");
        Pattern patActEffect = Pattern.compile("^a:HARDCORE=(.+)$");
        Pattern patActSpell = Pattern.compile("^a:SPELL=(.+)$");
		Pattern patPower = Pattern.compile("^Z:(.*\\S)\\s*$");
		Pattern patDescr = Pattern.compile("^D:(.*\\S)\\s*$");
        Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");
		Pattern patReqFlags = Pattern.compile("^r:N:(.*\\S)\\s*$");
		Pattern patForbidFlags = Pattern.compile("^r:F:(.*\\S)\\s*$");
		// Group 1 is the whole tval:a:b body and group 2 the bare tval, which is the order
		// addEgoTSVals tries them in.
		Pattern patEgoTSVals = Pattern.compile("^T:((\\d+):\\d+:\\d+)$");
		Pattern patEgoPfx = Pattern.compile("^X:([AB]):\\d+:\\d+$");

        Item current = null;

        // Reloading a type drops that type's earlier entries from its registry.
        if(type == OBJECT) OBJECTS.clear();
        else if(type == EGO_ITEM) EGO_ITEMS.clear();
        else if(type == ARTIFACT) ARTIFACTS.clear();

        String line;
        while((line = in.readLine()) != null) {
            line = line.trim();
            Matcher m;
            // A new N: line finishes the previous entry first, so each entry is finished exactly
            // once. Any other recognized line seen before the first N: line would hit a null
            // current entry.
            if((m = patNew.matcher(line)).matches()) {
                if(current != null)
					current.finish();
                current = new Item(type, Integer.parseInt(m.group(1)), m.group(2));
            }
            else if((m = patAttrChar.matcher(line)).matches())
                current.setAttrChar(m.group(1).charAt(0), m.group(2).charAt(0));
			else if((m = patTSPval.matcher(line)).matches()) {
				int pval2 = m.group(4)==null ? 0 : Integer.parseInt(m.group(4));
				current.setTSPVal(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
							Integer.parseInt(m.group(3)), pval2);
			}
			else if((m = patFlagProb.matcher(line)).matches())
				current.newFlagProbGroup(Integer.parseInt(m.group(1)));
            else if((m = patBase1.matcher(line)).matches())
                current.setBase1(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            else if((m = patBase2.matcher(line)).matches())
                current.setBase2(Integer.parseInt(m.group(1)), m.group(2),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
			else if((m = patEgoBonus.matcher(line)).matches())
				current.setEgoBonus(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
									Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            else if((m = patActEffect.matcher(line)).matches())
                current.setActivation(new StringBuffer("effect '").append(m.group(1)).append("'").toString());
            else if((m = patActSpell.matcher(line)).matches())
                current.setActivation(new StringBuffer("spell '").append(m.group(1)).append("'").toString());
            else if((m = patPower.matcher(line)).matches())
                current.setPower(m.group(1));
			else if((m = patDescr.matcher(line)).matches())
				current.addDescr(m.group(1));
            else if((m = patFlags.matcher(line)).matches())
                current.addFlags(m.group(1), FLAG_NORMAL);
			else if((m = patReqFlags.matcher(line)).matches())
				current.addFlags(m.group(1), FLAG_REQUIRED);
			else if((m = patForbidFlags.matcher(line)).matches())
				current.addFlags(m.group(1), FLAG_FORBIDDEN);
			else if((m = patEgoTSVals.matcher(line)).matches())
				current.addEgoTSVals(m.group(2), m.group(1));
			else if((m = patEgoPfx.matcher(line)).matches())
				current.setEgoPfx(m.group(1).equals("B"));
		}
		// The last entry has no following N: line to finish it, so it is finished here.
		if(current!=null)
			current.finish();

		// The reader is closed here, so callers cannot read from it after load returns.
		in.close();
    }
}
