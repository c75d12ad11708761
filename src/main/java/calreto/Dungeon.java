/*
 * Reads dungeon definitions and special level maps and tells monsters and items where they are
 * specially generated. load starts one dungeon per N: line, takes its bottom level from a W: line,
 * and collects FINAL_GUARDIAN_, FINAL_ARTIFACT_ and FINAL_OBJECT_ indices from its other lines.
 * Once the file is read, each dungeon is added as a generation location to its guardian and its
 * prize. loadLevel scans one map file and adds a SpecialLevel to the monsters and artifacts named
 * by its matching F: lines. Dungeon and SpecialLevel both answer describe, getGuardian and
 * getPrize, so callers can treat either one as a location.
 */
package calreto;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Special levels and generic dungeons.
 */
public class Dungeon implements SpoilerEntry.SpecialGenLocation {
	/**
	 * The dungeons of the last load. load clears it, then walks it to attach guardians and prizes.
	 */
	private static final List ENTRIES = new ArrayList();
	private static final Map dgnByGuardianIdx = new HashMap();
	private static final Map dgnByArtifactIdx = new HashMap();
	private static final Map dgnByPrizeIdx = new HashMap();
	/**
	 * Maps special level file names to the names shown to the user.
	 */
	public static final Map SPECIAL_LVLS = new HashMap();
	
	private String name;
	
	public static class SpecialLevel implements SpoilerEntry.SpecialGenLocation {
		private String name;
		
		public SpecialLevel(String name) {
			this.name = name;
		}
		
		public String describe() { return new StringBuffer().append("in ").append(name).toString(); }
		
		public Monster getGuardian() { return null; }
		public Item getPrize() { return null; }
	}
	
	/**
	 * These stay -1 when the file gives no such value; getPrize treats a negative index as absent.
	 */
	private int bottom = -1;
	private int guardianIdx = -1;
	private int artifactIdx = -1;
	private int prizeIdx = -1;
	
	static {
		// Display names for the special level map files.
		
		SPECIAL_LVLS.put("between.map", "the Last Alliance quest");
		SPECIAL_LVLS.put("maeglin.map", "the Invasion of Gondolin quest");
		SPECIAL_LVLS.put("nirnaeth.map", "the Nirnaeth Arnoediad quest");
		SPECIAL_LVLS.put("s_crypt.map", "Crypt");
		SPECIAL_LVLS.put("s_death.map", "Deathwatch");
		SPECIAL_LVLS.put("s_doom.map", "Mount Doom");
		SPECIAL_LVLS.put("s_factory.map", "Machine");
		SPECIAL_LVLS.put("s_gates.map", "Dim Gates");
		SPECIAL_LVLS.put("s_name.map", "Nameless");
		SPECIAL_LVLS.put("s_orc.map", "Orc Town");
		SPECIAL_LVLS.put("s_ship.map", "Galleon");
		SPECIAL_LVLS.put("spiders.map", "the Spiders of Mirkwood quest");
		SPECIAL_LVLS.put("thieves.map", "the Thieves quest");
		SPECIAL_LVLS.put("thrain.map", "the Prisoner of Dol Guldur quest");
		SPECIAL_LVLS.put("trolls.map", "the Trolls Glade quest");
		SPECIAL_LVLS.put("wights.map", "the Wight Grave quest");
	}
	
	public Dungeon(String name) { 
		this.name = name; 
		ENTRIES.add(this);
	}
	
	private void setBottom(int lev) { bottom = lev; }
	
	private void setGuardianIdx(int idx) { 
		this.guardianIdx = idx; 
		dgnByGuardianIdx.put(new Integer(idx), this);
	}
	
	private void setArtifactIdx(int idx) { 
		this.artifactIdx = idx; 
		dgnByArtifactIdx.put(new Integer(idx), this);
	}
	
	private void setPrizeIdx(int idx) { 
		this.prizeIdx = idx; 
		dgnByPrizeIdx.put(new Integer(idx), this);
	}
	
