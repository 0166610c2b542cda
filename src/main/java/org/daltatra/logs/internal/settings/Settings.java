package org.daltatra.logs.internal.settings;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.management.ObjectName;

import org.daltatra.logs.internal.store.RollPolicy;
import org.daltatra.logs.internal.store.Tuning;

/**
 * Every setting Daltatra accepts, read once from the system properties and the environment.
 *
 * <p>A paired setting is read from its property first and from its environment variable after it; the
 * first valid value wins, and the default applies when none is valid. Ignored values are kept as problems,
 * unknown settings are listed, and the settings in force are named on {@link #startLine}.
 */
public final class Settings {

   public static final String PROCESS_NAME = "PROCESS_NAME";
   public static final String ROOT_RECORDING_DIR = "daltatra.root.recording.dir";
   public static final String RETENTION_HOURS = "daltatra.retention.hours";
   public static final String DISK_RESERVE_MB = "daltatra.disk.reserve.mb";
   public static final String RING_MB = "daltatra.ring.mb";
   /** The level Daltatra's lines reach Log4j2 at. */
   public static final String LOG4J2_LEVEL = "daltatra.log4j2.level";
   /** Every otherwise unset logger's level. */
   public static final String LEVEL = "daltatra.level";
   /** A logger's own level: <code>daltatra.level.com.example=DEBUG</code>, the logger's name after the prefix. */
   public static final String LEVEL_PREFIX = "daltatra.level.";
   /** The daltatra.xml file read instead of the one on the class path. */
   public static final String CONFIG = "daltatra.config";
   /** How the store rolls. */
   public static final String ROLL = "daltatra.roll";
   /** Tuning settings, checked by {@link org.daltatra.logs.internal.store.Tuning}. */
   public static final String TUNING_PREFIX = "daltatra.tuning.";
   /** Viewer settings, accepted as known. */
   public static final String VIEWER_PREFIX = "daltatra.viewer.";

   /** Where a value came from, as the start-up line names it. */
   public enum Source {
      JMX( "JMX" ),
      PROPERTY( "system property" ),
      ENVIRONMENT( "environment variable" ),
      FILE( "daltatra.xml" ),
      DEFAULT( "default" );

      private final String description;

      Source( final String description ) {
         this.description = description;
      }

      @Override
      public String toString() {
         return description;
      }
   }

   /** Known properties that have no environment variable. */
   private static final Set<String> OTHER_PROPERTIES = Collections.unmodifiableSet( new HashSet<String>(
         Arrays.asList( "daltatra.threads" ) ) );

   /** The settings read from both a property and its environment variable, the property first. */
   private static final List<String> PAIRED = Collections.unmodifiableList( Arrays.asList(
         ROOT_RECORDING_DIR, RETENTION_HOURS, DISK_RESERVE_MB, RING_MB,
         LOG4J2_LEVEL, LEVEL, CONFIG, ROLL ) );

   private static final int DEFAULT_RETENTION_HOURS = 48;
   private static final long DEFAULT_DISK_RESERVE_MB = 1024;
   private static final int DEFAULT_RING_MB = 64;

   private final List<String> problems = new ArrayList<String>();
   private final List<String> unknown = new ArrayList<String>();
   /** The settings in force, name to value with source, listed on the start-up line. */
   private final Map<String, String> inForce = new TreeMap<String, String>();

   private final String provider;
   private final String processName;
   private final Path recordingRoot;
   private final int retentionHours;
   private final long diskReserveMb;
   private final int ringMb;
   private final int log4j2Level;
   private final Source log4j2LevelSource;
   private final int rootLevel;
   private final Source rootLevelSource;
   private final Map<String, Integer> loggerLevels = new TreeMap<String, Integer>();
   private final String config;
   private final RollPolicy roll;
   private final Source rollSource;

