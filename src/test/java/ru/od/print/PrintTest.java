/*
 * Checks Print.proceed when nothing listens on the SFTP port and pathToFile climbs out of
 * PdfToPrint. It must throw TransferException and print nothing, even though "../secret.pdf" names
 * a real file on the local disk.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintTest {

    @TempDir
    Path workingDirectory;

    @Test
    void withoutSftpALocalFileOutsidePdfToPrintIsNotPrinted() throws Exception {
        UserSteps.writePdf(workingDirectory.resolve("secret.pdf"), 1);
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening on it,
        // so the SFTP connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Print print = new Print(null);
        print.setPrinterName("Office");
        print.setServer("http://localhost");
        print.setPort(closedPort);
        print.setPathToWorkingDirectory(workingDirectory.toString());
        // Seen from workingDirectory/PdfToPrint, "../secret.pdf" resolves to the file written
        // above.
        print.setPathToFile("../secret.pdf");
        print.setSftpUser("print");
        print.setSftpUserPassword("17,8,8,15,14");
        print.setIsFileWithQrAndHeaderGeneratedOnServer("true");
        int before = UserSteps.pageLog().size();

        assertThrows(TransferException.class, print::proceed);
        // An unchanged page_log length shows that no job reached the queue.
        assertEquals(before, UserSteps.pageLog().size());
    }
}