	/**
	 * Bottom 40 and name X give "on level 40 of X"; a dungeon with no W: line reports level -1.
	 */
	public String describe() { 
		StringBuffer buf = new StringBuffer();
		buf.append("on level ").append(bottom).append(" of ").append(name);
		return buf.toString(); 
	}
	
	public Monster getGuardian() { return Monster.get(guardianIdx); }
	
	/**
	 * An artifact prize takes precedence over an ordinary object prize when both indices are set.
	 */
	public Item getPrize() {
		if (artifactIdx >= 0)
			return Item.getByIdx(artifactIdx, Item.ARTIFACT);
 
		else if (prizeIdx >= 0)
			return Item.getByIdx(prizeIdx, Item.OBJECT);
		
		return null;
	}
	
	/**
	 * Load dungeons from standard .txt file format.
	 */
	public static void load(BufferedReader in) throws IOException {
		Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
		Pattern patBottom = Pattern.compile("^W:\\d+:(\\d+):.*$");
		Pattern patGuardian = Pattern.compile("\\bFINAL_GUARDIAN_(\\d+)\\b");
		Pattern patArtifact = Pattern.compile("\\bFINAL_ARTIFACT_(\\d+)\\b");
		Pattern patPrize = Pattern.compile("\\bFINAL_OBJECT_(\\d+)\\b");
		
		Dungeon current = null;
		String line;
		ENTRIES.clear();
		while ( (line = in.readLine()) != null ) {
			line = line.trim();
			
			Matcher M;
			if ( (M = patNew.matcher(line)).matches() ) {
				current = new Dungeon( M.group(1) );
				// N: and W: lines stop here, so the FINAL_ tokens are searched for only on the
				// remaining lines.
				continue;
			
			} else if ( (M = patBottom.matcher(line)).matches() ) {
				current.setBottom( Integer.parseInt( M.group(1) ) );
				continue;
				
			}
			// The three tests are separate ifs, not an else chain, so one line may set a guardian,
			// an artifact and an object at once; find lets each token appear anywhere on the line.
			if ( (M = patGuardian.matcher(line)).find() ) {
				current.setGuardianIdx( Integer.parseInt( M.group(1) ) );
			
			} if ( (M = patArtifact.matcher(line)).find() ) {
				current.setArtifactIdx( Integer.parseInt( M.group(1) ) );
				
			} if ( (M = patPrize.matcher(line)).find() ) {
				current.setPrizeIdx( Integer.parseInt( M.group(1) ) );
				
			}
		}
		in.close();
		
		// Attaching waits until the whole file is read, so each dungeon's guardian and prize
		// indices are already final.
		Iterator I = ENTRIES.iterator();
		while (I.hasNext()) {
			Dungeon dgn = (Dungeon) I.next();
			Monster m = dgn.getGuardian();
			Item prize = dgn.getPrize();
			
			if (m != null) m.addSpecialGen( dgn );
			if (prize != null) prize.addSpecialGen( dgn );
		}
	}
	
	/**
	 * Load specialized level and record the monsters and artifacts it places.
	 */
	public static void loadLevel(String levelName, BufferedReader in) throws IOException {
		Dungeon.SpecialLevel lvl = new Dungeon.SpecialLevel(levelName);
		// matches needs the whole line, so a monster line has exactly five fields, as in
		// F:x:1:2:37 for monster 37, and an artifact line exactly eight, the last being the
		// artifact index.
		Pattern patLvlMon = Pattern.compile("^F:.:\\d+:\\d+:(\\d+)");
		Pattern patLvlArt = Pattern.compile("^F:.:\\d+:\\d+:\\d+:\\d+:\\d+:(\\d+)");
		String line;
		while ( (line = in.readLine()) != null ) {
			Matcher M;
			
			if ( (M = patLvlMon.matcher(line)).matches() ) {
				Monster m = Monster.get( Integer.parseInt( M.group(1) ) );
				m.addSpecialGen(lvl);
			
			} else if ( (M = patLvlArt.matcher(line)).matches() ) {
				Item a = Item.getByIdx( Integer.parseInt( M.group(1) ), Item.ARTIFACT );
				a.addSpecialGen(lvl);
			}
		}
		in.close();
	}
}