   /**
    * Problems are listed in the order of these steps. inForce is a TreeMap, so the start line's
    * order does not depend on it.
    */
   private Settings( final Properties properties, final Map<String, String> environment ) {
      flagUnknown( properties, environment );
      // Named on the start-up line when set.
      provider = properties.getProperty( "slf4j.provider" );

      // The process name comes from the environment alone.
      final String process = environment.get( PROCESS_NAME );
      String processName = null;
      if ( process != null ) {
         if ( validName( process ) ) {
            processName = process;
         } else {
            ignore( PROCESS_NAME, process, Source.ENVIRONMENT,
                  "a process's name is a folder's name, with no separator, and not . or .." );
         }
      }
      this.processName = processName;

      final Raw rootDir = raw( properties, environment, ROOT_RECORDING_DIR );
      Path root = null;
      Source rootSource = Source.DEFAULT;
      // Sources come property first. A blank or invalid value is reported, and the next source is
      // tried.
      for ( final Source source : rootDir.sources() ) {
         if ( rootDir.value( source ).trim().isEmpty() ) {
            ignore( ROOT_RECORDING_DIR, rootDir.value( source ), source, "an empty path names no folder" );
            continue;
         }
         try {
            // A relative path resolves against the working directory at read time. Under /app,
            // "logs/../rec" becomes /app/rec. The value is not trimmed.
            root = Paths.get( rootDir.value( source ) ).toAbsolutePath().normalize();
            rootSource = source;
            break;
         } catch ( final InvalidPathException bad ) {
            ignore( ROOT_RECORDING_DIR, rootDir.value( source ), source, "not a path: " + bad.getMessage() );
         }
      }
      recordingRoot = root;
      note( ROOT_RECORDING_DIR, root == null ? "none" : root.toString(), rootSource );

      // Tuning values are checked here only for reporting; Tuning applies its own defaults.
      checkTuning( properties );

      final Raw retention = raw( properties, environment, RETENTION_HOURS );
      int hours = DEFAULT_RETENTION_HOURS;
      Source hoursSource = Source.DEFAULT;
      for ( final Source source : retention.sources() ) {
         // number() gives -1 for text that is not a number, so "abc" fails the range test just
         // like "0".
         final long value = number( retention.value( source ) );
         // The upper bound keeps the int cast exact.
         if ( value >= 1 && value <= Integer.MAX_VALUE ) {
            hours = (int) value;
            hoursSource = source;
            break;
         }
         ignore( RETENTION_HOURS, retention.value( source ), source, "a whole number of hours, 1 or more" );
      }
      retentionHours = hours;
      note( RETENTION_HOURS, Integer.toString( hours ), hoursSource );

      final Raw reserve = raw( properties, environment, DISK_RESERVE_MB );
      long megabytes = DEFAULT_DISK_RESERVE_MB;
      Source reserveSource = Source.DEFAULT;
      for ( final Source source : reserve.sources() ) {
         final long value = number( reserve.value( source ) );
         // Zero is allowed. Every negative value is rejected, including -1 from unparsable text.
         if ( value >= 0 ) {
            megabytes = value;
            reserveSource = source;
            break;
         }
         ignore( DISK_RESERVE_MB, reserve.value( source ), source, "a whole number of megabytes, 0 or more" );
      }
      diskReserveMb = megabytes;
      note( DISK_RESERVE_MB, Long.toString( megabytes ), reserveSource );

      final Raw ring = raw( properties, environment, RING_MB );
      int ringSize = DEFAULT_RING_MB;
      Source ringSource = Source.DEFAULT;
      for ( final Source source : ring.sources() ) {
         final long value = number( ring.value( source ) );
         // A bit count of 1 means a power of two: 64 passes, 48 (two bits set) fails, and 2048 is
         // out of range.
         if ( value >= 1 && value <= 1024 && Long.bitCount( value ) == 1 ) {
            ringSize = (int) value;
            ringSource = source;
            break;
         }
         ignore( RING_MB, ring.value( source ), source, "a power of two from 1 to 1024; the ring takes 64 MB" );
      }
      ringMb = ringSize;
      note( RING_MB, Integer.toString( ringSize ), ringSource );

      final Raw textLevel = raw( properties, environment, LOG4J2_LEVEL );
      int text = LogLevel.INFO;
      Source textSource = Source.DEFAULT;
      for ( final Source source : textLevel.sources() ) {
         final int value = LogLevel.parse( textLevel.value( source ) );
         if ( value != LogLevel.NONE ) {
            text = value;
            textSource = source;
            break;
         }
         ignore( LOG4J2_LEVEL, textLevel.value( source ), source, "TRACE, DEBUG, INFO, WARN, ERROR or OFF" );
      }
      log4j2Level = text;
      log4j2LevelSource = textSource;
      note( LOG4J2_LEVEL, LogLevel.name( text ), textSource );

      final Raw level = raw( properties, environment, LEVEL );
      // Without a valid value this stays NONE and is left off the start line.
      int overall = LogLevel.NONE;
      Source overallSource = Source.DEFAULT;
      for ( final Source source : level.sources() ) {
         final int value = LogLevel.parse( level.value( source ) );
         if ( value != LogLevel.NONE ) {
            overall = value;
            overallSource = source;
            break;
         }
         ignore( LEVEL, level.value( source ), source, "TRACE, DEBUG, INFO, WARN, ERROR or OFF" );
      }
      rootLevel = overall;
      rootLevelSource = overallSource;
      if ( overall != LogLevel.NONE ) {
         note( LEVEL, LogLevel.name( overall ), overallSource );
      }

      // A logger's own level is read from the properties alone.
      for ( final String key : properties.stringPropertyNames() ) {
         if ( !key.startsWith( LEVEL_PREFIX ) ) {
            continue;
         }
         // "daltatra.level.com.example" gives logger "com.example". The name is stored untrimmed.
         final String logger = key.substring( LEVEL_PREFIX.length() );
         final String value = properties.getProperty( key );
         final int parsed = LogLevel.parse( value );
         if ( logger.trim().isEmpty() ) {
            ignore( key, value, Source.PROPERTY, "names no logger; " + LEVEL + " sets every logger's level" );
         } else if ( parsed == LogLevel.NONE ) {
            ignore( key, value, Source.PROPERTY, "TRACE, DEBUG, INFO, WARN, ERROR or OFF" );
         } else {
            loggerLevels.put( logger, parsed );
            note( key, LogLevel.name( parsed ), Source.PROPERTY );
         }
      }

      // The trimmed path is kept. A blank value is reported and the next source is tried.
      final Raw configured = raw( properties, environment, CONFIG );
      String file = null;
      for ( final Source source : configured.sources() ) {
         final String value = configured.value( source ).trim();
         if ( !value.isEmpty() ) {
            file = value;
            note( CONFIG, value, source );
            break;
         }
         ignore( CONFIG, configured.value( source ), source, "an empty path" );
      }
      config = file;
      if ( file == null ) {
         note( CONFIG, "daltatra.xml on the class path", Source.DEFAULT );
      }

      // The first value RollPolicy.ofSetting accepts wins. Any runtime exception it throws is
      // reported and the next source is tried. With none accepted, roll stays null.
      final Raw rolled = raw( properties, environment, ROLL );
      RollPolicy policy = null;
      Source policySource = Source.DEFAULT;
      for ( final Source source : rolled.sources() ) {
         try {
            policy = RollPolicy.ofSetting( rolled.value( source ) );
            policySource = source;
            break;
         } catch ( final RuntimeException bad ) {
            ignore( ROLL, rolled.value( source ), source,
                  "time:1h or size:1GB, or a longer period or larger size: " + bad.getMessage() );
         }
      }
      roll = policy;
      // Roll is not noted in inForce. startLine is given the policy and source in force as
      // arguments instead.
      rollSource = policySource;
   }

