package calreto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//=============================================================================
// class Player represents the player character, with current and starting 
// skill levels and list of acquired abilities.  Also parses and stores the 
// lists of races, classes, skills and abilities.
//=============================================================================
public final class Player implements Info.LoadListener {
	private static final long serialVersionUID = 42;

	//-------------------------------------------------------------------------
	// Race, Class, Skill, Ability and SkillMod objects are shared between
	// Players.  Global skill mods (SKILLMODS) are applied to every character.
	//-------------------------------------------------------------------------
	public final static List	ENTRIES		 	= new ArrayList();
	private final static List	RACES			= new ArrayList();
	private final static List	SUBRACES 			= new ArrayList();
	private final static List	CLASSES			= new ArrayList();
	private final static List CLASSGROUPS		= new ArrayList();
	private final static List	SKILLS			= new ArrayList();
	private final static List	ABILITIES 		= new ArrayList();
	private final static List	SKILLMODS			= new ArrayList();
	private final static Skill skillRoot 		= new Skill("Main");
	
	//-------------------------------------------------------------------------
	// singleton instance.
	//-------------------------------------------------------------------------
	private static Player instance = null;
	/**
	 * Created lazily on first call. The constructor registers the player for reload notices.
	 */
	public static Player getInstance() {
		if (instance == null) instance = new Player();
		return instance;
	}

	//-------------------------------------------------------------------------
	// exception thrown when parsing a character sheet.
	//-------------------------------------------------------------------------
	public static class CharSheetParseException extends RuntimeException {
		private static final long serialVersionUID = 42;
		public CharSheetParseException(String msg) {
		 	super(msg);
		}
	}

	//=========================================================================
	// interface SkillAllocListener defines a listener interface for changes
	// to the current skill point allocations on a character.
	//=========================================================================
	public interface SkillAllocListener {
		public static final int CLEAR_ALL = 0;
		public static final int CHANGE_ONE = 1;
		void skillAllocChanged(int changeType);
	}

	//=========================================================================
	// class Skill (static): represents a skill.   Skills can have subskills,
	// for display purposes.  There is no restriction, besides common sense,
	// about the nature of parent skills and subskills.  Skills can also
	// affect, or ripple to, other skills.
	//=========================================================================
	public static final class Skill implements Comparable {
		private final static Map byName = new HashMap();

		// instance data
		private String			name;
		private int				depth;
		private List			subskills;
		private Map				ripple;
		private Set				exclude;
		private boolean			questGain;

		// constructor
		Skill(String name) {
			this.name = name;
			this.depth = 0;
			this.questGain = false; 
			this.subskills = new ArrayList();
			this.ripple = new HashMap();
			this.exclude = new HashSet();
			// Registering by name means a later skill with the same name replaces the earlier one
			// for lookups.
			byName.put(name, this);
		}
		
		// instance methods
		public String getName()						{ return name; }
		public int getDepth()						{ return depth; }
		public boolean canGainFromRandomQuest() { return questGain; }
		public List getSubskills()					{ return subskills; }

		// static accessors
		private static Skill get(int idx) {
			return (Skill) SKILLS.get(idx);
		}
		private static Skill get(String name) {
			return (Skill) byName.get(name);
		}

		// internal building and display methods
		private void setDepth(int depth) {
			this.depth = depth;
			for (int i = 0; i < subskills.size(); i++) {
				((Skill) subskills.get(i)).setDepth(depth + 1);
			}
		}
		private void setFFQuest() {
			this.questGain = true;
		}
		private void addSubskill(Skill child) {
			this.subskills.add(child);
			child.setDepth(this.depth + 1);
		}
		private void addRipple(Skill dest, int pct) {
			this.ripple.put(dest, new Integer(pct));
		}
		private int getRipple(Skill dest) {
			return this.ripple.containsKey(dest)
					? ((Integer) this.ripple.get(dest)).intValue() : 0;
		}
		private void addExclude(Skill dest) {
			this.exclude.add(dest);
		}
		private void clear() {
			this.subskills.clear();
			this.ripple.clear();
			this.exclude.clear();
		}
		private List depthFirst() {
			List list = new ArrayList();
			if (! name.equals("Main")) {
				list.add(this);
			}
			for (int i = 0; i < subskills.size(); i++) {
				list.addAll(((Skill) subskills.get(i)).depthFirst());
			}
			return list;
		}

		// standard methods
		public int compareTo(Object o) {
			// Ordering follows position in SKILLS, i.e. depth-first tree order. A skill not in
			// SKILLS has index -1.
			return SKILLS.indexOf(this) - SKILLS.indexOf((Skill) o);
		}
		public String toString() { return name; }

		// factory method.
		public static void load(BufferedReader in) throws IOException {
			// Lines are matched after trim. Each N: line creates a skill registered by name.
			Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
			Pattern patRipple = Pattern.compile("^f:(.+):(.+)%(\\d+)$");
			Pattern patExclude = Pattern.compile("^E:(.+):(.+)$");
			Pattern patTree = Pattern.compile("^T:(.+):(.+)$");
			Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");

			String line;
			Matcher M;
			Skill src;
			Skill dest;
			Skill skill1;
			Skill skill2;
			Skill parent;
			Skill child;
			Skill curEntry = null;
			// Only the root's links are reset. The new skills are then attached under it again by
			// the T: lines.
			skillRoot.clear();

			while ((line = in.readLine()) != null) {
				line = line.trim();
				if ((M = patNew.matcher(line)).matches()) {
					curEntry = new Skill(M.group(1));
				} else if ((M = patRipple.matcher(line)).matches()) {
					// Referenced names must already exist from an earlier N: line or be "Main".
					// Otherwise get() returns null.
					src = get(M.group(1));
					dest = get(M.group(2));
					src.addRipple(dest, Integer.parseInt(M.group(3)));
				} else if ((M = patExclude.matcher(line)).matches()) {
					skill1 = get(M.group(1));
					skill2 = get(M.group(2));
					skill1.addExclude(skill2);
					skill2.addExclude(skill1);
				} else if ((M = patTree.matcher(line)).matches()) {
					parent = get(M.group(1));
					child = get(M.group(2));
					parent.addSubskill(child);
				} else if ((M = patFlags.matcher(line)).matches()
						&& M.group(1).indexOf("RANDOM_GAIN") >= 0) {
					curEntry.setFFQuest();
				}
			}
			// SKILLS is rebuilt only after the whole file is read, in depth-first tree order
			// without "Main". This order drives compareTo and display.
			in.close();
			SKILLS.clear();
			SKILLS.addAll(skillRoot.depthFirst());
		}
	}

	//=========================================================================
	// class SkillMod (static): represents a skill modification, made of a
	// starting amount (applied to the skill base) and a multiplier amount
	// (applied to the skill multiplier).  Each amount has its own method:
	// '+' adds, '-' subtracts, '%' scales by a percentage and '=' replaces.
	// Amounts are in 1/1000 skill levels.
	//=========================================================================
	private static final class SkillMod implements Comparable {
		public static final class DepthFirst implements Comparator {
			public int compare(Object o1, Object o2) { 
				SkillMod m1 = (SkillMod) o1;
				SkillMod m2 = (SkillMod) o2;
				return SKILLS.indexOf(m1.skill) - SKILLS.indexOf(m2.skill);
			}
		}
		private static final NumberFormat fmt;
		static {
			fmt = NumberFormat.getInstance();
			fmt.setMinimumFractionDigits(3);
		}

		// instance data
		private Skill skill;
		private int startAmt;
		private char startMethod;
		private int modAmt;
		private char modMethod;

		// constructors
		public SkillMod(Skill skill, String start, String mod) {
			this.skill = skill;
			// Dotted values are absolute readings from a character sheet, so both parts become '='
			// assignments. The fraction is read as thousandths and takes the whole part's sign, so
			// "12.500" becomes 12*1000+500 = 12500 and "-1.500" becomes -1500. This relies on
			// exactly three fraction digits, as the sheet pattern enforces.
			if (start.indexOf('.') >= 0) {
				modMethod = '=';
				startMethod = '=';
				int i = start.indexOf('.');
				startAmt = Integer.parseInt(start.substring(0, i)) * 1000
					 + (start.startsWith("-") ? -1 : 1) * Integer.parseInt(start.substring(i + 1));
				i = mod.indexOf('.');
				modAmt = Integer.parseInt(mod.substring(0, i)) * 1000
					 + Integer.parseInt(mod.substring(i + 1));
			} else {
				// Undotted values carry their method as the first character, for example "+200"
				// gives '+' with 200.
				startMethod = start.charAt(0);
				startAmt = Integer.parseInt(start.substring(1));
				modMethod = mod.charAt(0);
				modAmt = Integer.parseInt(mod.substring(1));
			}
		}
		private SkillMod(SkillMod mod) {
			this.skill = mod.skill;
			this.startAmt = mod.startAmt;
			this.startMethod = mod.startMethod;
			this.modAmt = mod.modAmt;
			this.modMethod = mod.modMethod;
		}

