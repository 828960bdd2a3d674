/*
 * Lists the installed services that accept printable jobs and prints the names judged to be
 * physical printers. main first collects every service name. It then removes the names the lookup
 * returns for ISO A6 media, dumping their make, model and attribute categories. Finally it drops
 * every service whose page validation shows no margins, and the remaining names are printed one
 * per line.
 */
package ru.od.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterMakeAndModel;

public class PrinterChecker {

    public static void main(String[] args) throws PrinterException {
        HashAttributeSet attributes = new HashAttributeSet();
        PrintService[] allPrinters = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, attributes);

        List<String> printServiceName = new ArrayList<>();

        for (int i = 0; i < allPrinters.length; i++) {
            printServiceName.add( allPrinters[i].getName() );
        }

        // A6 is added only after the name list is built, so the first lookup sees all printers and
        // the later ones only those matching A6.
        attributes.add(MediaSizeName.ISO_A6);
        processListWithAttributes(attributes, printServiceName);

        processListWithAttributes(attributes, printServiceName);

        for (PrintService printer : allPrinters) {
            if (!checkPrinter(printer)) {
                printServiceName.remove(printer.getName());
            }
        }

        printServiceName.forEach(s -> System.out.println(s));

    }

    /**
     * Requests an unbounded imageable area, which validatePage clamps to what the device can
     * print. If the clamped area equals the default page size, for example 595 by 842 both before
     * and after, the printer has no hardware margins and false is returned.
     */
    private static boolean checkPrinter(PrintService printer) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printer);

        System.out.println("Printer Name:" + printer.getName());
        System.out.println(printer.toString());
        PageFormat page = job.defaultPage();

        double default_width = page.getWidth();
        double default_height = page.getHeight();

        Paper paper = new Paper();
        paper.setImageableArea(0, 0, Double.MAX_VALUE,
                Double.MAX_VALUE);
        page.setPaper(paper);
        PageFormat fixed_page = job.validatePage(page);

        double fixed_width = fixed_page.getImageableWidth();
        double fixed_height = fixed_page.getImageableHeight();

        if (default_height == fixed_height
                && default_width == fixed_width) {
            System.out.println("This looks like a \"image printer\"");
            return false;
        } else {
            System.out.println("This looks like a \"real printer\"");
            return true;
        }
    }

    private static void processListWithAttributes(HashAttributeSet attributes, List<String> printServiceName) {
        // Uses the accumulated attributes; each matching service is printed in detail and its name
        // is removed from the list.
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, attributes);

        for (PrintService printer : printers) {
            System.out.println("Принтер " + printer);
            System.out.println("Атрибут " + printer.getAttribute(PrinterMakeAndModel.class));

            for (Class<?> aClass : printer.getSupportedAttributeCategories()) {
                System.out.println( aClass );
            }
            printServiceName.remove(printer.getName());
        }
    }
}
