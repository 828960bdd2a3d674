/*
 * Captures what PrinterChecker.main prints to System.out and checks that Office is judged a real
 * printer and Virtual_PDF an image printer. The original stream is put back in finally, so later
 * output is not lost.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PrinterCheckerTest {

    @Test
    void tellsOfEachPrinterWhetherItLooksReal() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // UTF-8 with autoflush, so everything main prints is in the buffer when it returns.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            PrinterChecker.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String text = output.toString(StandardCharsets.UTF_8);
        // Office's paper is A4, Virtual_PDF's Letter (stubs/printer.sh): each is judged by its own default page
        assertTrue(text.matches("(?s).*Printer Name:Office\\R[^\n]*\\RThis looks like a \"real printer\".*"), text);
        assertTrue(text.matches("(?s).*Printer Name:Virtual_PDF\\R[^\n]*\\RThis looks like a \"image printer\".*"), text);
    }
}