		//---------------------------------------------------------------------
		// Instance methods.
		//---------------------------------------------------------------------
		// accessor for the skill affected by this skill modification.
		public Skill getSkill() { 
			return skill; 
		}

		// applies a single modification (start or mod) to a skill map.
		private void apply(int amt, char method, Map data) {
			int val = 0;
			if (data.containsKey(skill)) {
				val = ((Integer) data.get(skill)).intValue();
			}
			switch (method) {
				case '+':
					val += amt;
				break;
				case '-':
					val -= amt;
				break;
				case '%':
					// Integer percentage scaling of the running value. For example, 1200 at 50%
					// becomes 600. A skill not yet in the map starts from 0.
					val = (val * amt / 100);
				break;
				case '=':
					val = amt;
				break;
			}
			data.put(skill, new Integer(val));
		}

		// applies a skill modification to the two provided character skill
		// maps.
		public void apply(Map skillBase, Map skillMult) {
			apply(startAmt, startMethod, skillBase);
			apply(modAmt, modMethod, skillMult);
		}

		//---------------------------------------------------------------------
		// static method to combine two SkillMod entries.  'modp' represents
		// the parent modification, and 'mod' represents the child
		// modification.  Values will be added together unless either side
		// is an assignment ('=') or a percentage ('%').  In that case, the
		// child value is used if it has that method, otherwise the parent's.
		//---------------------------------------------------------------------
		public static SkillMod combine(SkillMod modp, SkillMod mod) {
		 	// With no parent, the child is returned as is, not as a copy.
		 	if (modp == null) return mod;
			SkillMod ret = new SkillMod(modp);
			// '=' outranks '%', which outranks '+'/'-'. Within a rank, the child's amount wins
			// when it has that method.
			if (modp.startMethod == '=' || mod.startMethod == '=') {
				ret.startMethod = '=';
				ret.startAmt = (mod.startMethod == '=') ? mod.startAmt : modp.startAmt;
			} else if (modp.startMethod == '%' || mod.startMethod == '%') {
				ret.startMethod = '%';
				ret.startAmt = (mod.startMethod == '%') ? mod.startAmt : modp.startAmt;
			} else {
				// Neither side is '=' or '%', so the signed amounts are summed and the sign is
				// moved into the method. For example, +1000 with -1500 gives '-' 500.
				int amt = modp.startAmt * (modp.startMethod == '-' ? -1 : 1)
						+ mod.startAmt * (mod.startMethod == '-' ? -1 : 1);
				ret.startMethod = amt < 0 ? '-' : '+';
				ret.startAmt = Math.abs(amt);
			}
			if (modp.modMethod == '=' || mod.modMethod == '=') {
				ret.modMethod = '=';
				ret.modAmt = (mod.modMethod == '=') ? mod.modAmt : modp.modAmt;
			} else if (modp.modMethod == '%' || mod.modMethod == '%') {
				ret.modMethod = '%';
				ret.modAmt = (mod.modMethod == '%') ? mod.modAmt : modp.modAmt;
			} else {
				int amt = modp.modAmt * (modp.modMethod == '-' ? -1 : 1)
						+ mod.modAmt * (mod.modMethod == '-' ? -1 : 1);
				ret.modMethod = amt < 0 ? '-' : '+';
				ret.modAmt = Math.abs(amt);
			}
			return ret;
		}

		//---------------------------------------------------------------------
		// binding methods
		//---------------------------------------------------------------------
		public int compareTo(Object o) {
			return skill.compareTo(((SkillMod) o).getSkill());
		}
		/**
		 * The name is indented two spaces per depth and padded to 25 columns. Amounts are shown as
		 * levels, for example 1500 as "1.500". A '%' multiplier is shown as the raw percentage.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			for (int i = skill.getDepth() * 2; i > 0; i--) buf.append(' ');
			buf.append(skill.getName());
			while (buf.length() < 25) buf.append(' ');
			buf.append(startMethod).append(fmt.format(startAmt/1000.0))
					.append(" [");
			if (modMethod == '%') {
				buf.append(" x").append(modAmt).append('%');
			} else {
				buf.append(fmt.format(modAmt/1000.0));
			}
			return buf.append(']').toString();
		}
	}

	//=========================================================================
	// class Ability: represents an ability that can be bought with skill
	// points, or gained at a given level by a race, subrace or class.
	//
	// Some abilities have prerequisites; these abilities can't be purchased
	// unless you have certain skill levels or abilities already.
	// Prerequisite skill levels are whole levels (skill values are kept in
	// 1/1000 increments).
	//=========================================================================
	public static final class Ability {
		private final static Map byName = new HashMap();

		// instance data classes
		private final static class SkillPrereq {
			public String skill;
			public int level;
			SkillPrereq(String skill, int level) {
				this.skill = skill;
				this.level = level;
			}
		}

		// instance data
		private String	name;
		private int		cost;
		private List	needSkill;
		private List	needAbil;

		// constructor
		Ability(String name) {
			this.name = name;
			this.cost = 0;
			this.needSkill = new ArrayList();
			this.needAbil = new ArrayList();
			ABILITIES.add(this);
			byName.put(this.name, this);
		}

		// instance methods
		public String getName()	{ return name; }
		public int getCost()		{ return cost; }
		private void setCost(int cost) {
			this.cost = cost;
		}
		
		// static methods and factory method
		public static int size()	{ return ABILITIES.size(); }
		public static Ability get(int idx) {
			return (Ability) ABILITIES.get(idx);
		}
		public static Ability get(String name) {
			return (Ability) byName.get(name);
		}

		// adders for prerequisites
		private void addPrereq(String skill, int level) {
			needSkill.add(new SkillPrereq(skill, level));
		}
		/**
		 * Looks the ability up at load time, so it must be defined earlier in the file.
		 */
		private void addPrereq(String abil) {
			needAbil.add(get(abil));
		}

		// returns the prerequisites the passed player is missing, or null
		// if all are met
		String prereqNeeded(Player player) {
			StringBuffer buf = new StringBuffer();
			SkillPrereq entry;
			for (int i = 0; i < needSkill.size(); i++) {
				entry = (SkillPrereq) needSkill.get(i);
				Skill skill = Skill.get(entry.skill);
				if (player.getSkillLevel(skill) < entry.level * 1000) {
					buf.append(", ").append(entry.skill).append(" skill level ").append(entry.level);
				}
			}
			Ability abil;
			for (int i = 0; i < needAbil.size(); i++) {
				abil = (Ability) needAbil.get(i);
				if (! player.hasAbil(abil)) {
					buf.append(", ").append(abil.name).append(" ability");
				}
			}
			if (buf.length() == 0) return null;
			buf.delete(0, 2);
			return buf.toString();
		}
		
		// checks whether the player has all required prereqs for this ability
		boolean hasPrereqs(Player player) {
			return (prereqNeeded(player) == null);
		}

		// factory method.
		public static void load(BufferedReader in) throws IOException {
			Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
			Pattern patCost = Pattern.compile("^I:(\\d+)$");
			Pattern patSkillPrereq = Pattern.compile("^k:(\\d+):(\\S+)$");
			Pattern patAbilPrereq = Pattern.compile("^a:(.+)$");

			Matcher M;
			String line;
			Ability curAbility = null;
			ABILITIES.clear();

			while ((line = in.readLine()) != null) {
				line = line.trim();
				if ((M = patNew.matcher(line)).matches()) {
					curAbility = new Ability(M.group(1));
				} else if ((M = patCost.matcher(line)).matches()) {
					curAbility.setCost(Integer.parseInt(M.group(1)));
				} else if ((M = patSkillPrereq.matcher(line)).matches()) {
					curAbility.addPrereq(M.group(2), Integer.parseInt(M.group(1)));
				} else if ((M = patAbilPrereq.matcher(line)).matches()) {
					curAbility.addPrereq(M.group(1));
				}
			}
			in.close();
		}
	}

