/*
 * Declares what a searchable spoiler entry provides: a name, a test against a Selector and text
 * shaped by Modifiers. Selector turns one search string into a single criterion chosen by its
 * prefix. Its matchesBy methods test a candidate's name, flag set, display character or type and
 * subtype pair against that criterion. The name, flag and character tests return false when their
 * criterion is not the one set.
 */
package calreto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public interface SpoilerEntry
{
	/*** Search criterion ***/

	public static class Selector
	{
		private Pattern patInName;

		private List flagsReq;
		private List flagsForbid;

		private char matchChar;

		private int tval;
		private int svalMin;
		private int svalMax;

		//Empty selector with no criteria set
		public Selector()
		{
			patInName = null;
			flagsReq = null;
			flagsForbid = null;
			matchChar = '\0';
			tval = -2;
			svalMin = -2;
			svalMax = -2;
		}

		public Selector(String pat)
		{
			this();

			// Text after "flags:" is split on commas, a leading "!" marking a forbidden flag, so
			// "flags:A,!B" requires A and forbids B. "flags:" alone yields one required empty
			// name.
			if (pat.startsWith("flags:") )
			{
				String[] flags = pat.substring(6).split(",");

				flagsReq = new ArrayList();
				flagsForbid = new ArrayList();

				for (int i = 0; i < flags.length; i++)
				{
					if (flags[i].startsWith("!"))
						flagsForbid.add(flags[i].substring(1));
					else
						flagsReq.add(flags[i]);
				}
			}
			else if (pat.startsWith("char:")
				&& pat.length() == 6)
			{
				matchChar = pat.charAt(5);
			}
			else if (pat.startsWith("tval:")
				&& pat.length() > 5)
			{
				// A bare type number matches every subtype from 0 to 255. Non-numeric text after
				// "tval:" makes parseInt throw NumberFormatException to the caller.
				tval = Integer.parseInt(pat.substring(5));
				svalMin = 0;
				svalMax = 255;
			}
			else if (pat.startsWith("tsval:"))
			{
				// "tsval:23:4" gives subtype range 4 to 4 and "tsval:23:4-7" gives 4 to 7. Text
				// not in this form leaves the selector with no criterion rather than falling back
				// to a name pattern.
				Pattern P = Pattern.compile("^tsval:(\\d+):(\\d+)(?:-(\\d+))?$");
				Matcher M = P.matcher(pat);

				if (M.matches())
				{
					tval = Integer.parseInt(M.group(1));
					svalMax = svalMin = Integer.parseInt(M.group(2));
					
					if (M.group(3) != null)
						svalMax = Integer.parseInt(M.group(3));
				}
			}
			else if (!pat.startsWith("set:")
				&& pat.length() > 0)
			{
				// Other non-empty text is a case-insensitive regular expression. "set:" text, the
				// empty string and text that is no valid expression give no criterion.
				try
				{
					patInName = Pattern.compile(pat, Pattern.CASE_INSENSITIVE);
				}
				catch (PatternSyntaxException x)
				{
				}
			}
		}

		public boolean matchesByName(String name)
		{
			// find() accepts a match anywhere in the name, so "dragon" matches any name containing
			// it, in any case.
			if (patInName != null && patInName.matcher(name).find())
				return true;

			return false;
		}

		public boolean matchesByFlags(Set flags)
		{
			// Both lists exist only for a "flags:" selector, so every other selector fails here.
			// Otherwise all required flags must be present and no forbidden one.
			if (flagsReq == null || flagsForbid == null)
				return false;

			for (int i = 0; i < flagsReq.size(); i++)
			{
				if (!flags.contains(flagsReq.get(i)))
					return false;
			}

			for (int i = 0; i < flagsForbid.size(); i++)
			{
				if (flags.contains(flagsForbid.get(i)))
					return false;
			}

			return true;
		}

		public boolean matchesByChar(char c)
		{
			// The '\0' check keeps an unset selector from matching a null character.
			if (matchChar != '\0' && c == matchChar)
				return true;

			return false;
		}

		public boolean matchesByTSVal(int tval, int sval)
		{
			if (this.tval == tval && sval >= svalMin && sval <= svalMax)
				return true;

			return false;
		}

		public boolean matchesBySet()
		{
			// No set criterion is stored, so this returns false for every selector.
			return false;
		}
	}

	/*** Interface methods ***/

	String entryName();
	boolean matches(Selector selector);
	String entryText(Modifiers mod);

	public interface Modifiers
	{
		boolean showDescription();
		boolean showPossessorInfo();
		boolean showSetInfo();
		boolean showTSval();
	}

	public interface SpecialGenLocation
	{
		Item getPrize();
		Monster getGuardian();
		String describe();
	}
}
