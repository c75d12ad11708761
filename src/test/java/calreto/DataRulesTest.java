/*
 * Loads the Gui.STUBS folder once for the class, then checks the text that the loaded Item, Player
 * and Monster lists produce. `names` joins entry names in list order, and `text` renders one named
 * entry with fixed display settings; each check then looks for an expected fragment. The lists are
 * read as static fields, so every test sees whatever folder was loaded last. For that reason the
 * final test loads edited copies of the folder one after another and reloads the original before
 * asserting anything.
 */
package calreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the info file loaders make of the data: item names, flag texts, monster drops and moves,
 * and where special items and monsters appear.
 */
public class DataRulesTest
{
	/**
	 * Display settings from a ModifiersPanel built with null; `text` renders every entry with
	 * these, so the expected fragments depend on that panel's initial choices.
	 */
	private static final SpoilerEntry.Modifiers PLAIN = new SpoilerPane.ModifiersPanel(null);

	@BeforeClass
	public static void load() throws Exception
	{
		// Runs once before any test, so entry order and indexes such as `Item.ARTIFACTS.get(0)`
		// come from this load.
		Gui.load(Gui.STUBS);
	}

	private static String names(List entries)
	{
		// Joins entry names with "|" between them and no separator at either end, so entries A and
		// B give "A|B" and an empty list gives "".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < entries.size(); i++)
			buf.append(i == 0 ? "" : "|").append(((SpoilerEntry) entries.get(i)).entryName());
		return buf.toString();
	}

	private static String text(List entries, String name)
	{
		// The loop has no bound and returns the first entry with that name; an absent name ends in
		// an exception from `get`, which fails the test rather than returning null.
		for (int i = 0; ; i++)
			if (((SpoilerEntry) entries.get(i)).entryName().equals(name))
				return ((SpoilerEntry) entries.get(i)).entryText(PLAIN);
	}

	private static void assertHas(String text, String part)
	{
		// Uses the whole rendered text as the failure message, so a missing fragment shows what
		// was produced instead.
		assertTrue(text, text.indexOf(part) >= 0);
	}

	@Test
	public void itemNamesTakeArticlesTemplatesPluralsAndBases()
	{
		// Order follows the load order, and each name carries the expected article, "A" or "An",
		// plus any template or base name.
		assertEquals("A Dagger|A Long Sword|A Potion of Cure Light Wounds|An Amulet of Slow Digestion"
			+ "|A Wooden Torch|A Sling Trap Kit|A Rune [Fire]|A Cloak|A Cloak of Mimicry Bat",
			names(Item.OBJECTS));
		// The three boolean arguments are expected to give the plural form of this object's name.
		assertEquals("Long Swords", Item.get(23, 5).objectName(false, false, true));
		// Starting items appear in the race text with their dice count and a plural name.
		assertHas(text(Player.ENTRIES, "Human"), "Starts with 2d3 Potions of Cure Light Wounds");
		assertEquals("Sword of Burning|Elvenkind Body armor|Bow of Power|Light of Brightness",
			names(Item.EGO_ITEMS));
		assertEquals("The Long Sword of Dawn|The Dagger of Dusk|The Cloak of the Wanderer",
			names(Item.ARTIFACTS));
	}

	@Test
	public void egoBonusesShowTheirPvalAndBaseObjectFlags()
	{
		String t = text(Item.EGO_ITEMS, "Sword of Burning");
		// Bonus ranges print as low-high pairs, such as +1-2, inside the usual bracket layout.
		assertHas(t, "(+1-2,+1-3) [+0] (+1-2)");
		assertHas(t, "\n+1-2 STR\n");
		assertHas(t, "\nRequired on base object:  one- or two-handed weapon");
		assertHas(t, "\nForbidden on base object:  *cursed*");
		// A result of -1 shows that the group name stays lower case inside the "Required" sentence
		// rather than being capitalised.
		assertEquals(-1, t.indexOf("One- or two-handed"));
	}

	@Test
	public void probabilityGroupsAndLightRadius()
	{
		String t = text(Item.EGO_ITEMS, "Elvenkind Body armor");
		// A flag in "(50%: ...)" is one granted only with that chance, listed after the flags that
		// always apply.
		assertHas(t, "\nResist acid, lightning, (50%: Poison)");
		assertHas(t, "\nProvides (50%: See invisible)");
		// A chance-based bonus to light radius is shown inside the radius text.
		assertHas(text(Item.EGO_ITEMS, "Light of Brightness"), "\nPermanent light (radius 1 (50%: +2))");
		assertHas(text(Item.OBJECTS, "A Wooden Torch"), "\nLight (radius 1), when fueled");
	}

	@Test
	public void twoDigitDiceLaterActivateFlagsAndForbiddenClassGroupsShow()
	{
		String dusk = text(Item.ARTIFACTS, "The Dagger of Dusk");
		// Two-digit dice such as 1d10 must be read whole, not cut to one digit.
		assertHas(dusk, "(1d10) (+8,+6)");
		assertHas(dusk, "\nActivates for spell 'Darkness'");
		// The race text lists the class groups the race may not take.
		assertHas(text(Player.ENTRIES, "Vampire"), "\nForbidden class groups:  Priest");
	}

