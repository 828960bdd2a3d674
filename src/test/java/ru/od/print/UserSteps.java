/*
 * Helpers that act as the user in the client's JavaFX dialogs and read what the CUPS page log
 * recorded. All UI access goes through onFx, which runs the action on the FX thread and waits up
 * to 60 s for it. press and choosePrinter first call dialog, which polls until a matching dialog
 * shows, so calling them also waits for the client. Tests take the page_log size before acting and
 * then read only the newer lines with printedSince.
 */
package ru.od.print;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * What a user does in the client's dialogs, and what the printer queue (stubs/printer.sh) received.
 */
class UserSteps {

    /**
     * A missing page log reads as empty in pageLog, so a count taken before the first job is 0.
     */
    static final Path PAGE_LOG = Paths.get("/var/log/cups/page_log");
    static final Path OFFICE_OUTPUT = Paths.get("/tmp/Office.ps");

    /** Starts the client as the browser does for a link; the thread ends when the client does. */
    static Thread startClient(String link) {
        Thread client = new Thread(() -> {
            try {
                WebStartRunner.main(new String[]{link});
            } catch (Exception e) {
                // Thrown inside the thread, this only ends the thread; the test learns of it from
                // dialogs that never appear and from isAlive.
                throw new IllegalStateException(e);
            }
        });
        client.start();
        return client;
    }

    /** The showing dialog whose title, header or text holds the given text. */
    static DialogPane dialog(String text) throws Exception {
        // Up to 300 tries at 200 ms each, about 60 s, before giving up.
        for (int i = 0; i < 300; i++) {
            try {
                DialogPane pane = onFx(() -> Window.getWindows().stream()
                        .filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
                        .map(window -> (DialogPane) window.getScene().getRoot())
                        .filter(p -> (((Stage) p.getScene().getWindow()).getTitle() + p.getHeaderText() + p.getContentText())
                                .contains(text))
                        .findFirst().orElse(null));
                if (pane != null) {
                    return pane;
                }
            } catch (IllegalStateException toolkitNotStarted) {
                // the dialogs are not up yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No dialog with " + text);
    }

    static void press(String dialogText, ButtonType button) throws Exception {
        DialogPane pane = dialog(dialogText);
        onFx(() -> {
            ((Button) pane.lookupButton(button)).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static void choosePrinter(String printer, boolean duplex) throws Exception {
        DialogPane pane = dialog("Выберите принтер");
        onFx(() -> {
            // The printer list is the combo box whose current value is a Printer, so other combo
            // boxes are skipped. An unknown printer name makes get() throw NoSuchElementException.
            ComboBox<Printer> printers = (ComboBox<Printer>) pane.lookupAll(".combo-box").stream()
                    .filter(node -> ((ComboBox<?>) node).getValue() instanceof Printer).findFirst().get();
            printers.getSelectionModel().select(printers.getItems().stream()
                    .filter(p -> p.getName().equals(printer)).findFirst().get());
            // Only a check box with exactly this label is changed. If the dialog has none, duplex
            // is left as it was.
            pane.lookupAll(".check-box").stream().map(node -> (CheckBox) node)
                    .filter(box -> box.getText().equals("Двухсторонняя печать")).forEach(box -> box.setSelected(duplex));
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // Exceptions from the action come back wrapped in ExecutionException, and a stuck FX
        // thread gives TimeoutException after 60 s.
        return task.get(60, TimeUnit.SECONDS);
    }

    static List<String> pageLog() throws IOException {
        return Files.exists(PAGE_LOG) ? Files.readAllLines(PAGE_LOG) : Collections.emptyList();
    }

    /** The page_log lines of the jobs printed since the log had {@code before} lines, once there are {@code jobs} of them. */
    static List<String> printedSince(int before, int jobs) throws Exception {
        // Waits up to 150 × 200 ms = 30 s, stopping early once there are before + jobs lines. For
        // example, with before = 40 and jobs = 2 it stops at 42 lines.
        for (int i = 0; i < 150 && pageLog().size() < before + jobs; i++) {
            Thread.sleep(200);
        }
        List<String> lines = pageLog();
        // If the log has fewer lines than before, all of its lines are returned instead of subList
        // throwing.
        return lines.subList(Math.min(before, lines.size()), lines.size());
    }

    static void writePdf(Path file, int pages) throws IOException {
        Files.createDirectories(file.getParent());
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // A PDPage made with no arguments is a blank page in PDFBox's default size.
                document.addPage(new PDPage());
            }
            document.save(file.toFile());
        }
    }
}
