/*
 * Parses artifact-set records from a line-based text file and keeps, for each artifact index, the
 * bonus flags granted at each count of equipped set members. load creates an ArtifactSet at each
 * N: line, and the D:, P: and F: lines that follow fill in that current set. Each P: line opens a
 * new tier for an artifact, and the F: lines after it add flags to that tier. finish must run once
 * all of a set's P: lines are read, because each tier's wording depends on how many distinct
 * artifacts the set has. The static byIdx lookup is cleared by every load and is what get answers
 * from.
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
 * Object representing an artifact set and the extra flags its members grant.
 */
public class ArtifactSet {
	/**
	 * Maps each artifact index to the set that claimed it; an entry is written only when an index
	 * gets its first tier.
	 */
	private static final Map byIdx = new HashMap();
	
	private static class SetProperties {
		private final int needed;
		private final int pval;
		
		/**
		 * Number of distinct artifacts in the set, written by finish; it stays zero until then.
		 */
		private int set_size = 0;
		private final List flags = new ArrayList();
		
		public SetProperties(int needed, int pval) {
			this.needed = needed;
			this.pval = pval;
		}
		
		public void addFlag(String flag) {
			flags.add(Item.describeFlag(flag, pval));
		}
		
		public void setSetSize(int size) {
			this.set_size = size;
		}
		
		public String toString() {
			StringBuffer buf = new StringBuffer(Integer.toString(needed));
			// With needed 2 and set_size 2 the prefix becomes "both", needed 3 of 3 gives "all 3",
			// and needed 2 of 4 gives "2 or more".
			if (needed >= set_size) {
				buf.insert(0, "all ");
				if (set_size == 2) buf.replace(0, buf.length(), "both");
			}
			else buf.append(" or more");

			buf.insert(0, "Extra flags if ");
			buf.append(" set members equipped: ");
			return Util.commaList(buf.toString(), flags, null, false);
		}
	}
	
	private final String name;
	private String description = "";
	private final Map properties = new HashMap();
	
	/**
	 * Tier list of the artifact last passed to addArtifact; addFlags appends to its last tier, so
	 * F: lines must follow the P: line they belong to.
	 */
	private List tiers = null;
	
	public ArtifactSet(String name) {
		this.name = name;
	}
	
	public String getName() { return this.name; }
	public String getDescription() { return this.description; }
	
	public void setDescription(String descr) {
		this.description = descr;
	}
	
	public void addArtifact(int idx, int needed, int pval) {
		Integer key = new Integer(idx);
		tiers = (List) properties.get(key);
		if (tiers == null) {
			tiers = new ArrayList();
			properties.put(key, tiers);
			byIdx.put(key, this);
		}
		tiers.add(new SetProperties(needed, pval));
	}
	
	public void addFlags(String line) {
		String[] flagIds = Util.flagArray(line);
		SetProperties props = (SetProperties) tiers.get(tiers.size() - 1);
		
		for (int i = 0; i < flagIds.length; i++) {
			props.addFlag(flagIds[i]);
		}
	}
	
	public void finish() {
		int N = properties.size();
		Iterator i = properties.values().iterator();
		while (i.hasNext()) {
			List list = (List) i.next();
			Iterator j = list.iterator();
			while (j.hasNext()) {
				((SetProperties) j.next()).setSetSize(N);
			}
		}
	}
	
	public List getFlagMods(int idx) {
		return (List) properties.get(new Integer(idx));
	}
	
	public static ArtifactSet get(int idx) {
		return (ArtifactSet) byIdx.get(new Integer(idx));
	}
	
	public static void load(BufferedReader in) throws IOException {	
		Pattern patNew = Pattern.compile("^N:\\d+:(.+)$");
		Pattern patDescr = Pattern.compile("^D:(.*\\S)\\s*$");
		Pattern patArti = Pattern.compile("^P:(\\d+):(\\d+):(\\d+)$");
		Pattern patFlags = Pattern.compile("^F:(.*\\S)\\s*$");
		
		byIdx.clear();
		ArtifactSet current = null;
		String line;
		while ( (line = in.readLine()) != null ) {
			line = line.trim();
			
			Matcher M;
			if ( (M = patNew.matcher(line)).matches() ) { 
				if (current != null) current.finish();
				current = new ArtifactSet( M.group(1) );
			
			} else if ( (M = patDescr.matcher(line)).matches() ) {
				current.setDescription( M.group(1) );
				
			} else if ( (M = patArti.matcher(line)).matches() ) {
				current.addArtifact(
					Integer.parseInt( M.group(1) ),
					Integer.parseInt( M.group(2) ),
					Integer.parseInt( M.group(3) )
				);
			
			} else if ( (M = patFlags.matcher(line)).matches() ) {
				current.addFlags( M.group(1) );
			
			}
		}
		if (current != null) {
			current.finish();
			current = null;
		}
		in.close();
	}
}