	@Test
	public void monsterDropsMovesAndPlaces()
	{
		// Grip has fixed-level and quest placement, so its text says where it appears, not where
		// it can appear.
		String grip = text(Monster.ENTRIES, "Grip, Master Thief");
		assertHas(grip, "\n100 (10d10) HP, speed +10, AC 30");
		assertHas(grip, "\nAppears on level 10 of Thieves' Den");
		assertHas(grip, "\n1-2 good items (50% treasure, 50% combat) and The Long Sword of Dawn");
		String jackal = text(Monster.ENTRIES, "Jackal");
		// A random-movement marker follows the speed, with wording that changes by degree.
		assertHas(jackal, "speed +0 (very random)");
		assertHas(jackal, "\nCan appear in dungeon, in town, in woods, in grass, in waste");
		String lotho = text(Monster.ENTRIES, "Lotho, the Fence");
		assertHas(lotho, "speed +0 (slightly random)");
		assertHas(lotho, "\nAppears in the Thieves quest");
		assertHas(lotho, "\n0-1 treasures");
		String dragon = text(Monster.ENTRIES, "Young red dragon");
		// The trailing "\n" proves volcano is the only place listed.
		assertHas(dragon, "\nCan appear in volcano\n");
		assertHas(dragon, "\n*Breathes* (1/4) fire");
		assertHas(dragon, "\nSpells (1/4): fear, confusion");
		// Drop counts combine with a randart mention in a single sentence.
		assertHas(dragon, "\n2-4 drops and a randart");
	}

	/**
	 * Shows only set information, with description, possessor info and tsval turned off, so
	 * artifact texts include set membership lines.
	 */
	private static final SpoilerEntry.Modifiers SETS = new SpoilerEntry.Modifiers() {
		public boolean showDescription()
		{
			return false;
		}

		public boolean showPossessorInfo()
		{
			return false;
		}

		public boolean showSetInfo()
		{
			return true;
		}

		public boolean showTSval()
		{
			return false;
		}
	};

	@Test
	public void specialArtifactsSayWhereTheyAppearAndSetsAddFlags()
	{
		// Index 0 is The Long Sword of Dawn, by the artifact order checked in the first test.
		String dawn = ((SpoilerEntry) Item.ARTIFACTS.get(0)).entryText(SETS);
		assertHas(dawn, "\nDropped by Grip, Master Thief on level 10 of Thieves' Den");
		assertHas(dawn, "\nMember of artifact set 'Dawn and Dusk'\nExtra flags if both set members equipped:  +1 speed");
		assertHas(text(Item.ARTIFACTS, "The Dagger of Dusk"), "\nAppears in the Thieves quest");
		// Index 2 is The Cloak of the Wanderer, which belongs to no set.
		assertEquals(-1, ((SpoilerEntry) Item.ARTIFACTS.get(2)).entryText(SETS).indexOf("Member"));
	}

	/** A copy of the stand-in folder with one file's text changed from a pattern to a text. */
	private static String copy(String file, String from, String to) throws Exception
	{
		// Copies each file from Gui.STUBS into a new temporary folder, then rewrites one copy with
		// a regex `replaceAll` in UTF-8, so the original folder is never touched.
		File other = Files.createTempDirectory("edit").toFile();
		File[] files = new File(Gui.STUBS).listFiles();
		for (int i = 0; i < files.length; i++)
			Files.copy(files[i].toPath(), new File(other, files[i].getName()).toPath());
		String text = new String(Files.readAllBytes(new File(other, file).toPath()), "UTF-8");
		Files.write(new File(other, file).toPath(), text.replaceAll(from, to).getBytes("UTF-8"));
		return other.getPath();
	}

	@Test
	public void anotherFolderDropsTheEarlierDungeonsSetsAndPointsRule() throws Exception
	{
		// The pattern "\\z" matches only the end of the text, so this line is appended to the end
		// of p_info.txt; the count read just after it is expected to be 6.
		Gui.load(copy("p_info.txt", "\\z", "C:X:0:0:0:0:0:0:0:0\n"));
		int ver23Points = Player.getInstance().getSkillPointsPerLevel();
		// Removes the FINAL_ flag pair in d_info.txt; afterwards Grip is expected to lose its
		// fixed-level placement and Dawn its "Dropped by" line.
		Gui.load(copy("d_info.txt", "F:FINAL_\\S+ \\| FINAL_\\S+", ""));
		String grip = text(Monster.ENTRIES, "Grip, Master Thief");
		String dawn = text(Item.ARTIFACTS, "The Long Sword of Dawn");
		// With (?m), ^ and $ match at each line, so every N, D, P and F line in set_info.txt is
		// blanked and no set is left.
		Gui.load(copy("set_info.txt", "(?m)^[NDPF]:.*$", ""));
		String noSets = ((SpoilerEntry) Item.ARTIFACTS.get(0)).entryText(SETS);
		// Read after the third load, whose p_info.txt is unedited, so 5 is the count without the
		// appended line.
		int points = Player.getInstance().getSkillPointsPerLevel();
		// Restores the original folder before any assertion, so a failing check cannot leave
		// edited data loaded for later tests.
		Gui.load(Gui.STUBS);

		assertHas(grip, "\nCan appear in dungeon\n");
		assertEquals(-1, grip.indexOf("Appears"));
		assertEquals(-1, dawn.indexOf("Dropped by"));
		assertEquals(6, ver23Points);
		assertEquals(5, points);
		assertEquals(-1, noSets.indexOf("Member"));
	}
}
