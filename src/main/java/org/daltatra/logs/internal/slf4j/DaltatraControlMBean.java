package org.daltatra.logs.internal.slf4j;

/**
 * The control {@code MBean} for a running Daltatra factory.
 */
public interface DaltatraControlMBean {

    /** Sets the level of {@code logger}. */
    void setLevel(String logger, String level);

    /** Clears the level set for {@code logger}. */
    void clearLevel(String logger);

    /** The level name currently set for {@code logger}. */
    String level(String logger);

    /** The levels currently set. */
    String[] getLevels();

    /** The log4j2 level name. */
    String getLog4j2Level();

    /** The recording state. */
    String getRecording();

    /** Lines the engine has published, or 0 without an engine. */
    long getLinesWritten();

    /** Lines stored under catch-all templates. */
    long getCatchAllLines();

    /** Templates in the engine's catalogue, or 0 without an engine. */
    int getTemplatesUsed();

    /** Bytes the store has written, or 0 without an engine. */
    long getStoreBytes();

    /** Lines the engine dropped, or 0 without an engine. */
    long getDroppedLines();

    /** The loggers that have dropped lines. */
    String[] getDroppingLoggers();
}