	//=========================================================================
	// class StartingInventory describes items a race/class/subrace can start 
	// with.
	//=========================================================================
	private static class StartingInventory {
		private final int tval;
		private final int sval;
		private final String num;
		
		public StartingInventory(int tval, int sval, String number) {
			this.tval = tval;
			this.sval = sval;
			this.num = number;
		}
		
		public String toString() {
			StringBuffer buf = new StringBuffer();
			
			Item item = Item.get(tval, sval);
			// "1d1" is a single item. Any other dice string is shown in front of a plural name,
			// for example "2d3 ...". An unknown item shows its tval:sval.
			final boolean singular = num.equals("1d1");
			if (item == null) {
				buf.append("???(").append(tval).append(':').append(sval).append(')');
			} else {
				buf.append(item.objectName(singular, false, !singular));
			}
			if (! singular) {
				buf.insert(0, " ");
				buf.insert(0, num);
			}
			return buf.toString();
		}
	}
	
	//=========================================================================
	// class Entry is the base class for Race, Subrace, ClassGroup and Class,
	// to provide the common fields and methods.  Entry objects manage lists
	// of skill modifications, the abilities and flags gained at each level,
	// and static data such as hit dice, experience, infravision, etc.
	//=========================================================================
	public static class Entry implements SpoilerEntry { 
		protected static final int DSC_SUBCLASS_OF		= 0;
		protected static final int DSC_INFRA			= 1;
		protected static final int DSC_LUCK_MANA		= 2;
		protected static final int DSC_START_INVEN	= 3;
		protected static final int DSC_ALLOW_CLASSGRP	= 4;
		protected static final int DSC_FORBID_CLASSGRP = 5;
		protected static final int DSC_GODS				= 6;
		protected static final int DSC_ALLOW_RACES		= 7;
		protected static final int DSC_STATS			= 8;

		// static properties
		private static final Map PLAYER_FLAGS = new HashMap();
		protected static final String[] STAT_NAMES = {"STR", "INT", "WIS", "DEX", "CON", "CHR"};

		static {
			PLAYER_FLAGS.put("EASE_STEAL", "gains experience from stealing");
			PLAYER_FLAGS.put("GOD_FRIEND", "+100 starting piety bonus");
			PLAYER_FLAGS.put("ELF", "elf");
			PLAYER_FLAGS.put("UNDEAD", "undead");
			PLAYER_FLAGS.put("RESIST_BLACK_BREATH", "resists Black Breath");
			PLAYER_FLAGS.put("NO_STUN", "immune to stunning");
			PLAYER_FLAGS.put("NO_CUT", "immune to cuts");
			PLAYER_FLAGS.put("NO_FOOD", "gains little nutrition from food");
			PLAYER_FLAGS.put("AC_LEVEL", "gains AC with level");
			PLAYER_FLAGS.put("EXPERIMENTAL", "experimental");
			PLAYER_FLAGS.put("NO_GOD", "cannot worship gods");
			PLAYER_FLAGS.put("SEMI_WRAITH", "partial wraith form");
			PLAYER_FLAGS.put("NO_SUBRACE_CHANGE", "cannot change subraces");
			PLAYER_FLAGS.put("ASTRAL", "starts in Halls of Mandos");
			PLAYER_FLAGS.put("XTRA_MIGHT_BOW", "+1 multiplier with bows");
			PLAYER_FLAGS.put("XTRA_MIGHT_SLING", "+1 multiplier with slings");
			PLAYER_FLAGS.put("XTRA_MIGHT_XBOW", "+1 multiplier with crossbows");
		}
		
		// instance data
		private String name = null;
		private String description = null;
		private int hit_dice = 0;
		private int xp_mult = 0;
		protected int infra = 0;
		protected final List skillMods = new ArrayList();
		private boolean skillModsSorted = false;
		private final Map levelsByAbil = new HashMap();
		protected int[] statMods = new int[6];
		private int[] bodyParts = null;
		private final Set matchFlags = new HashSet();    // string set of flags (for search purposes)
		private final List playerFlags = new ArrayList();    // string list of player flags (for description)
		protected List allowedClassgrp = null;
		private String power = null;  // NULL for no power
		/**
		 * Sorted by level, so entryText lists gains in ascending level order.
		 */
		final SortedMap gain = new TreeMap();
		private List gainFlags = null;
		private int gainPval = 0;
		protected final List startInven = new ArrayList();

		// constructor
		protected Entry(String name) {
			this.name = name;
			ENTRIES.add(this);
		}

		// accessors
		public String getName()	 { return name; }

		// entry-building methods
		private void addDescr(String line) {
			this.description = (this.description == null)
					? line : new StringBuffer(this.description).append(" ").append(line).toString();
		}
		private void addSkillMod(SkillMod mod) {
			this.skillMods.add(mod);
		}
		void applySkillMods(Map skillBase, Map skillMult) {
			Iterator it = this.skillMods.iterator();
			SkillMod mod;
			while (it.hasNext()) {
				mod = (SkillMod) it.next();
				mod.apply(skillBase, skillMult);
			}
		}
		protected void setMods(int[] mods) {};
		private void setStatMods(String line) {
			int[] nums = Util.intArray(line);
			for (int i = 0; i < nums.length && i < this.statMods.length; i++) {
				this.statMods[i] = nums[i];
			}
			setMods(nums);
		}
		private void setBase(int hit_dice, int xp_mult) {
			this.hit_dice = hit_dice;
			this.xp_mult = xp_mult;
			// Race experience is stored relative to 100, for example 120 is shown as +20%. Other
			// entries keep the value as given.
			if (this instanceof Race) this.xp_mult -= 100;
		}
		private void setInfra(int infra) {
			this.infra = infra;
		}
		private void setBodyParts(String line) {
			this.bodyParts = Util.intArray(line);
			boolean any = false;
			for (int i = 0; !any && i < this.bodyParts.length; i++) {
				any |= this.bodyParts[i] != 0;
			}
			// An all-zero body part list is stored as null, so no wear/wield line is shown.
			if (! any) this.bodyParts = null;
		}
		private void addAllowedClassgrp(String line) {
			if (this.allowedClassgrp == null) {
				this.allowedClassgrp = new ArrayList(Arrays.asList(Util.flagArray(line)));
			} else {
				this.allowedClassgrp.addAll(Arrays.asList(Util.flagArray(line)));
			}
		}
		private void addPower(String power) {
			this.power = power;
		}
		private void addGainLevel(int level, int pval) {
			Integer lvlKey = new Integer(level);
			this.gainFlags = (List) this.gain.get(lvlKey);
			if (this.gainFlags == null) {
				this.gainFlags = new ArrayList();
				this.gain.put(lvlKey, this.gainFlags);
			}
			this.gainPval = pval;
		}
		private void addGainFlags(String line) {
			// Flags attach to the level opened by the most recent R: line and are described with
			// that line's pval.
			if (this.gainFlags == null) {
				throw new RuntimeException(new StringBuffer("*:F: before *:R: in entry '")
							.append(name).append("'").toString());
			}
			String[] flags = Util.flagArray(line);
			for (int i = 0; i < flags.length; i++) {
				this.matchFlags.add(flags[i]);
				this.gainFlags.add(Item.describeFlag(flags[i], this.gainPval));
			}
		}
		private void addFlags(String line) {
			List flags = Arrays.asList(Util.flagArray(line));
			this.matchFlags.addAll(flags);
			this.playerFlags.addAll(flags);
		}
		private void addStartInven(int tval, int sval, String amt) {
			this.startInven.add(new StartingInventory(tval, sval, amt));
		}
		private void gainAbilityAtLevel(Ability abil, int level) {
			Integer lev = new Integer(level);
			List gains = (List) this.gain.get(lev);
			if (gains == null) {
				gains = new ArrayList();
				this.gain.put(lev, gains);
			}
			gains.add(abil.getName());
			// If an ability is given at several levels, the last one loaded is kept. 9999 below
			// means "never gained".
			this.levelsByAbil.put(abil, lev);
		}
		int getLevelOfGainAbil(Ability abil) {
			return this.levelsByAbil.containsKey(abil)
					? ((Integer) this.levelsByAbil.get(abil)).intValue() : 9999;
		}

		// display-related methods
		public String entryName() { return this.name; }