   /** Read from the JVM's own properties and environment. */
   public static Settings read() {
      return read( System.getProperties(), System.getenv() );
   }

   /** Read from the given properties and environment. */
   public static Settings read( final Properties properties, final Map<String, String> environment ) {
      return new Settings( properties, environment );
   }

   /** The problems one by one: each ignored value and the reason. */
   public List<String> problems() {
      return Collections.unmodifiableList( problems );
    }

    /** The unknown properties and variables on one line, or null when there are none. */
    public String unknownLine() {
      if ( unknown.isEmpty() ) {
         return null;
      }
      return "unknown settings, ignored: " + String.join( ", ", unknown );
   }

   /** The validated process name, or none. */
   public String processName() {
      return processName;
   }

   /** The recording root, or none when nothing set one. */
   public Path recordingRoot() {
      return recordingRoot;
   }

   public int retentionHours() {
      return retentionHours;
   }

   public long diskReserveMb() {
      return diskReserveMb;
   }

   /** The ring's size in MB, a power of two from 1 to 1024. */
   public int ringMb() {
      return ringMb;
   }

   /** The level Daltatra's lines reach Log4j2 at, INFO by default. */
   public int log4j2Level() {
      return log4j2Level;
   }

   public Source log4j2LevelSource() {
      return log4j2LevelSource;
   }

