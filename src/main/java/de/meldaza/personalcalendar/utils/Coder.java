package de.meldaza.personalcalendar.utils;

abstract class Coder {
    /**
     * Output buffer.
     */
    public byte[] output;

    /**
     * Number of bytes of output actually written.
     */
    public int op;

}