		// builds the stats section of the description
		protected String describeStats(int[] stats) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < stats.length; i++) {
				buf.append(i == 0 ? "\n" : ", ").append(Util.plus(stats[i])).append(' ').append(Entry.STAT_NAMES[i]);
			}
			return buf.toString();
		}
		
		// returns the skill modifications for this entry
		protected List getSkillMods() {
			// Sorts in place once, by skill tree order.
			if (! this.skillModsSorted) {
				Collections.sort(this.skillMods);
				this.skillModsSorted = true;
			}
			return this.skillMods;
		}
		
		// builds the skill modification section of the description
		protected String describeSkillMods() {
			StringBuffer buf = new StringBuffer();
			Iterator it = getSkillMods().iterator();
			while (it.hasNext()) {
				buf.append("\n").append(it.next().toString());
			}
			return buf.toString();
		}

		// called by entryText() for 'piecemeal' builds of entryText
		protected String entryTextPieces(int piece) {
			switch (piece) {
			case Entry.DSC_START_INVEN:
				return Util.commaList("Starts with", this.startInven, null, true);
			case Entry.DSC_STATS:
				return describeStats(this.statMods);
			default:
				return "";
			}
		}

		// builds the entire formatted description of the entry.
		public String entryText(SpoilerEntry.Modifiers mods) {
			StringBuffer buf = new StringBuffer(this.entryName());
			if (! this.skillModsSorted) {
				Collections.sort(this.skillMods);
				this.skillModsSorted = true;
			}
			buf.append(entryTextPieces(Entry.DSC_SUBCLASS_OF));
			if (this instanceof Race) {
				buf.append("\nBase hit die 1d").append(this.hit_dice);
			} else {
				buf.append("\n").append(Util.plus(this.hit_dice)).append(" hit die");
			}
			buf.append(", ").append(Util.plus(this.xp_mult)).append("% xp")
				.append(entryTextPieces(Entry.DSC_INFRA))
				.append(entryTextPieces(Entry.DSC_STATS))
				.append(entryTextPieces(Entry.DSC_LUCK_MANA))
				.append(Util.commaList("", this.playerFlags, Entry.PLAYER_FLAGS, true));
			if (this.skillMods.isEmpty() == false) {
				buf.append("\nSkill modifiers:").append(describeSkillMods());
			}
			Iterator it = this.gain.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				int lvl = ((Integer) entry.getKey()).intValue();
				List flags = (List) entry.getValue();
				String line = Util.commaList("Gains", flags, null, false);
				if (line.length() > 0) {
					buf.append("\n").append(line).append(" at level ").append(lvl);
				}
			}
			buf.append(entryTextPieces(Entry.DSC_START_INVEN))
				.append(entryTextPieces(Entry.DSC_ALLOW_CLASSGRP))
				.append(entryTextPieces(Entry.DSC_FORBID_CLASSGRP))
				.append(entryTextPieces(Entry.DSC_GODS));
			if (this.power != null) {
				buf.append("\n").append(this instanceof Race ? "Race" : "Class")
						.append(" power '").append(this.power).append("'");
			}
			buf.append(entryTextPieces(Entry.DSC_ALLOW_RACES));
			if (mods.showDescription() && this.description != null) {
				buf.append("\nDescription:  ").append(this.description);
			}
			if (mods.showPossessorInfo() && this.bodyParts != null) {
				boolean delta = ! (this instanceof Race);
				buf.append(Util.commaList("Can wear/wield", Util.bodyParts(this.bodyParts, delta), null, true));
			}
			return buf.toString();
		}
		
		// returns a boolean indicating if this entry is a candidate for
		// search keyword matching.
		public boolean matches(SpoilerEntry.Selector sel) {
			// Class groups and names containing "Test" never match a search.
			if (! (this instanceof ClassGroup)
					&& this.name.indexOf("Test") < 0) {
				return sel.matchesByName(this.name)
						|| sel.matchesByFlags(this.matchFlags);
			} else {
				return false;
			}
		}
	}

	//=========================================================================
	// class Race contains the special subsets of methods and data for races.
	// It manages the race's luck modifier.
	//=========================================================================
	public static final class Race extends Entry {
		private final static Map byName = new HashMap();

		private int luck;

		Race(String name) {
			super(name);
			this.luck = 0;
			RACES.add(this);
			Race.byName.put(name, this);
		}

		public static int size()	 { return RACES.size(); }
		public static Race get(int idx) {
			return (Race) RACES.get(idx);
		}
		public static Race get(String name) {
			return (Race) byName.get(name);
		}

		/**
		 * Reads the seventh stat-line value as luck.
		 */
		protected void setMods(int[] mods) {
			this.luck = mods[6];
		}
		
		protected String entryTextPieces(int piece) {
			switch (piece) {
				case Entry.DSC_INFRA:
				// Stored in tens of feet, for example 3 is shown as "30 feet".
				if (this.infra == 0) return ", no infravision";
				return new StringBuffer(", infravision ").append(this.infra)
								.append("0 feet").toString();
				case Entry.DSC_LUCK_MANA:
				return new StringBuffer(", ").append(Util.plus(this.luck)).append(" luck").toString();
				case Entry.DSC_ALLOW_CLASSGRP:
				return Util.commaList("Allowed class groups: ", this.allowedClassgrp, null, true);
			}
			return super.entryTextPieces(piece);
		}
	}

	//=========================================================================
	// class Subrace contains the special subsets of methods and data for
	// subraces.  It manages the subrace's luck and mana bonus (or penalty).
	//=========================================================================
	public static final class Subrace extends Entry {
		private final static Map byName = new HashMap();

		// instance data
		private boolean prefix = false;
		private int luck;  				// luck bonus (beyond race's base)
		private int mana;  				// mana percentage bonus
		private List forbidClassgrp = null;
		private List allowedRaces = null;

		// constructor.
		Subrace(String name) {
			super(name);
			this.luck = 0;
			this.mana = 0;
			SUBRACES.add(this);
			Subrace.byName.put(name, this);
			// The classical subrace has an empty name and is also reachable as "(Classical)".
			if (name.equals("")) byName.put("(Classical)", this);
		}

		// static factory
		public static int size() 		{ return SUBRACES.size(); }
		private static boolean isSubrace(String name) {
			return byName.containsKey(name);
		}
		public static Subrace get(int idx) {
			return (Subrace) SUBRACES.get(idx);
		}
		public static Subrace get(String name) {
			return (Subrace) Subrace.byName.get(name);
		}

		// instance methods
		private boolean isPrefix() { return this.prefix; }
		private void setPrefix(boolean prefix) {
			this.prefix = prefix;
		}
		
		// entry-building instance methods
		protected void setMods(int[] mods) {
			this.luck = mods[6];
			// Stored relative to 100, for example 110 is shown as +10% mana.
			this.mana = mods[7] - 100;
		}
		private void addForbiddenClassgrp(String line) {
			if (this.forbidClassgrp == null) {
				this.forbidClassgrp = new ArrayList(Arrays.asList(Util.flagArray(line)));
			} else {
				this.forbidClassgrp.addAll(Arrays.asList(Util.flagArray(line)));
			}
		}
		private void addAllowedRaces(String line) {
			if (this.allowedRaces == null) {
				this.allowedRaces = new ArrayList();
			}
			this.allowedRaces.addAll(Arrays.asList(Util.flagArray(line)));
		}

		// called by Entry.entryText() for 'piecemeal' builds of entryText
		protected String entryTextPieces(int piece) {
			switch (piece) {
				case Entry.DSC_INFRA:
				// Shown as a signed offset in feet, for example 2 becomes +20.
				return new StringBuffer(", infravision ").append(Util.plus(this.infra * 10)).append(" feet").toString();
				case Entry.DSC_LUCK_MANA:
				return new StringBuffer(", ").append(Util.plus(this.luck)).append(" luck, ")
								.append(Util.plus(this.mana)).append("% mana").toString();
				case Entry.DSC_ALLOW_CLASSGRP:
				return Util.commaList("Additional allowed class groups: ", this.allowedClassgrp, null, true);
				case Entry.DSC_FORBID_CLASSGRP:
				return Util.commaList("Forbidden class groups: ", this.forbidClassgrp, null, true);
				case Entry.DSC_ALLOW_RACES:
				return Util.commaList("Allowed for races", this.allowedRaces, null, true);
			}
			return super.entryTextPieces(piece);
		}
	}

	//=========================================================================
	// class ClassGroup contains the special subsets of methods and data for
	// class groups. 
	//=========================================================================
	public static final class ClassGroup extends Entry {
		// instance data
		private int mana;  // mana percentage bonus
		final List gods = new ArrayList();
		
		// constructor
		ClassGroup(String name) {
			super(name);
			this.mana = 0;
			CLASSGROUPS.add(this);
		}
		
		// entry-building instance methods
		protected void setMods(int[] mods) {
			this.mana = mods[6];
		}

		// accessors
		private int getMana() { return this.mana; }
		private List getStartInven() { return this.startInven; }
		private int[] getStatMods() { return this.statMods; }
		private void addGod(String god) {
			this.gods.add(god);
		}
	}

	//=========================================================================
	// class Class contains the special subsets of methods and data for
	// classes.  Each class belongs to the class group loaded most recently
	// before it, and inherits its gods and level gains.
	//=========================================================================
	public static final class Class extends Entry {
		private final static Map byName = new HashMap();
		
		// instance data
		private ClassGroup group;  // the last class group in CLASSGROUPS at creation time
		private List gods;
		
		// constructor
		Class(String name) {
			super(name);
			// A class belongs to the most recently created class group, so a class line must
			// follow at least one class group line.
			this.group = (ClassGroup) CLASSGROUPS.get(CLASSGROUPS.size()-1);
			CLASSES.add(this);
			Class.byName.put(name, this);

			// The group's gods and level gains are copied, so later additions to the class don't
			// change the group.
			this.gods = new ArrayList(this.group.gods);
			Class.deepCopy(this.group.gain, this.gain);
		}
		
		// copies a map of lists, copying each list as well
		private static void deepCopy(Map srcMap, Map destMap) {
			Iterator it = srcMap.entrySet().iterator();
			Map.Entry entry;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				destMap.put(entry.getKey(), new ArrayList((List) entry.getValue()));
			}
		}

		// static factory
		public static int size() 		{ return CLASSES.size(); }
		public static Class get(int idx) {
			return (Class) CLASSES.get(idx);
		}
		public static Class get(String name) {
			return (Class) Class.byName.get(name);
		}

		// instance methods
		private ClassGroup getGroup()		{ return this.group; }
		private List getGods()		{ return this.gods; }

		// entry-building instance methods
		private void addGod(String god) {
			this.gods.add(god);
		}
		
		// returns the skill modifications for this entry, combined with
		// those of its class group
		protected List getSkillMods() {
			// Keyed by Skill, so entries come out in skill tree order. Each class mod is merged
			// over the group mod for the same skill. A new list is built on every call.
			final SortedMap mods = new TreeMap();
			Iterator it = this.group.getSkillMods().iterator();
			SkillMod mod;
			while (it.hasNext()) {
				mod = (SkillMod) it.next();
				mods.put(mod.getSkill(), mod);
			}

			it = super.getSkillMods().iterator();
			while (it.hasNext()) {
				mod = (SkillMod) it.next();
				SkillMod parentMod = (SkillMod) mods.get(mod.getSkill());
				mods.put(mod.getSkill(), SkillMod.combine(parentMod, mod));
			}
			return new ArrayList(mods.values());
		}
		
		// called by Entry.entryText() for 'piecemeal' builds of entryText
		protected String entryTextPieces(int piece) {
			switch (piece) {
				case Entry.DSC_SUBCLASS_OF:
				return new StringBuffer(" (subclass of ").append(this.group.getName()).append(")").toString();
				case Entry.DSC_LUCK_MANA:
				return new StringBuffer(", ").append(Util.plus(this.group.getMana())).append("% mana").toString();
				case Entry.DSC_START_INVEN:
				final List parentInven = this.group.getStartInven();
				// The group's inventory is listed first, then the class's own items.
				if (this.startInven.isEmpty()) return Util.commaList("Starts with", parentInven, null, true);
				if (parentInven.isEmpty()) return Util.commaList("Starts with", this.startInven, null, true);
				return new StringBuffer(Util.commaList("Starts with", parentInven, null, true))
						 .append(Util.commaList(",", this.startInven, null, false))
						 .toString();
				case Entry.DSC_GODS:
				return Util.commaList("Can worship", this.gods, null, true);
				case Entry.DSC_STATS:
				return super.describeStats(this.group.getStatMods());
			}
			return super.entryTextPieces(piece);
		}

	}

	//=========================================================================
	//=========================================================================
	// class Player (instance data and methods)
	//=========================================================================
	//=========================================================================
	
	//=========================================================================
	// instance data
	//=========================================================================
	// static character fields
	private String name = null;
	private Race race = null;
	private Subrace subrace = null;
	private Class class_ = null;
	private int levelBase = 1;
	private int ptsFromSheet = 0;
	private final List listeners = new ArrayList();

	// dynamic character fields
	private final Map skillAlloc = new HashMap();
	/**
	 * Base and multiplier are in thousandths of a level. Base is the value before any allocated
	 * points.
	 */
	private final Map skillBase = new HashMap();
	private final Map skillMult = new HashMap();
	private final Map skillCurr = new HashMap();
	private final Set abilBuy = new HashSet();
	private final Set abilFromSheet = new HashSet();
	private final List skillAvail = new ArrayList();
	private final Set ffSkills = new HashSet();

	//=========================================================================
	// constructor
	// we need a mapping of skills to point allocations so we can later
	// allocate skill points without having to search the available skills.
	//=========================================================================
	private Player() {
		this.initSkillAlloc();
		Info.addLoadListener(this);
	}
	private void initSkillAlloc() {
		this.skillAlloc.clear();
		for (int i = 0; i < SKILLS.size(); i++) {
			this.skillAlloc.put(SKILLS.get(i), new Integer(0));
		}
	}
	
	//=========================================================================
	// sets the character from race, subrace and class, plus whether the
	// Udun skill and the quest reward skills are shown.
	//=========================================================================
	public void setPlayer(Race race, Subrace subrace, Class class_,
									boolean showUdun, boolean showFF) {
		this.race = race;
		this.subrace = subrace;
		this.class_ = class_;
		this.skillBase.clear();
		this.skillMult.clear();
		this.skillCurr.clear();
		this.skillAvail.clear();
		this.abilBuy.clear();
		this.abilFromSheet.clear();
		this.ffSkills.clear();
		this.name = null;
		this.levelBase = 1;
		this.ptsFromSheet = 0;
		// Order matters: global mods first, then race, subrace, class group and class. A later '='
		// overrides everything before it, and a later '%' scales the accumulated value.
		this.applyGlobalSkillMods();
		this.race.applySkillMods(this.skillBase, this.skillMult);
		this.subrace.applySkillMods(this.skillBase, this.skillMult);
		this.class_.getGroup().applySkillMods(this.skillBase, this.skillMult);
		this.class_.applySkillMods(this.skillBase, this.skillMult);
		// A class whose only god is this one always shows the Udun skill, whatever the caller
		// passed.
		if (class_.getGods().size() == 1
				&& ((String) class_.getGods().get(0)).equals("Melkor Bauglir")) {
			showUdun = true;
		}
		// Allocations are reset after the mods, so every skill in SKILLS starts at 0 points and
		// current equals base.
		this.initSkillAlloc();
		this.skillCurr.putAll(this.skillBase);

		Skill skill;
		for (int i = 0; i < SKILLS.size(); i++) {
			skill = Skill.get(i);
			// A skill is offered only if it can be raised: it needs a positive multiplier, or must
			// be a quest reward skill when showFF is set. Udun is hidden unless showUdun.
			if ((showUdun || ! skill.getName().equals("Udun"))
					&& (getSkillMult(skill) > 0 || (showFF && skill.canGainFromRandomQuest()))) {
				this.skillAvail.add(skill);
			}
		}
		this.fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
	}

	//=========================================================================
	// Populates the character from a text character sheet file.  Throws
	// CharSheetParseException if the character name, race/subrace, class
	// or level can't be found.
	//=========================================================================
	public void parseCharacterSheet(File sheet) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(sheet));
		Matcher M;
		Skill skill;
		SkillMod mod;
		Pattern patName = Pattern.compile("Name  : (.+?)\\s+Age");
		Pattern patRace = Pattern.compile("Race  : (.+?)\\s+Weight");
		Pattern patClass = Pattern.compile("Class : (.+?)\\s+Social");
		Pattern patLevel = Pattern.compile("Level\\s+(\\d+)\\s+(?:Max )?(?:Hit|Death) Points");
		Pattern patPts = Pattern.compile("Skills \\(points left: (\\d+)\\)");
		Pattern patSkillLine = Pattern.compile(
			"[-.] (\\S+)\\s+(-?\\d+\\.\\d{3}) \\[(\\d+\\.\\d{3})\\]");
		Pattern patAbilLine = Pattern.compile("\\* (.*\\S)\\s*$");
		String line;

		this.name = null;
		this.ptsFromSheet = 0;
		this.race = null;
		this.subrace = null;
		this.class_ = null;
		this.skillBase.clear();
		this.skillMult.clear();
		this.skillCurr.clear();
		this.skillAvail.clear();
		this.abilBuy.clear();
		this.abilFromSheet.clear();
		this.ffSkills.clear();
		// 0 marks "no level line seen" and drives the missing-level exception below.
		this.levelBase = 0;
		this.initSkillAlloc();

		while ((line = in.readLine()) != null) {
			line = line.trim();
			if ((M = patName.matcher(line)).find()) {
				this.name = M.group(1);
				continue;
			} else if ((M = patRace.matcher(line)).find()) {
				// A two-word race is split on the first space. If the first word is a known
				// subrace name, it is the subrace and the rest is the race; otherwise the first
				// word is the race. A single word means the classical subrace "".
				String raceName = M.group(1);
				if (raceName.indexOf(' ') > 0) {
					String[] parts = raceName.split(" ", 2);
					boolean subracePfx = Subrace.isSubrace(parts[0]);
					this.race = Race.get(parts[subracePfx ? 1 : 0]);
					this.subrace = Subrace.get(parts[subracePfx ? 0 : 1]);
				} else {
					this.race = Race.get(raceName);
					this.subrace = Subrace.get("");
				}
			}
			// The race branch does not continue, so the same line is still tested against the
			// class and later patterns.
			if ((M = patClass.matcher(line)).find()) {
				this.class_ = Class.get(M.group(1));
			} else if ((M = patLevel.matcher(line)).find()) {
				this.levelBase = Integer.parseInt(M.group(1));
			} else if ((M = patPts.matcher(line)).find()) {
				this.ptsFromSheet = Integer.parseInt(M.group(1));
			} else if ((M = patSkillLine.matcher(line)).find()) {
				skill = Skill.get(M.group(1));
				mod = new SkillMod(skill, M.group(2), M.group(3));
				// Sheet skill values are absolute, so each skill line assigns base and multiplier
				// directly rather than adding race or class mods.
				mod.apply(this.skillBase, this.skillMult);
			} else if ((M = patAbilLine.matcher(line)).find()) {
				this.abilFromSheet.add(Ability.get(M.group(1)));
			}
		}
		in.close();
		if (this.name == null) {
			throw new Player.CharSheetParseException("Cannot find character name");
		} else if (this.race == null) {
			throw new Player.CharSheetParseException("Cannot find character race/subrace");
		} else if (this.class_ == null) {
			throw new Player.CharSheetParseException("Cannot find character class");
		} else if (this.levelBase == 0) {
			throw new Player.CharSheetParseException("Cannot find character level");
		}
		// Current levels start equal to base. Only skills with a positive multiplier are offered,
		// and quest reward skills are not considered here.
		this.skillCurr.putAll(this.skillBase);
		for (int i = 0; i < SKILLS.size(); i++) {
			skill = Skill.get(i);
			if (getSkillMult(skill) > 0) this.skillAvail.add(skill);
		}
		fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
	}

	//=========================================================================
	// returns character information string, format like, e.g.,
	//	"Tom, the level-15 High Elf Mage".
	// If character name hasn't been set yet (i.e., we started a class spoiler
	// rather than a character spoiler), just return the race, subrace and
	// class names, e.g. "High Elf Mage".
	//=========================================================================
	public String getDescription() {
		if (this.race == null || this.subrace == null || this.class_ == null) {
			return "unspecified character";
		}

		String descr;
		// The empty name is the classical subrace, which adds no word to the description.
		if (this.subrace.getName().equals("")) {
			// classical, e.g. "Human Mage"
			descr = new StringBuffer(this.race.getName()).append(" ").append(this.class_.getName()).toString();
		} else if (this.subrace.isPrefix() == true) {
			// subrace named before the race
		 	descr = new StringBuffer(this.subrace.getName()).append(" ").append(this.race.getName())
						.append(" ").append(this.class_.getName()).toString();
		} else {
			// subrace named after the race
		 	descr = new StringBuffer(this.race.getName()).append(" ").append(this.subrace.getName())
						.append(" ").append(this.class_.getName()).toString();
		}
		if (this.name != null) {
			descr = new StringBuffer(this.name).append(", the level-").append(this.levelBase)
						.append(" ").append(descr).toString();
		}
		return descr;
	}

	//=========================================================================
	// character level is the base level plus one level for each group of
	// skill points-per-level used beyond the points left on the character
	// sheet.  Also, any skill raised above its base value requires a level
	// of at least (skill level - 4).
	//=========================================================================
	public int getLevel() {
		int lev = this.levelBase;
		
		// levels needed for the used skill points
		int used = getUsedSkillPoints();
		int ppl = getSkillPointsPerLevel();
		if (used > ptsFromSheet) {
			// This is ceiling division: extra points beyond those left on the sheet cost one level
			// per started group. For example, 14 used, 2 from the sheet and 5 per level give
			// (12+4)/5 = 3 extra levels.
			lev += (used - ptsFromSheet + ppl - 1) / ppl;
		}
		
		// check skills' exact levels
		int curr, base;
		Iterator it = this.skillCurr.keySet().iterator();
		while (it.hasNext()) {
			Skill skill = (Skill) it.next();
			curr = getSkillLevel(skill);
			base = getSkillBase(skill);
			if (curr > base) {
				// A skill raised above its base needs a character level of at least its whole
				// level minus 4. For example, 20500 gives 20500/1000 - 4 = 16. Skills left at base
				// impose nothing.
				lev = Math.max(lev, (curr/1000) - 4);
			}
		}
		return lev;
	}

	//=========================================================================
	// static methods to manage skill modifications.
	//=========================================================================
	private static void addGlobalSkillMod(SkillMod mod) {
		SKILLMODS.add(mod);
	}
	private void applyGlobalSkillMods() {
		Iterator it = SKILLMODS.iterator();
		SkillMod mod;
		while (it.hasNext()) {
			mod = (SkillMod) it.next();
			mod.apply(this.skillBase, this.skillMult);
		}
	}

	//=========================================================================
	// returns number of skills available for this character.
	//=========================================================================
	public int getSkillAvailCount() {
		return this.skillAvail.size();
	}

	//=========================================================================
	// returns a skill available for the character, where the first skill
	// has index of 0, etc.
	//=========================================================================
	public Skill getSkillAvail(int idx) {
		return (Skill) this.skillAvail.get(idx);
	}

	//=========================================================================
	// character skill point allocation methods
	//=========================================================================
	// returns number of skill points allocated for the passed skill.
	public int getSkillPointAllocation(Skill skill) {
		if (! this.skillAlloc.containsKey(skill)) return 0;
		return ((Integer) this.skillAlloc.get(skill)).intValue();
	}

	// returns skill points per level.
	public int getSkillPointsPerLevel() {
		// The per-level rate follows the version flag that load() sets when it sees the C:X line.
		return Info.isVer23() ? 6 : 5;
	}

	// returns maximum number of skill points: the points left on the sheet
	// plus the points for the remaining levels up to 50.
	public int getMaxSkillPoints() {
		// For example, 3 points left, level 20 and 5 per level give 3 + 30*5 = 153.
		return this.ptsFromSheet + (50 - this.levelBase) * getSkillPointsPerLevel();
	}

	// returns the total number of used skill points.
	public int getUsedSkillPoints() {
		// Bought abilities consume points the same way skill allocations do.
		int total = 0;
		Iterator it = this.skillAlloc.values().iterator();
		while (it.hasNext()) {
			total += ((Integer) it.next()).intValue();
		}
		Iterator it2 = this.abilBuy.iterator();
		while (it2.hasNext()) {
			total += ((Ability) it2.next()).getCost();
		}
		return total;
	}

	// returns the total number of skill points available to allocate.
	public int getUnusedSkillPoints() {
		return getMaxSkillPoints() - getUsedSkillPoints();
	}

	//=========================================================================
	// character skill level methods
	//=========================================================================
	// returns the current level of the passed skill.
	public int getSkillLevel(Skill skill) {
		if (! this.skillCurr.containsKey(skill)) return 0;
		return ((Integer) this.skillCurr.get(skill)).intValue();
	}

	// returns base skill value set by race, subrace, class or quest reward.
	private int getSkillBase(Skill skill) {
		int base = 0;
		if (this.skillBase.containsKey(skill)) {
			base = ((Integer) this.skillBase.get(skill)).intValue();
		}
		if (this.ffSkills.contains(skill)) {
			int mult = getSkillMult(skill, true);
			// Exposed quest reward skills get a base bonus that depends on the multiplier before
			// the 500 floor. For example, mult 450 adds 450, mult 350 adds 2*350+100 = 800, and
			// mult 200 adds 1700.
			base += (mult >= 400 ? mult : (mult >= 300 ? 2*mult + 100 : 1700));
		}
		return base;
	}

	// returns multiplier for the passed skill.
	public int getSkillMult(Skill skill) {
		return getSkillMult(skill, false);
	}
	public int getSkillMult(Skill skill, boolean ignoreFF) {
		int mult = 0;
		if (this.skillMult.containsKey(skill)) {
			mult = ((Integer) this.skillMult.get(skill)).intValue();
		}
		// An exposed quest reward skill advances at least as fast as a 500 multiplier. Callers
		// computing the quest base bonus pass ignoreFF so the bonus is taken from the real
		// multiplier.
		if (! ignoreFF && mult < 500 && this.ffSkills.contains(skill)) 
			mult = 500;
		return mult;
	}

	public boolean isExposeQuestRewardSkill(Skill skill) {
		return this.ffSkills.contains(skill);
	}
	public void setExposeQuestRewardSkill(Skill skill, boolean expose) {
		if (expose) {
			this.ffSkills.add(skill);
		} else {
			this.ffSkills.remove(skill);
			// A skill with no real multiplier can take no points once it is no longer exposed, so
			// its allocation is dropped to 0.
			if (getSkillMult(skill, true) == 0) {
				setSkillPointAllocation(skill, 0);
			}
		}
		updateSkills();
	}

	//=========================================================================
	// character bonus ability methods
	//=========================================================================
	// returns lowest level where an ability is gained.
	public int getLevelOfGainAbil(Ability abil) {
	 	int lev = 9999;
		lev = Math.min(lev, this.race.getLevelOfGainAbil(abil));
		lev = Math.min(lev, this.subrace.getLevelOfGainAbil(abil));
		lev = Math.min(lev, this.class_.getGroup().getLevelOfGainAbil(abil));
		lev = Math.min(lev, this.class_.getLevelOfGainAbil(abil));
		return lev;
	}
	// returns whether an ability is bought using skill points.
	public boolean isBoughtAbil(Ability abil) {
		return this.abilBuy.contains(abil);
	}

	// sets whether an ability is bought using skill points.
	public void setBoughtAbil(Ability abil, boolean buy) {
		if (buy) {
			this.abilBuy.add(abil);
		} else {
			this.abilBuy.remove(abil);
		}
		fireSkillAllocChanged(SkillAllocListener.CHANGE_ONE);
	}

	// checks whether an ability is possessed
	public boolean hasAbil(Ability abil) {
		// The level compared here includes levels implied by allocated points. Allocating points
		// can therefore grant a level-gained ability.
		if (isBoughtAbil(abil) || this.abilFromSheet.contains(abil)
				|| (getLevelOfGainAbil(abil) <= getLevel())) return true;
		else return false;
	}

	// checks whether an ability can be possessed (based on prerequisites)
	public boolean hasAbilPrereqs(Ability abil) { return abil.hasPrereqs(this); }

	// returns prerequisite description if we don't meet them
	public String prereqNeededForAbil(Ability abil) { return abil.prereqNeeded(this); }

	//=========================================================================
	// methods to register and remove listeners, and to fire the listeners
	// when skill-relevant data changes.
	//=========================================================================
	public void addSkillAllocListener(SkillAllocListener l) {
		listeners.add(l);
	}
	public void removeSkillAllocListener(SkillAllocListener l) {
		listeners.remove(l);
	}
	private void fireSkillAllocChanged(int changeType) {
		Iterator it = this.listeners.iterator();
		while (it.hasNext()) {
			SkillAllocListener l = (SkillAllocListener) it.next();
			l.skillAllocChanged(changeType);
		}
	}
	
	// clear all skill point allocation to 0 for all skills, along with
	// bought abilities and exposed quest reward skills
	public void clearSkillPointAllocation() {
		Iterator i = this.skillAlloc.keySet().iterator();
		Skill skill;
		while (i.hasNext()) {
			skill = (Skill) i.next();
			// Replacing the value of an existing key does not change the map's structure, so this
			// is allowed while iterating keySet().
			this.skillAlloc.put(skill, new Integer(0));
		}
		this.abilBuy.clear();
		this.ffSkills.clear();
		updateSkills();
		fireSkillAllocChanged(SkillAllocListener.CLEAR_ALL);
	}

	// adjusts skill point allocation to 'value' for 'skill'.
	public void setSkillPointAllocation(Skill skill, int value) {
		this.skillAlloc.put(skill, new Integer(value));
		updateSkills();
		fireSkillAllocChanged(SkillAllocListener.CHANGE_ONE);
	}
	
	// returns the change in skill point allocations required to reach
	// the desired skill level (or the max level, if a higher value is
	// passed).
	public int getSkillPointDeltaForLevelTarget(Skill skill, int target) {
 		final int max = 50000;
		target = Math.min(target, max);
		int mod = getSkillMult(skill);
		int lvlDelta = target - getSkillLevel(skill);
		if (lvlDelta > 0) {
			// Rounds up when raising and truncates toward zero when lowering, so the result never
			// lands below the target. For example, with level 10000, mult 1500 and target 15000,
			// the gap 5000 needs 5000/1500 = 3 points plus 1 for the remainder, giving 4. With
			// target 5000 the gap -5000 gives -3, leaving the level at 5500.
			return (lvlDelta / mod) + ((lvlDelta % mod) == 0 ? 0 : 1);
		} else if (lvlDelta < 0) {
			return (lvlDelta / mod);
		} else {
			return 0;
		} 
	}

	// sets skill point allocation in order to reach the desired skill level
	// (or the max level, if a higher value is passed).  Exact number of skill
	// levels may differ due to availability of points and other skill impact.
	public void applySkillLevelTarget(Skill skill, int target) {
		int ptsDelta 
				= getSkillPointDeltaForLevelTarget(skill, target);
		// The change is capped by unused points, and the allocation for this skill is never
		// allowed to go below zero.
		ptsDelta = Math.min(ptsDelta, getUnusedSkillPoints());
		ptsDelta = Math.max(ptsDelta, -getUsedSkillPoints());
		ptsDelta = Math.max(ptsDelta, -getSkillPointAllocation(skill));
		if (ptsDelta != 0) {
			setSkillPointAllocation(skill,
					getSkillPointAllocation(skill) + ptsDelta);
		}
	}

	// updates the skills, calculating a new skill level based on the
	// skill point allocations, adding skill rippling, then limiting
	// each skill to the valid range.
	private void updateSkills() {
		int pts;
		int base;
		int mult;
		Skill skill;
		Iterator it = SKILLS.iterator();
		while (it.hasNext()) {
			skill = (Skill) it.next();
			pts = getSkillPointAllocation(skill);
			base = getSkillBase(skill);
			mult = getSkillMult(skill);
			// Level is base plus points times multiplier, all in thousandths. For example, base
			// 1000, 3 points and mult 1500 give 5500.
			this.skillCurr.put(skill, new Integer(base + pts * mult));
		}

		int curr;
		int pct;
		Skill src;
		Skill dest;
		// Ripple is added only after every skill has its own base plus points, and it accumulates.
		// Each source adds its allocated points times the destination multiplier times pct/100.
		// For example, 4 points, mult 1000 and 50% add 2000. A destination reached by several
		// sources gets each addition in turn.
		Iterator srcIt = SKILLS.iterator();
		while (srcIt.hasNext()) {
			src  = (Skill) srcIt.next();
			Iterator destIt = SKILLS.iterator();
			while (destIt.hasNext()) {
				dest = (Skill) destIt.next();
				pct = src.getRipple(dest);
				if (pct > 0) {
					pts = getSkillPointAllocation(src);
					mult = getSkillMult(dest);
					curr = getSkillLevel(dest);
					this.skillCurr.put(dest, new Integer(curr + pts * mult * pct / 100));
				}
			}
		}

		// Clamping happens last, so values raised by ripple are also held to 0..50000.
		final int max = 50000;
		Iterator lastIt = SKILLS.iterator();
		while (lastIt.hasNext()) {
			skill = (Skill) lastIt.next();
			curr = getSkillLevel(skill);
			this.skillCurr.put(skill, new Integer(Math.max(Math.min(curr, max), 0)));
		}
	}

	//=========================================================================
	// factory entry point that populates ENTRIES, RACES, SUBRACES,
	// CLASSGROUPS, CLASSES and the global skill mods from the passed reader.
	//=========================================================================
	public static void load(BufferedReader in) throws IOException {
		Pattern patNewRace = Pattern.compile("^R:N:\\d+:(.+)$");
		Pattern patRaceDescr = Pattern.compile("^R:D:(.*\\S)\\s*$");
		Pattern patNewSubrace = Pattern.compile("^S:N:\\d+:(.*)$");
		Pattern patSubracePos = Pattern.compile("^S:D:([AB]):(.*\\S)\\s*$");
		Pattern patNewClassgrp = Pattern.compile("^C:N:\\d+:(.+)$");
		Pattern patNewClass = Pattern.compile("^C:a:N:(.+)$");
		Pattern patClassDescr = Pattern.compile("^C:a:D:(.*\\S)\\s*$");
		Pattern patClassGrpGod = Pattern.compile("^C:g:(.+)$");
		Pattern patClassGod = Pattern.compile("^C:a:g:(.+)$");
		// Seven to nine numbers. The first six are stats; the extras go to setMods (luck, and for
		// subraces mana).
		Pattern patStatMod = Pattern.compile("^[RSC]:S:((?:-?\\d+:){6,8}-?\\d+)$");
		Pattern patSkillMod = Pattern.compile(":k:([-+=%]\\d+):([-+=%]\\d+):(.+)$");
		Pattern patAbility = Pattern.compile(":b:(\\d+):(.*\\S)\\s*$");
		Pattern patRaceBase = Pattern.compile("^R:P:(-?\\d+):(\\d+):(\\d+):\\d+$");
		Pattern patSubraceBase = Pattern.compile("^S:P:(-?\\d+):(\\d+):(\\d+)$");
		Pattern patClassgrpBase = Pattern.compile("^C:P:(-?\\d+):(\\d+)$");
		Pattern patBodyParts = Pattern.compile("^[RCS]:E:((:?-?\\d+:){5}\\d+)$");
		Pattern patRaceAllowedClassgrps = Pattern.compile("^R:C:(.*\\S)\\s*$");
		Pattern patSubraceAllowedClassgrps = Pattern.compile("^S:C:A:(.*\\S)\\s*$");
		Pattern patSubraceForbiddenClassgrps = Pattern.compile("^S:C:F:(.*\\S)\\s*$");
		Pattern patSubraceAllowedRaces = Pattern.compile("^S:A:(.*\\S)\\s*$");
		Pattern patPower = Pattern.compile("^[RC]:Z:(.*\\S)\\s*$");
		Pattern patLevGainAt = Pattern.compile("^[RCS]:R:(\\d+):(-?\\d+)$");
		Pattern patLevGainFlags = Pattern.compile("^[RCS]:F:(.*\\S)\\s*$");
		Pattern patFlags = Pattern.compile("^(?:[RCS]|C:a):G:(.*\\S)\\s*$");
		Pattern patInven = Pattern.compile("^(?:[RCS]|C:a):O:(\\d+):(\\d+):(\\d+d\\d+)$");

		String line;
		Matcher M;
		Skill skill;
		SkillMod mod;
		Ability abil;
		Entry curEntry = null;
		ENTRIES.clear();
		RACES.clear();
		SUBRACES.clear();
		CLASSGROUPS.clear();
		CLASSES.clear();
		SKILLMODS.clear();
		Info.setVer23(false);
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// This exact line switches the data to the 6-points-per-level rule.
			if (line.equals("C:X:0:0:0:0:0:0:0:0")) {
				Info.setVer23(true);
				continue;
			} else if ((M = patNewRace.matcher(line)).matches()) {
				curEntry = new Race(M.group(1));
				continue;
			} else if ((M = patNewSubrace.matcher(line)).matches()
					&& ! M.group(1).startsWith("xxx")) {
				curEntry = new Subrace(M.group(1));
				continue;
			} else if (curEntry instanceof Subrace
					&& (M = patSubracePos.matcher(line)).matches()) {
				((Subrace) curEntry).setPrefix(M.group(1).equals("B"));
				curEntry.addDescr(M.group(2));
				continue;
			} else if ((curEntry instanceof Race && (M = patRaceDescr.matcher(line)).matches())
					|| (curEntry instanceof Class && (M = patClassDescr.matcher(line)).matches())) {
				curEntry.addDescr(M.group(1));
				continue;
			} else if ((M = patNewClassgrp.matcher(line)).matches()) {
				curEntry = new ClassGroup(M.group(1));
				continue;
			} else if ((M = patNewClass.matcher(line)).matches()
					&& ! M.group(1).startsWith("Shinny")) {
				curEntry = new Class(M.group(1));
				continue;
			} else if (curEntry instanceof ClassGroup&& (M = patClassGrpGod.matcher(line)).matches()) {
				((ClassGroup) curEntry).addGod(M.group(1));
				continue;
			} else if (curEntry instanceof Class&& (M = patClassGod.matcher(line)).matches()) {
				((Class) curEntry).addGod(M.group(1));
				continue;
			} else if ((M = patStatMod.matcher(line)).matches()) {
				curEntry.setStatMods(M.group(1));
				continue;
			} else if ((M = patSkillMod.matcher(line)).find()) {
				skill = Skill.get(M.group(3));
				mod = new SkillMod(skill, M.group(1), M.group(2));
				if (line.charAt(0) == 'G') { 
					Player.addGlobalSkillMod(mod);
					continue;
				} else {
					curEntry.addSkillMod(mod);
				}
				continue;
			} else if ((M = patAbility.matcher(line)).find()) {
				abil = Ability.get(M.group(2));
				curEntry.gainAbilityAtLevel(abil, Integer.parseInt(M.group(1)));
				continue;
			} else if ((curEntry instanceof Race && (M = patRaceBase.matcher(line)).matches())
					|| (curEntry instanceof Subrace && (M = patSubraceBase.matcher(line)).matches())
					|| (curEntry instanceof ClassGroup && (M = patClassgrpBase.matcher(line)).matches())) {
				curEntry.setBase(Integer.parseInt(M.group(1)), 
										  Integer.parseInt(M.group(2)));
				// groupCount() is the pattern's group count, not what matched. Only the race and
				// subrace patterns have a third (infravision) group; the class group pattern has
				// two.
				if (M.groupCount() >= 3) {
					curEntry.setInfra(Integer.parseInt(M.group(3)));
				}
				continue;
			} else if ((M = patBodyParts.matcher(line)).matches()) {
				curEntry.setBodyParts(M.group(1));
				continue;
			} else if ((curEntry instanceof Race && (M = patRaceAllowedClassgrps.matcher(line)).matches())
					|| (curEntry instanceof Subrace && (M = patSubraceAllowedClassgrps.matcher(line)).matches())) {
				curEntry.addAllowedClassgrp(M.group(1));
				continue;
			} else if (curEntry instanceof Subrace && (M = patSubraceForbiddenClassgrps.matcher(line)).matches()) {
				((Subrace) curEntry).addForbiddenClassgrp(M.group(1));
				continue;
			} else if (curEntry instanceof Subrace && (M = patSubraceAllowedRaces.matcher(line)).matches()) {
				((Subrace) curEntry).addAllowedRaces(M.group(1));
				continue;
			} else if ((M = patPower.matcher(line)).matches()) {
				curEntry.addPower(M.group(1));
				continue;
			} else if ((M = patLevGainAt.matcher(line)).matches()) {
				// An R: line opens the gain list for that level and sets the pval. It must come
				// before any F: lines for that level.
				curEntry.addGainLevel(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)));
				continue;
			} else if ((M = patLevGainFlags.matcher(line)).matches()) {
				curEntry.addGainFlags(M.group(1));
				continue;
			} else if ((M = patFlags.matcher(line)).matches()) {
				curEntry.addFlags(M.group(1));
				continue;
			} else if ((M = patInven.matcher(line)).matches()) {
				curEntry.addStartInven(Integer.parseInt(M.group(1)), Integer.parseInt(M.group(2)), M.group(3));
				continue;
			} 
		}
		in.close();
	}

	//=========================================================================
	// if abilities or skills have been reloaded, the skill allocations
	// need to be reset.
	//=========================================================================
	public void infoLoaded() {
		// Reloaded skills replace the keys, so every allocation restarts at 0 for the current
		// SKILLS list.
		this.initSkillAlloc();
	}
}
