/*
 * Drives the client through an "odgprint" link whose "&&"-separated fields include the file name,
 * the SFTP and HTTP ports, the key, the working directory "/office", the SFTP user and the encoded
 * password. The user first picks Virtual_PDF, which is rejected. Office is then refused while the
 * key is not allowed, and cancelling and answering NO brings back the printer choice. Once the key
 * is added, Office prints the 12-page file two-sided.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PrintServer;

class OldModePrintTest {

    @TempDir
    Path serverFolder;

    @Test
    void printsTheFileFromSftpOnceThePrinterAndTheKeyAreAllowed() throws Exception {
        // the file is only on the server: /office does not exist on this disk; the link names it percent-encoded
        UserSteps.writePdf(serverFolder.resolve("office/PdfToPrint/отчёт.pdf"), 12);
        // A mutable set shared with the HTTP server, so adding the key later allows it without a
        // restart.
        Set<String> keys = new HashSet<>();
        HttpServer http = PrintServer.http(0, serverFolder, keys, Set.of());
        // The SFTP root is serverFolder, so the link's "/office" resolves to serverFolder/office,
        // where the PDF was written.
        SshServer sftp = PrintServer.sftp(0, serverFolder, "print", "print");
        String link = String.join("&&", "odgprint:print", "%D0%BE%D1%82%D1%87%D1%91%D1%82.pdf", "1", "ivanov", "ivan", "false", "-", "all",
                "http://localhost", String.valueOf(sftp.getPort()), "4242", String.valueOf(http.getAddress().getPort()),
                "true", "false", "false", "/office", "print", "17,8,8,15,14", "true");
        int before = pageLog().size();

        Thread client = UserSteps.startClient(link);

        choosePrinter("Virtual_PDF", false);
        press("Этот принтер не доступен!", ButtonType.CLOSE);
        choosePrinter("Office", false);
        press("Несанкционированная печать", ButtonType.CLOSE);
        press("Выберите принтер", ButtonType.CANCEL);
        // NO keeps the client running and reopens the printer dialog, which the next choosePrinter
        // waits for.
        press("Вы уверены", ButtonType.NO);
        keys.add("4242");
        choosePrinter("Office", true);
        press("Задание отправлено на принтер", ButtonType.CLOSE);
        client.join(30000);
        http.stop(0);
        sftp.stop();

        assertFalse(client.isAlive());
        // The 12 pages are expected as two page_log entries, one of 10 pages and one of 2.
        List<String> printed = printedSince(before, 2);
        assertEquals(2, printed.size(), printed.toString());
        assertTrue(printed.get(0).contains("total 10 Print control print"), printed.toString());
        assertTrue(printed.get(1).contains("total 2 Print control print"), printed.toString());
        assertTrue(new String(Files.readAllBytes(UserSteps.OFFICE_OUTPUT)).contains("/Duplex true"));
    }
}
