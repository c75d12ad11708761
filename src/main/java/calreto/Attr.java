/*
 * Lookup tables that turn one-character color codes into color names and attribute keywords into
 * phrases; both are filled once, when the class loads.
 */
package calreto;

import java.util.HashMap;
import java.util.Map;

public final class Attr {
    /**
     * Keyed by Character, so a lookup must box the code character; lower and upper case are
     * distinct keys, as with 'r' and 'R'.
     */
    public static final Map COLOR = new HashMap();
    public static final Map ATTR = new HashMap();
  
    static {
    	COLOR.put(new Character('d'), "black");
    	COLOR.put(new Character('w'), "white");
    	COLOR.put(new Character('s'), "grey");
    	COLOR.put(new Character('o'), "orange");
    	COLOR.put(new Character('r'), "red");
    	COLOR.put(new Character('g'), "green");
    	COLOR.put(new Character('b'), "blue");
    	COLOR.put(new Character('u'), "brown");
    	COLOR.put(new Character('D'), "dark grey");
    	COLOR.put(new Character('W'), "light grey");
    	COLOR.put(new Character('v'), "purple");
    	COLOR.put(new Character('y'), "yellow");
    	COLOR.put(new Character('R'), "light red");
    	COLOR.put(new Character('G'), "light green");
    	COLOR.put(new Character('B'), "light blue");
    	COLOR.put(new Character('U'), "light brown");
    	
    	ATTR.put("ATTR_CLEAR", "floor-colored");
    	ATTR.put("ATTR_MULTI", "multi-colored");
    	ATTR.put("ATTR_ANY", "random-colored");
    }
}