   /** The level every unset logger falls back to, or none. */
   public int rootLevel() {
      return rootLevel;
   }

   public Source rootLevelSource() {
      return rootLevelSource;
   }

   /** The loggers' own levels by logger name, with the property prefix off, alphabetical. */
   public Map<String, Integer> loggerLevels() {
      return Collections.unmodifiableMap( loggerLevels );
   }

   /** The daltatra.xml path named by a property (or its variable), or none for the class-path file. */
   public String config() {
      return config;
   }

   /** The roll policy set by daltatra.roll, or none. */
   public RollPolicy roll() {
      return roll;
   }

   public Source rollSource() {
      return rollSource;
   }

   /**
    * The start-up line: the recording, the process name, the provider when set, every setting in force,
    * the roll policy with its source and the given levels.
    */
   public String startLine( final Path recording, final RollPolicy roll, final Source rollSource,
         final List<String> levels ) {
      // roll must not be null, since its setting is always printed.
      final StringBuilder line = new StringBuilder( "recording to " ).append( recording ).append( "; " );
      line.append( PROCESS_NAME ).append( '=' ).append( processName )
            .append( " (" ).append( Source.ENVIRONMENT ).append( ')' );
      if ( provider != null ) {
         line.append( ", slf4j.provider=" ).append( provider ).append( " (" ).append( Source.PROPERTY ).append( ')' );
      }
      // The settings come out in alphabetical order because inForce is a TreeMap.
      for ( final Map.Entry<String, String> setting : inForce.entrySet() ) {
         line.append( ", " ).append( setting.getKey() ).append( '=' ).append( setting.getValue() );
      }
      line.append( ", " ).append( ROLL ).append( '=' ).append( roll.setting() )
            .append( " (" ).append( rollSource ).append( ')' );
      line.append( "; levels " ).append( String.join( ", ", levels ) );
      return line.toString();
   }

   /** Reports each known tuning property with a malformed value; its default applies. */
    private void checkTuning( final Properties properties ) {
       // Sorting gives the tuning problems a stable order, since stringPropertyNames has none.
       final List<String> names = new ArrayList<String>( properties.stringPropertyNames() );
       Collections.sort( names );
      for ( final String key : names ) {
         // Unknown tuning keys are skipped here; flagUnknown lists them instead.
         if ( !key.startsWith( TUNING_PREFIX ) || !known( key ) ) {
            continue;
         }
         final String tuning = key.substring( TUNING_PREFIX.length() );
         final String value = properties.getProperty( key );
         // A non-null result means the value is rejected and says what is wanted.
         final String wanted = Tuning.problem( tuning, value.trim() );
         if ( wanted != null ) {
            ignore( key, value, Source.PROPERTY, wanted + "; the default applies" );
         }
      }
   }

   private void note( final String name, final String value, final Source source ) {
      inForce.put( name, value + " (" + source + ")" );
   }

   private void ignore( final String name, final String value, final Source source, final String why ) {
      // Environment values are reported under the variable's name, e.g. DALTATRA_RING_MB.
      // PROCESS_NAME already is a variable name.
      final String shown = source == Source.ENVIRONMENT && !name.equals( PROCESS_NAME ) ? variable( name ) : name;
      problems.add( shown + "=" + value + " (" + source + ") ignored: " + why );
   }

