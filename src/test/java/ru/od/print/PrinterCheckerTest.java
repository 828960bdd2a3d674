package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PrinterCheckerTest {

    @Test
    void tellsOfEachPrinterWhetherItLooksReal() {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            PrinterChecker.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String text = output.toString(StandardCharsets.UTF_8);
        assertTrue(text.matches("(?s).*Printer Name:Office\\R.*\\RThis looks like a \"(image|real) printer\".*"), text);
        assertTrue(text.contains("Printer Name:Virtual_PDF"), text);
    }
}
