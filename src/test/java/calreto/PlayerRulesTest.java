/*
 * Tests the skill, ability and character sheet rules on the single shared Player. `make` resets
 * race, subrace, class and both flags, so one test can run several characters in a row. Levels and
 * multipliers are integers in thousandths, so 5000 means 5.000. Sheets are written to temporary
 * files for `parseCharacterSheet`.
 */
package calreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The skill and ability rules behind the Skill allocation tab, and the character sheet parser.
 */
public class PlayerRulesTest
{
	/**
	 * The same Player object in every test, which is why each case starts with `make` or a sheet
	 * parse.
	 */
	private final Player p = Player.getInstance();

	@BeforeClass
	public static void load() throws Exception
	{
		Gui.load(Gui.STUBS);
	}

	private Player make(String race, String subrace, String class_, boolean udun, boolean ff)
	{
		p.setPlayer(Player.Race.get(race), Player.Subrace.get(subrace), Player.Class.get(class_), udun, ff);
		return p;
	}

	private static Player.Skill skill(String name)
	{
		// Searches only the skills the current character is offered, and returns the first name
		// match.
		for (int i = 0; ; i++)
			if (Player.getInstance().getSkillAvail(i).getName().equals(name))
				return Player.getInstance().getSkillAvail(i);
	}

	private static Player.Ability ability(String name)
	{
		return Player.Ability.get(name);
	}

	private boolean offers(String name)
	{
		for (int i = 0; i < p.getSkillAvailCount(); i++)
			if (p.getSkillAvail(i).getName().equals(name))
				return true;
		return false;
	}

	@Test
	public void modsApplyGlobalRaceSubraceGroupThenClass()
	{
		make("Dwarf", "Vampire", "Axeman", false, false);
		// '=' at the subrace replaces the global and race values; '%' at the class scales the sum.
		assertEquals(3000, p.getSkillLevel(skill("Stealth")));
		// A multiplier of 1000 means ×1.000.
		assertEquals(1000, p.getSkillMult(skill("Stealth")));
		assertEquals(5000, p.getSkillLevel(skill("Axe-mastery")));
		assertEquals(3120, p.getSkillMult(skill("Axe-mastery")));
		make("Human", "(Classical)", "Fighter", false, false);
		assertEquals(500, p.getSkillMult(skill("Stealth")));
	}

	@Test
	public void udunShowsForMelkorClassesOrOnRequest()
	{
		make("Human", "(Classical)", "Sorcerer", false, false);
		// A Sorcerer is offered Udun only when the udun flag is set, while a Necromancer is
		// offered it without the flag.
		assertFalse(offers("Udun"));
		make("Human", "(Classical)", "Sorcerer", true, false);
		assertTrue(offers("Udun"));
		make("Human", "(Classical)", "Necromancer", false, false);
		assertTrue(offers("Udun"));
		make("Human", "(Classical)", "Fighter", false, false);
		// Prayer is offered only when the last argument of `make` is true.
		assertFalse(offers("Prayer"));
		make("Human", "(Classical)", "Fighter", false, true);
		assertTrue(offers("Prayer"));
	}

	@Test
	public void classModsCombineWithTheirGroups() throws Exception
	{
		make("Human", "(Classical)", "Fighter", false, false);
		String text = Player.Class.get("Axeman").entryText(new SpoilerPane.ModifiersPanel(null));
		// The class text shows the sum of its group's mods and its own, with '=' and '%' mods in
		// their own formats.
		assertTrue(text.indexOf("Combat                 +2.000 [1.500]") > 0);
		assertTrue(text.indexOf("Axe-mastery        =5.000 [ x120%]") > 0);
		assertTrue(Player.Class.get("Fighter").entryText(new SpoilerPane.ModifiersPanel(null))
			.indexOf("Combat                 +2.500 [1.700]") > 0);

		Class mod = Class.forName("calreto.Player$SkillMod");
		Constructor c = mod.getConstructor(new Class[] { Player.Skill.class, String.class, String.class });
		c.setAccessible(true);
		Method combine = mod.getMethod("combine", new Class[] { mod, mod });
		combine.setAccessible(true);
		Object sum = combine.invoke(null, new Object[] {
			c.newInstance(new Object[] { skill("Combat"), "+1000", "%50" }),
			c.newInstance(new Object[] { skill("Combat"), "-1500", "+200" }) });
		assertEquals(new Character('-'), Gui.get(sum, "startMethod"));
		assertEquals(new Integer(500), Gui.get(sum, "startAmt"));
		// The '%50' mod survives its pairing with '+200' unchanged, as method '%' with amount 50.
		assertEquals(new Character('%'), Gui.get(sum, "modMethod"));
		assertEquals(new Integer(50), Gui.get(sum, "modAmt"));
	}

	@Test
	public void rippleAddsToItsTargetAndLevelsStayWithinZeroToFifty()
	{
		make("Human", "(Classical)", "Sorcerer", false, false);
		p.setSkillPointAllocation(skill("Sorcery"), 4);
		// 1000 base plus 4 points times Magic's 2000 multiplier at 50%.
		assertEquals(5000, p.getSkillLevel(skill("Magic")));
		p.setSkillPointAllocation(skill("Combat"), 60);
		// 60 points would go past the cap, so the level stops at 50000.
		assertEquals(50000, p.getSkillLevel(skill("Combat")));

		make("Dwarf", "(Classical)", "Fighter", false, false);
		assertEquals(-1000, p.getSkillLevel(skill("Magic")));
		p.setSkillPointAllocation(skill("Combat"), 1);
		// One Combat point is expected to bring Magic from -1000 up to 0.
		assertEquals(0, p.getSkillLevel(skill("Magic")));
	}

