package org.daltatra.logs.internal.settings;

import java.util.Locale;

/**
 * The levels as Daltatra stores and compares them: a small int, TRACE 0 through OFF 5, with NONE -1 meaning
 * no level.
 */
public final class LogLevel {

   /**
    * Levels compare as ints, with higher meaning more severe. Each value is also the level's index
    * into NAMES.
    */
   public static final int TRACE = 0;
   public static final int DEBUG = 1;
   public static final int INFO = 2;
   public static final int WARN = 3;
   public static final int ERROR = 4;
   public static final int OFF = 5;

   /** No level was named. */
   public static final int NONE = -1;

   /**
    * Must stay in the same order as the constants, since parse and name use the index as the
    * level.
    */
   private static final String[] NAMES = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF" };

   private LogLevel() {
   }

   /** The level a name (either case, padding allowed) names, or {@link #NONE}. */
   public static int parse( final String name ) {
      if ( name == null ) {
         return NONE;
      }
      final String upper = name.trim().toUpperCase( Locale.ROOT );
      for ( int level = 0; level < NAMES.length; level++ ) {
         if ( NAMES[level].equals( upper ) ) {
            return level;
         }
      }
      return NONE;
   }

   /** The upper-case name, or "none" for {@link #NONE}. */
   public static String name( final int level ) {
      // Takes only NONE or 0 through 5. Any other value is outside NAMES.
      return level == NONE ? "none" : NAMES[level];
   }
}
