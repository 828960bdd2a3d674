/*
 * Checked exception that wraps a failed file transfer or the file I/O around it and keeps the
 * original as the cause.
 */
package ru.od.print;

public class TransferException extends Exception {
    public TransferException(Throwable cause) {
        super(cause);
    }
}