	@Test
	public void levelPointsAndLevelTargets()
	{
		make("Human", "(Classical)", "Fighter", false, false);
		assertEquals(245, p.getMaxSkillPoints());
		p.setSkillPointAllocation(skill("Magic"), 6);
		// 6 points in Magic call for level 3.
		assertEquals(3, p.getLevel());
		// 12 points in Weaponmastery give 12.000, which needs level 8.
		p.setSkillPointAllocation(skill("Weaponmastery"), 12);
		assertEquals(8, p.getLevel());

		Player.Skill combat = skill("Combat");
		// 3 points reach Combat 10.000. With 5 points already spent, the delta to the same target
		// is -2.
		assertEquals(3, p.getSkillPointDeltaForLevelTarget(combat, 10000));
		p.setSkillPointAllocation(combat, 5);
		assertEquals(-2, p.getSkillPointDeltaForLevelTarget(combat, 10000));
		// A target of 90.000 is beyond the cap, but 13 more points are still expected, and
		// applying it stops at 50000.
		assertEquals(13, p.getSkillPointDeltaForLevelTarget(combat, 90000));
		p.applySkillLevelTarget(combat, 90000);
		assertEquals(50000, p.getSkillLevel(combat));
	}

	@Test
	public void abilitiesNeedTheirPrerequisitesAndComeWithLevels()
	{
		make("Human", "(Classical)", "Fighter", false, false);
		assertEquals("Combat skill level 10", p.prereqNeededForAbil(ability("Spread blows")));
		assertEquals("Spread blows ability", p.prereqNeededForAbil(ability("Power strike")));
		// Power strike requires Spread blows first, and it comes only at level 30.
		assertEquals(30, p.getLevelOfGainAbil(ability("Power strike")));
		p.setSkillPointAllocation(skill("Combat"), 3);
		assertTrue(p.hasAbilPrereqs(ability("Spread blows")));
		// Meeting the prerequisite is not enough: the ability is gained only at its level.
		assertFalse(p.hasAbil(ability("Spread blows")));

		// 92 points, none raising a skill past 24.000, are level 20, where humans gain Spread blows.
		p.setSkillPointAllocation(skill("Weaponmastery"), 20);
		p.setSkillPointAllocation(skill("Sword-mastery"), 18);
		p.setSkillPointAllocation(skill("Axe-mastery"), 18);
		p.setSkillPointAllocation(skill("Magic"), 20);
		p.setSkillPointAllocation(skill("Stealth"), 13);
		assertEquals(20, p.getLevel());
		assertTrue(p.hasAbil(ability("Spread blows")));
		assertTrue(p.hasAbilPrereqs(ability("Power strike")));

		p.setBoughtAbil(ability("Tree walking"), true);
		// 92 skill points plus the 20-point Tree walking give 112.
		assertEquals(112, p.getUsedSkillPoints());
	}

	private File sheet(String race, String rest) throws Exception
	{
		File f = File.createTempFile("sheet", ".txt");
		FileWriter w = new FileWriter(f);
		// A name line and a race line, followed by the caller's lines.
		w.write("  Name  : Borin    Age 80\n  Race  : " + race + "     Weight 160\n" + rest);
		w.close();
		return f;
	}

	private String parseError(File sheet) throws Exception
	{
		try
		{
			p.parseCharacterSheet(sheet);
			// Null means the sheet parsed without an error.
			return null;
		}
		catch (Player.CharSheetParseException x)
		{
			return x.getMessage();
		}
	}

	@Test
	public void sheetRaceSplitsIntoRaceAndSubraceAndMissingLinesAreErrors() throws Exception
	{
		String rest = "  Class : Axeman    Social 20\n  Level   20   Max Hit Points 200\n";
		// "Dwarf Vampire" is split into race Dwarf and subrace Vampire, and the skill line sets
		// Magic to -1.500.
		p.parseCharacterSheet(sheet("Dwarf Vampire", rest + " . Magic   -1.500 [0.700]\n"));
		assertEquals("Borin, the level-20 Vampire Dwarf Axeman", p.getDescription());
		assertEquals(-1500, p.getSkillLevel(skill("Magic")));
		p.parseCharacterSheet(sheet("Dwarf", rest));
		assertEquals("Borin, the level-20 Dwarf Axeman", p.getDescription());
		// `make` drops the name and level, so the description falls back to race and class.
		make("Human", "(Classical)", "Fighter", false, false);
		assertEquals("Human Fighter", p.getDescription());
		assertEquals(245, p.getMaxSkillPoints());

		// Without the class line, the class error is reported although the level line is present.
		assertEquals("Cannot find character class", parseError(sheet("Dwarf", "  Level   20   Max Hit Points 200\n")));
		assertEquals("Cannot find character level", parseError(sheet("Dwarf", "  Class : Axeman    Social 20\n")));
		File noName = File.createTempFile("sheet", ".txt");
		// An empty file fails first on the name.
		assertEquals("Cannot find character name", parseError(noName));
	}
}
