package org.daltatra.logs.internal.settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.daltatra.logs.internal.store.Grouping;
import org.daltatra.logs.internal.store.RollPolicy;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The daltatra.xml file: a root <code>level</code> attribute, one <code>logger</code> element per logger
 * level, at most one <code>roll</code> element and <code>group</code> elements naming a template, its key
 * and the fields it groups.
 *
 * <p>The file is read from the path a <code>daltatra.config</code> setting names, else from the class path.
 * An unreadable, unparsable or invalid file is reported and ignored as a whole, and the levels fall back to
 * the properties, the environment or the default, while the store does not roll unless
 * <code>daltatra.roll</code> says so.
 */
public final class DaltatraXml {

   /** The file found nothing: no root level, no loggers, no roll, no groups. */
   public static final DaltatraXml NONE = new DaltatraXml( -1, Collections.<String, Integer>emptyMap(),
         null, Collections.<String, Grouping>emptyMap(), null );

   /**
    * Holds LogLevel.NONE (-1) when the root element has no level attribute.
    */
   private final int rootLevel;
   private final Map<String, Integer> loggers;
   private final RollPolicy roll;
   private final Map<String, Grouping> groups;
   private final String origin;

   private DaltatraXml( final int rootLevel, final Map<String, Integer> loggers, final RollPolicy roll,
         final Map<String, Grouping> groups, final String origin ) {
      this.rootLevel = rootLevel;
      this.loggers = loggers;
      this.roll = roll;
      this.groups = groups;
      this.origin = origin;
   }

   /**
    * Reads the file by {@code daltatra.config}, else the class path. An unreadable, unparsable or invalid file
    * is reported and ignored as a whole.
    */
   public static DaltatraXml read( final String configured, final ClassLoader loader, final Messages messages ) {
      final String origin = configured != null ? configured : "daltatra.xml on the class path";
      // Try-with-resources skips close on a null resource, so a missing class-path file needs no
      // special case here.
      try ( final InputStream in = configured != null
            ? Files.newInputStream( Paths.get( configured ) )
            : loader.getResourceAsStream( "daltatra.xml" ) ) {
         // A missing class-path file yields NONE with no message, but a configured path that does
         // not exist throws and is reported.
         return in == null ? NONE : parse( in, origin );
      } catch ( final Throwable trouble ) {
         messages.line( origin + " ignored as a whole: " + trouble + "; levels come from the properties, the"
               + " environment or the default, and the store does not roll unless daltatra.roll says so" );
         return NONE;
      }
   }