   /** The MBean's ObjectName, the process name quoted only when a character demands it. */
   public static String mbeanName( final String processName ) {
      // An empty name is always quoted. "orders" stays as is, while "a:b" is quoted because of the
      // colon.
      boolean plain = !processName.isEmpty();
      for ( int i = 0; i < processName.length() && plain; i++ ) {
         plain = ",=:\"*?\n\\".indexOf( processName.charAt( i ) ) < 0;
      }
      return "org.daltatra:type=Daltatra,process=" + ( plain ? processName : ObjectName.quote( processName ) );
   }

   /** The environment variable for a setting named as its property. */
   public static String variable( final String property ) {
      // daltatra.root.recording.dir becomes DALTATRA_ROOT_RECORDING_DIR.
      return property.toUpperCase( Locale.ROOT ).replace( '.', '_' );
   }

   /** Lists the daltatra. properties and DALTATRA_ variables that name no known setting. */
   private void flagUnknown( final Properties properties, final Map<String, String> environment ) {
      // Only PROCESS_NAME and the paired settings have variables. So DALTATRA_THREADS or
      // DALTATRA_LEVEL_X is listed as unknown.
      final Set<String> knownVariables = new HashSet<String>();
      knownVariables.add( PROCESS_NAME );
      for ( final String paired : PAIRED ) {
         knownVariables.add( variable( paired ) );
      }
      final List<String> names = new ArrayList<String>( properties.stringPropertyNames() );
      Collections.sort( names );
      for ( final String key : names ) {
         // Properties outside the daltatra. prefix, such as slf4j.provider, are never listed.
         if ( key.startsWith( "daltatra." ) && !known( key ) ) {
            unknown.add( key + " (" + Source.PROPERTY + ")" );
         }
      }
      final List<String> variables = new ArrayList<String>( environment.keySet() );
      Collections.sort( variables );
      for ( final String key : variables ) {
         if ( key.startsWith( "DALTATRA_" ) && !knownVariables.contains( key ) ) {
            unknown.add( key + " (" + Source.ENVIRONMENT + ")" );
         }
      }
   }

   /**
    * The level and viewer prefixes accept any suffix. Tuning suffixes are checked by Tuning.known.
    */
   static boolean known( final String key ) {
      if ( PAIRED.contains( key ) || OTHER_PROPERTIES.contains( key ) || key.startsWith( LEVEL_PREFIX )
            || key.startsWith( VIEWER_PREFIX ) ) {
         return true;
      }
      if ( key.startsWith( TUNING_PREFIX ) ) {
         final String tuning = key.substring( TUNING_PREFIX.length() );
         return Tuning.known( tuning );
      }
      return false;
   }

   /** One folder name: not blank, not . or .., with no separator, colon or control character. */
   private static boolean validName( final String name ) {
      // Trimming is used only for the blank test: " a " is valid and keeps its spaces.
      if ( name.trim().isEmpty() || name.equals( "." ) || name.equals( ".." ) ) {
         return false;
      }
      for ( int i = 0; i < name.length(); i++ ) {
         final char c = name.charAt( i );
         if ( c == '/' || c == '\\' || c == ':' || c == 0 || Character.isISOControl( c ) ) {
            return false;
         }
      }
      return true;
   }

   private static long number( final String text ) {
      try {
         // Every caller's range excludes negatives, so the -1 sentinel and a literal -1 are
         // rejected alike.
         return Long.parseLong( text.trim() );
      } catch ( final NumberFormatException none ) {
         return -1;
      }
   }

   private static Raw raw( final Properties properties, final Map<String, String> environment,
         final String property ) {
      return new Raw( properties.getProperty( property ), environment.get( variable( property ) ) );
   }

   /** One setting's raw values: the property's and the variable's, null where unset. */
   private static final class Raw {
      private final String property;
      private final String variable;

      Raw( final String property, final String variable ) {
         this.property = property;
         this.variable = variable;
      }

      /** The sources holding a value, in reading order: the property before the environment variable. */
      List<Source> sources() {
         // This order is what makes a property win over its environment variable.
         final List<Source> sources = new ArrayList<Source>( 2 );
         if ( property != null ) {
            sources.add( Source.PROPERTY );
         }
         if ( variable != null ) {
            sources.add( Source.ENVIRONMENT );
         }
         return sources;
      }

      String value( final Source source ) {
         return source == Source.PROPERTY ? property : variable;
      }
   }
}
