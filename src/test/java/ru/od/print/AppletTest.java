/*
 * Runs FXApplet twice through AppletHost in one JavaFX runtime, against PrintServer's HTTP side.
 * In the first run the user cancels the printer choice and confirms, and no window may stay open
 * and no page may be printed. The second run must still print the local file.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.print.UserSteps.choosePrinter;
import static ru.od.print.UserSteps.onFx;
import static ru.od.print.UserSteps.pageLog;
import static ru.od.print.UserSteps.press;
import static ru.od.print.UserSteps.printedSince;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.PrintServer;

class AppletTest {

    @TempDir
    Path workingDirectory;

    @Test
    void cancelledAppletPrintsNothingAndTheNextOnePrintsTheLocalFile() throws Exception {
        // the server parameter holds the HTTP port, so the key is checked there and httpPort is unused;
        // SFTP cannot reach such a host, so the file is printed from the local disk
        UserSteps.writePdf(workingDirectory.resolve("PdfToPrint/doc.pdf"), 1);
        // Port 0 lets the system pick a free port. Only the key "4242" is allowed, and no print
        // information is.
        HttpServer http = PrintServer.http(0, workingDirectory, Set.of("4242"), Set.of());
        String[] parameters = {"pathToFile=doc.pdf", "pagesToPrint=all",
                "server=http://localhost:" + http.getAddress().getPort(), "port=22", "key=4242", "httpPort=1",
                "pathToWorkingDirectory=" + workingDirectory, "sftpUser=print", "sftpUserPassword=17,8,8,15,14",
                "isFileWithQrAndHeaderGeneratedOnServer=true"};
        // Only page_log lines written after this count belong to this test, so both runs are
        // judged against it.
        int before = pageLog().size();
        // as in the browser's plug-in, JavaFX stays up for the next applet
        Platform.setImplicitExit(false);

        AppletHost.main(parameters);
        press("Выберите принтер", ButtonType.CANCEL);
        press("Вы уверены", ButtonType.OK);
        // Counted on the FX thread, because JavaFX windows may only be read there.
        assertEquals(0L, (long) onFx(() -> Window.getWindows().stream().filter(Window::isShowing).count()));
        // Cancelling must not add a page_log line: the count is still the one taken before the
        // first run.
        assertEquals(before, pageLog().size());

        AppletHost.main(parameters);
        choosePrinter("Office", false);
        press("Задание отправлено на принтер", ButtonType.CLOSE);
        http.stop(0);

        List<String> printed = printedSince(before, 1);
        assertEquals(1, printed.size(), printed.toString());
        // "total 1" matches the one-page PDF written above.
        assertTrue(printed.get(0).contains("total 1 Print control print"), printed.toString());
    }
}