   /** Parses the stream under its origin, whole or not at all. */
   public static DaltatraXml parse( final InputStream in, final String origin ) throws Exception {
      // The error handler makes recoverable parse errors fatal too, so a file that breaks any
      // parser rule is rejected whole.
      final Element root = document( in );
      if ( !"daltatra".equals( root.getTagName() ) ) {
         throw new IllegalArgumentException( "its root element is " + root.getTagName() + ", not daltatra" );
      }
      // A level attribute that is present but empty or unknown rejects the whole file, unlike an
      // absent one.
      int rootLevel = -1;
      if ( root.hasAttribute( "level" ) ) {
         rootLevel = level( root.getAttribute( "level" ) );
      }
      // Linked maps keep the file's order for the loggers and groups.
      final Map<String, Integer> loggers = new LinkedHashMap<String, Integer>();
      final Map<String, Grouping> groups = new LinkedHashMap<String, Grouping>();
      RollPolicy roll = null;
      final NodeList children = root.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ ) {
         final Node node = children.item( i );
         if ( node.getNodeType() != Node.ELEMENT_NODE ) {
            // Whitespace and comments are not settings.
         } else {
            final Element element = (Element) node;
            switch ( element.getTagName() ) {
            case "logger":
               final String name = element.getAttribute( "name" ).trim();
               if ( name.isEmpty() ) {
                  throw new IllegalArgumentException( "a logger element names no logger" );
               }
               // DOM returns an empty string for an absent attribute, so a logger without a level
               // fails in level().
               if ( loggers.put( name, level( element.getAttribute( "level" ) ) ) != null ) {
                  throw new IllegalArgumentException( "logger " + name + " is named twice" );
               }
               break;
            case "roll":
               if ( roll != null ) {
                  throw new IllegalArgumentException( "two roll elements" );
               }
               // Absent roll attributes reach RollPolicy.parse as empty strings.
               roll = RollPolicy.parse( element.getAttribute( "policy" ), element.getAttribute( "size" ),
                     element.getAttribute( "every" ) );
               break;
            case "group":
               final String template = element.getAttribute( "template" ).trim();
               final List<String> key = names( element.getAttribute( "key" ) );
               final List<String> fields = names( element.getAttribute( "fields" ) );
               // A whitespace-only key or fields attribute counts as empty here, because names()
               // drops the blank pieces.
               if ( template.isEmpty() || key.isEmpty() || fields.isEmpty() ) {
                  throw new IllegalArgumentException(
                        "a group names its template, its key and the fields it groups" );
               }
               // Groupings are keyed by the trimmed template name.
               if ( groups.put( template, new Grouping( key, fields ) ) != null ) {
                  throw new IllegalArgumentException( "template " + template + " is grouped twice" );
               }
               break;
            default:
               throw new IllegalArgumentException( "an element daltatra.xml does not hold: "
                  + element.getTagName() );
            }
         }
      }
      return new DaltatraXml( rootLevel, Collections.unmodifiableMap( loggers ), roll,
            Collections.unmodifiableMap( groups ), origin );
   }

   /** The root level, or none. */
   public int rootLevel() {
      return rootLevel;
   }

   /** The logger levels by logger name. */
   public Map<String, Integer> loggers() {
      return loggers;
   }

   /** The roll policy, or none. */
   public RollPolicy roll() {
      return roll;
   }

   /** The groupings by template. */
   public Map<String, Grouping> groups() {
      return groups;
   }

   /** Where the file was read from: a path, or "daltatra.xml on the class path". */
   public String origin() {
      return origin;
   }

   /**
    * Turns an unknown level into an exception, so one bad level rejects the whole file.
    */
   private static int level( final String name ) {
      final int level = LogLevel.parse( name );
      if ( level == LogLevel.NONE ) {
         throw new IllegalArgumentException( "unknown level '" + name + "': TRACE, DEBUG, INFO, WARN, ERROR or OFF" );
      }
      return level;
   }

   /**
    * Splits on runs of whitespace and drops blanks: "  a  b " gives [a, b], and "" gives an empty
    * list.
    */
   private static List<String> names( final String list ) {
      final List<String> names = new ArrayList<String>();
      for ( final String name : list.trim().split( "\\s+" ) ) {
         if ( !name.isEmpty() ) {
            names.add( name );
         }
      }
      return names;
   }

   /** Parses the stream with the hardened factory, treating every error as fatal. */
   private static Element document( final InputStream in ) throws Exception {
      final DocumentBuilder builder = safeFactory().newDocumentBuilder();
      builder.setErrorHandler( new ErrorHandler() {
         @Override
         public void warning( final SAXParseException warning ) {
            // Warnings are ignored.
         }

         @Override
         public void error( final SAXParseException error ) throws SAXException {
            throw error;
         }

         @Override
         public void fatalError( final SAXParseException error ) throws SAXException {
            throw error;
         }
      } );
      return builder.parse( in ).getDocumentElement();
   }

   /**
    * A factory that refuses a DTD, or else refuses external entities and the external DTD, or else limits
    * external access; fails when the parser supports none of these.
    */
   static DocumentBuilderFactory safeFactory() throws ParserConfigurationException {
      // Tries the strongest guard first. If DOCTYPE declarations can be refused, the other guards
      // are not needed.
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setXIncludeAware( false );
      factory.setExpandEntityReferences( false );
      // The result is kept as part of the fallback test used when a DTD cannot be refused.
      boolean secure = trySet( factory, "http://javax.xml.XMLConstants/feature/secure-processing", true );
      if ( trySet( factory, "http://apache.org/xml/features/disallow-doctype-decl", true ) ) {
         return factory;
      }
      // The parser accepts a DTD: refuse external entities and the external DTD, and deny external access.
      final boolean noEntities = trySet( factory, "http://xml.org/sax/features/external-general-entities", false )
            & trySet( factory, "http://xml.org/sax/features/external-parameter-entities", false )
            & trySet( factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      // The non-short-circuit & makes every remaining feature and attribute get tried even after
      // one fails.
      secure &= tryAttribute( factory, "http://javax.xml.XMLConstants/property/accessExternalDTD" )
                  & tryAttribute( factory, "http://javax.xml.XMLConstants/property/accessExternalSchema" );
      // Fails only when both fallbacks are incomplete: some external-entity feature was refused,
      // and secure processing or one access attribute could not be set.
      if ( !noEntities && !secure ) {
         throw new ParserConfigurationException(
               "this XML parser can refuse neither a DTD nor external entities" );
      }
      return factory;
   }

   /**
    * Reports an unsupported feature as false instead of throwing, so the caller can pick a
    * fallback.
    */
   private static boolean trySet( final DocumentBuilderFactory factory, final String feature, final boolean on ) {
      try {
         factory.setFeature( feature, on );
         return true;
      } catch ( final ParserConfigurationException | RuntimeException unsupported ) {
         return false;
      }
   }

   /**
    * setAttribute throws IllegalArgumentException for an attribute the parser does not know. This
    * is reported as false.
    */
   private static boolean tryAttribute( final DocumentBuilderFactory factory, final String attribute ) {
      try {
         factory.setAttribute( attribute, "" );
         return true;
      } catch ( final RuntimeException unsupported ) {
         return false;
      }
   }
}
