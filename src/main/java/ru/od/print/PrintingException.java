/*
 * Checked exception that wraps whatever failure stopped printing and keeps it as the cause.
 */
package ru.od.print;

public class PrintingException extends Exception {
    public PrintingException(Throwable cause) {
        super(cause);
    }
}
