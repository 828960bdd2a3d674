/*
 * Supplies launch parameters, v2 parameters and the protocol Mode to the print flow.
 */
package ru.od.print;

public interface ParameterGetter {
    String getParameter(String parameterName);
    String v2Parameters(String parameterName);
    Mode getMode();
}
