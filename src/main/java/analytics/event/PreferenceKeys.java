/*
 * Resolves four keys once, when the class initializes, by passing short strings to
 * ConfigLookup.lookup and keeping each result as a constant.
 */
package analytics.event;

public abstract class PreferenceKeys {
   public static final String KEY_FIRST;
   public static final String KEY_SECOND;
   public static final String KEY_THIRD;
   public static final String KEY_FOURTH;

   static {
      KEY_FIRST = ConfigLookup.lookup("zc");
      KEY_SECOND = ConfigLookup.lookup("zf");
      KEY_THIRD = ConfigLookup.lookup("pr");
      KEY_FOURTH = ConfigLookup.lookup("pi_sw");
   }
}
