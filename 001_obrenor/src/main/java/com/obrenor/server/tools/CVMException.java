/*
 * Checked exception that carries only a message string.
 */
package com.obrenor.server.tools;

public class CVMException extends Exception {
    public CVMException( String err)
    {
        super(err);
    }
}
