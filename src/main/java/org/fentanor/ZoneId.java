package org.fentanor;

/**
 * A time-zone identifier; ZoneOffset is the fixed-offset kind.
 */
public abstract class ZoneId {

    /**
     * Each concrete kind defines the form of its own id.
     */
    public abstract String getId();
}
