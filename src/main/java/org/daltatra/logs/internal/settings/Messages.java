package org.daltatra.logs.internal.settings;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Daltatra's own messages: each kind is raised by a flag and printed once, however often it was raised.
 */
public final class Messages {

   /** Every message Daltatra may need to raise, with the line it prints. */
   public enum Kind {
      RING_FULL( "the ring was full, so lines were dropped; lines drop while the journaller falls behind, each"
            + " dropping logger is flagged in the MBean, and INFO and above still reach Log4j2" ),
      LINE_CUT( "a line would have passed the ring's largest record, so it was stored with its text values"
            + " cut, each marked as cut" ),
      TOO_MANY_FIELDS( "a call had more fields than the 512 a template takes, so it was discarded; its"
            + " logger is flagged in the MBean" ),
      NO_TEMPLATE_ID( "the recording has no template id left, not even for a catch-all, so a line was dropped" ),
      CALL_FAILED( "a logging call failed in Daltatra's own code: its line was dropped and the call returned as"
            + " usual; the logger is flagged in the MBean" ),
      LEVEL_LINE( "a level change could not be written into the store, as the ring was full" );

      private final String line;

      Kind( final String line ) {
         this.line = line;
      }
   }

   /**
    * A slot only moves forward: CLEAR, then RAISED, then PRINTED. Once printed, a kind is never
    * printed again by this instance.
    */
   private static final int CLEAR = 0;
   private static final int RAISED = 1;
   private static final int PRINTED = 2;

   private final PrintStream out;

   /**
    * One slot per Kind, indexed by ordinal.
    */
   private final AtomicIntegerArray state = new AtomicIntegerArray( Kind.values().length );

   /** Prints to the given stream, or to {@link System#out} as of each print when it is null. */
   public Messages( final PrintStream out ) {
      this.out = out;
   }

   /** Uses {@link System#out} as of each print. */
   public Messages() {
      this.out = null;
   }

   /** Raises the kind's flag unless it was raised before. */
   public void raise( final Kind kind ) {
      final int slot = kind.ordinal();
      // The plain read skips a write once the kind has been raised. The compare-and-set leaves a
      // printed slot untouched when raises race.
      if ( state.get( slot ) == CLEAR ) {
         state.compareAndSet( slot, CLEAR, RAISED );
      }
   }

   /** Prints each raised line, once and in full however often it was raised. */
   public void printRaised() {
      int slot = 0;
      for ( final Kind kind : Kind.values() ) {
         // The compare-and-set lets only one of several concurrent printRaised calls print each
         // line.
         if ( state.get( slot ) == RAISED && state.compareAndSet( slot, RAISED, PRINTED ) ) {
            line( kind.line );
         }
         slot++;
      }
   }

   /** Whether that line was raised at all. */
   public boolean raised( final Kind kind ) {
      // Stays true after the line has been printed.
      return state.get( kind.ordinal() ) != CLEAR;
   }

   /** Prints one line with the "daltatra: " prefix. */
   public void line( final String text ) {
      // With no stream given, System.out is looked up on every print, so a later System.setOut
      // takes effect.
      final PrintStream to = out != null ? out : System.out;
      to.println( "daltatra: " + text );
      to.flush();
   }
}
