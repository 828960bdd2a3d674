/*
 * Drives the client through an "odgprintprintrest" link whose "&&"-separated parts are the API
 * base URL, the file UUID and the print-information UUID. PrintServer shares the printInformations
 * set, so the first print attempt is refused as unauthorised. Adding the UUID then lets the same
 * running client print on the second attempt. The second test calls printFileReceivedViaApi
 * directly on an empty folder and expects a PrintingException instead of a print.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.print.UserSteps.choosePrinter;
import static ru.od.print.UserSteps.pageLog;
import static ru.od.print.UserSteps.press;
import static ru.od.print.UserSteps.printedSince;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PrintServer;

class NewModePrintTest {

    @TempDir
    Path serverFolder;

    @Test
    void printsTheFileFromTheApiTwoSidedOnceThePrintIsRegistered() throws Exception {
        String file = "5b0d8a52-7c1e-4c8a-9f3e-2d6b1a7e4c90";
        String printInformation = "c2f7e913-48ab-4d6e-b1a5-93e0d8f2a417";
        // Stored under the bare UUID, because the file API sends folder/{uuid}.
        UserSteps.writePdf(serverFolder.resolve(file), 3);
        // A mutable set: the server reads it on every request, so adding to it later changes the
        // server's answers without a restart.
        Set<String> printInformations = new HashSet<>();
        HttpServer http = PrintServer.http(0, serverFolder, Set.of(), printInformations);
        String link = "odgprintprintrest:&&http://localhost:" + http.getAddress().getPort() + "/&&" + file + "&&" + printInformation;
        int before = pageLog().size();

        Thread client = UserSteps.startClient(link);

        choosePrinter("Office", true);
        press("Несанкционированная печать", ButtonType.CLOSE);
        // Allowed only after the refusal, so the next choice of printer is accepted.
        printInformations.add(printInformation);
        choosePrinter("Office", true);
        press("Задание отправлено на принтер", ButtonType.CLOSE);
        // The wait is capped at 30 s; assertFalse(client.isAlive()) below tells a client that
        // ended apart from one that timed out.
        client.join(30000);
        http.stop(0);

        assertFalse(client.isAlive());
        List<String> printed = printedSince(before, 1);
        assertEquals(1, printed.size(), printed.toString());
        // "total 3" matches the three-page PDF.
        assertTrue(printed.get(0).contains("total 3 Print control print"), printed.toString());
        // Duplex was ticked in choosePrinter, and the printer output must carry it.
        assertTrue(new String(Files.readAllBytes(UserSteps.OFFICE_OUTPUT)).contains("/Duplex true"));
    }

    @Test
    void aFileTheServerDoesNotHaveIsAFailureNotAPrint() throws Exception {
        // Empty sets and an empty folder, so the file API answers 404 for any UUID.
        HttpServer http = PrintServer.http(0, serverFolder, Set.of(), Set.of());
        String link = "http://localhost:" + http.getAddress().getPort() + "/";

        try {
            assertThrows(PrintingException.class, () -> new Print(null).printFileReceivedViaApi(link,
                    "5b0d8a52-7c1e-4c8a-9f3e-2d6b1a7e4c90", "c2f7e913-48ab-4d6e-b1a5-93e0d8f2a417", "Office"));
        } finally {
            http.stop(0);
        }
    }
}
