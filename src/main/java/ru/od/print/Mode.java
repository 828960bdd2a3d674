/*
 * Selects the server protocol the print flow uses: key URL or REST resources.
 */
package ru.od.print;

public enum Mode {
    OLD_MODE,
    NEW_MODE
}
