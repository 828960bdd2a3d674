/*
 * Runs a JavaFX print flow inside a Swing applet. init schedules initSwing on the Swing thread,
 * which embeds a JFXPanel and then runs createWindow on the JavaFX thread. createWindow reads
 * launch parameters and calls print, which shows a printer-choice dialog with duplex, grayscale
 * and binding-side controls. print loops until an acceptable printer is chosen and
 * CheckServerResponse does not answer false. The chosen options, held in shared fields, are then
 * copied into a Print object, and a method picked by the mode sends the job.
 */
package ru.od.print;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.print.Printer;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXApplet extends JApplet implements ParameterGetter {

    private static StringBuffer response;
    private static Logger log = LoggerFactory.getLogger(FXApplet.class);
    private static boolean flag;
    /**
     * Source of launch parameters and mode; it defaults to the applet itself, which always reports
     * OLD_MODE and returns null for v2 parameters, and createWindow replaces it with its argument
     * before print reads it.
     */
    protected ParameterGetter parameterGetter = this;
    private WebStartRunner webStartRunner;
    private CheckBox duplexModeCheckBox;
    private CheckBox monochromeCheckBox;
    private Label label = new Label("Настройки могут не поддерживаться Вашим принтером");
    /**
     * Loop flag for the printer dialog in print: it is set true before the loop, and acceptExit
     * sets it false only when the user confirms closing with OK.
     */
    private static boolean justForWhile;
    private ComboBox<String> doubleSideType;
    /**
     * Display labels for the binding-side combo box, set in print; createWindow compares the
     * selected value with shortSide to decide short-side duplex.
     */
    private String shortSide;
    private String longSide;
    private boolean shortSidePrinting = false;
    /**
     * Printer-choice dialog built in print and also handed to Print; checkFileCondition writes its
     * header, so print must have run first.
     */
    private ChoiceDialog dialog;
    private String server;
    private int port;
    private String sftpUser;
    private String sftpUserPassword;
    private String pathToWorkingDirectory;
    /**
     * Keeps the raw sftpUserPassword parameter as given, while the sftpUserPassword field may be
     * replaced by its decoded form in checkThatWeCanAccessFileViaSFTP.
     */
    private String notEncriptedPass;

    /**
     * Installed on the printer dialog once a printer is accepted, so a later close request opens
     * the exit confirmation.
     */
    private static EventHandler<DialogEvent> request = event -> acceptExit();


    /**
     * Builds the applet outside a browser and starts the same init path; any failure here is only
     * logged.
     */
    public static void main(String[] args) throws Exception {
        try {
            FXApplet fxApplet = new FXApplet();
            fxApplet.init();
        } catch (Throwable throwable) {
            log.error("Error in method main", throwable);
        }
    }

    /**
     * Shows a blocking confirmation and stores the answer in justForWhile: NO keeps the printer
     * loop running, and OK ends it so print returns null. Closing the confirmation without a
     * button leaves the flag unchanged, so the loop continues.
     */
    private static void acceptExit() {
        Dialog shure = new Dialog();

        shure.setHeaderText("Вы уверены, что хотите закрыть окно? Печать уже зарегистрирована. \n" +
                "Если вы закроете окно, то печать будет возможна только через операцию перепечати.\n");
        shure.setTitle("Вы собираетесь прервать печать");
        shure.getDialogPane().getButtonTypes().add(ButtonType.OK);
        shure.getDialogPane().getButtonTypes().add(ButtonType.NO);
        Optional<ButtonType> response = shure.showAndWait();
        response.filter(answer -> answer == ButtonType.NO || answer == ButtonType.OK).ifPresent(clossingAnswer -> {
            if (clossingAnswer == ButtonType.NO) {
                justForWhile = true;
            } else {
                justForWhile = false;
            }
        });
    }

    /**
     * Asks the server whether printing is allowed and returns the response body as one string with
     * line breaks removed; print treats exactly "false" as a refusal. If the mode is neither
     * value, no connection is made and the text "connection null" is returned.
     */
    private static String CheckServerResponse(ParameterGetter parameterGetter) throws IOException, InterruptedException {
        StringBuffer response = new StringBuffer();
        HttpURLConnection connection = null;

        // In OLD_MODE the key parameter must parse as a long, otherwise NumberFormatException
        // leaves this method.
        if (parameterGetter.getMode() == Mode.OLD_MODE) {
            String server = parameterGetter.getParameter("server");
            Long key = Long.parseLong(parameterGetter.getParameter("key"));
            String httpPort = parameterGetter.getParameter("httpPort");
            //отладка
            System.out.println(server);
            System.out.println(httpPort);

            String mainServer = "";
            if (server.split(":").length == 3) {
                mainServer = server;
            } else {
                mainServer = server + ":" + httpPort;
            }

            String serverPath = mainServer + "/key/" + key;
            log.info(serverPath);
            URL url = new URL(serverPath);

            connection = (HttpURLConnection) url.openConnection();
            try {
                log.info("Try to get response from server");
                connection.setRequestMethod("GET");
            } catch (ProtocolException protocolEx) {
                log.info("Second try to get response from server");
                Thread.sleep(3000);
                connection.setRequestMethod("GET");
            } catch (Exception exception) {
                log.error("Error in method CheckServerResponse", exception);
                showErrorMessage(exception);
            }

            log.info("Server response " + response);
        } else if (parameterGetter.getMode() == Mode.NEW_MODE) {
            // NEW_MODE queries the print-information state resource under the link base, with the
            // UUID appended directly after "rest/print_information_state/".
            URL url = new URL(parameterGetter.v2Parameters("link") + "rest/print_information_state/" + parameterGetter.v2Parameters("printInformationUUID"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
        }
        if (connection != null) {
            // getInputStream performs the request, so an unreachable host or an HTTP error status
            // surfaces here as IOException.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();
        } else {
            response.append("connection null");
        }
        return response.toString();
    }

    /**
     * A malformed page list or similar runtime error escapes this method to initSwing's handler,
     * which shows it and exits.
     */
    public void createWindow(ParameterGetter parameterGetter) throws IOException {
        log.info("Create window started");
        // Must be set before print runs, since print calls CheckServerResponse with this field.
        this.parameterGetter = parameterGetter;
        Group root = new Group();
        Scene scene = new Scene(root);

        String pathToFile = parameterGetter.getParameter("pathToFile");
        String pagesToPrint = parameterGetter.getParameter("pagesToPrint");
        server = parameterGetter.getParameter("server");
        try {
            // A missing or non-numeric port is ignored and leaves port at its previous value,
            // which is 0 on first use.
            port = Integer.parseInt(parameterGetter.getParameter("port"));
        }catch (Exception exception){
        }

        pathToWorkingDirectory = parameterGetter.getParameter("pathToWorkingDirectory");
        sftpUser = parameterGetter.getParameter("sftpUser");
        sftpUserPassword = parameterGetter.getParameter("sftpUserPassword");
        notEncriptedPass = parameterGetter.getParameter("sftpUserPassword");
        String isFileWithQrAndHeaderGeneratedOnServer = parameterGetter.getParameter("isFileWithQrAndHeaderGeneratedOnServer");


        boolean pagesToReprint = false;
        int[] pages = new int[0];

        // Page selection: null or "all" prints everything with an empty page array; otherwise a
        // comma list such as "1,3,5" becomes {1, 3, 5} and marks the job as a reprint. Entries
        // with spaces, like "1, 3", throw NumberFormatException.
        if (pagesToPrint != null) {

            if (pagesToPrint.equals("all")) {
                pagesToReprint = false;
            } else {
                pagesToReprint = true;

                String[] pagesString = pagesToPrint.split(",");
                pages = new int[pagesString.length];

                for (int i = 0; i < pagesString.length; i++) {
                    pages[i] = Integer.parseInt(pagesString[i]);
                }
            }
        }

        // Stays null when the user gives up in the printer dialog or print throws one of the
        // caught exceptions, and then no job is sent below.
        String name = null;

        try {
            String absolutePathtoFile = pathToWorkingDirectory + "/PdfToPrint/" + pathToFile;
            name = print(absolutePathtoFile);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SftpException e) {
            e.printStackTrace();
        } catch (JSchException e) {
            e.printStackTrace();
        }
        boolean duplexMode = false;
        boolean monochromeMode = false;


        // These controls are created inside print, so their values are read only after the dialog
        // loop has returned; if print failed before creating them, the NullPointerException is
        // caught and the defaults of false stay.
        try {
            duplexMode = duplexModeCheckBox.isSelected();
            log.info("Duplex mode {}", duplexMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            monochromeMode = monochromeCheckBox.isSelected();
            log.info("Monochrome mode {}", monochromeMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Objects.equals tolerates a null combo value, which counts as long-side printing.
            shortSidePrinting = Objects.equals(doubleSideType.getValue(), shortSide);
            log.info("Short side printing {}", shortSidePrinting);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Print print = new Print(dialog);
            try {
                print.setPrinterName(name);
                print.setServer(server);
                print.setPort(port);
                print.setPathToFile(pathToFile);
                print.setIfPages(pagesToReprint);
                print.setPages(pages);
                print.setPathToWorkingDirectory(pathToWorkingDirectory);
                print.setSftpUser(sftpUser);
                // Passes the password parameter as received, not the field that
                // checkThatWeCanAccessFileViaSFTP may have replaced with its decoded form.
                print.setSftpUserPassword(notEncriptedPass);
                print.setDuplexMode(duplexMode);
                print.setMonochromeMode(monochromeMode);
                print.setIsFileWithQrAndHeaderGeneratedOnServer(isFileWithQrAndHeaderGeneratedOnServer);
                print.setShortsidePrinting(shortSidePrinting);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (name != null) {
                // OLD_MODE lets Print work from its own settings, and NEW_MODE passes the link and
                // UUID parameters; any other mode sends nothing but still shows the sent dialog.
                if (parameterGetter.getMode() == Mode.OLD_MODE) {
                    print.proceed();
                } else if (parameterGetter.getMode() == Mode.NEW_MODE) {
                    print.printFileReceivedViaApi(parameterGetter.v2Parameters("link"),
                            parameterGetter.v2Parameters("fileDescriptorUUID"),
                            parameterGetter.v2Parameters("printInformationUUID"),
                            name);
                }

                // Blocks until the user closes it, which keeps the window open while the printer
                // works.
                Dialog sentDialog = new Dialog();
                sentDialog.setHeaderText("Закройте это окно после завершения печати");

                sentDialog.setContentText("Важно не закрывать это окно, пока принтер не выполнит свою задачу");
                sentDialog.setTitle("Задание отправлено на принтер");
                sentDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                sentDialog.showAndWait();
            } else {
                log.info("---***PRINT INTERRUPTED***---");
            }
        } catch (Exception e) {
            showErrorMessage(e);
        }

    }

    /**
     * Shows the printer dialog repeatedly until a usable printer is chosen and the server does not
     * refuse, then returns that printer's name. It returns null once the user confirms leaving. It
     * must run on the JavaFX thread because it uses showAndWait.
     */
    public String print(String absolutePathtoFile) throws IOException, InterruptedException, SftpException, JSchException {
        // Preselects the system default printer and lists all installed printers.
        dialog = new ChoiceDialog(Printer.getDefaultPrinter(), Printer.getAllPrinters());
        duplexModeCheckBox = new CheckBox("Двухсторонняя печать");
        monochromeCheckBox = new CheckBox("Оттенки серого");

        ObservableList<String> strings = FXCollections.observableArrayList();
        shortSide = "По короткой стороне";
        longSide = "По длинной стороне";
        strings.addAll(shortSide, longSide);
        doubleSideType = new ComboBox<>(strings);
        doubleSideType.setValue(longSide);


        checkThatFileExists();

        String contextText = "Выберите принтер из списка доступных.";
        dialog.setContentText(contextText);
        dialog.setTitle("Выбор принтера");
        dialog.setHeaderText("");
        // A JavaFX node has a single parent, so when the grid lookup below succeeds, the check box
        // moves into the grid; otherwise it stays here in the pane.
        dialog.getDialogPane().getChildren().add(duplexModeCheckBox);


        // ChoiceDialog has no public access to its layout grid, so it is taken via reflection
        try{
            // Looks up a field named grid on the dialog's runtime class; if none exists, gridField
            // is null and the resulting NullPointerException is caught below, leaving the dialog
            // without the extra controls.
            Field gridField = Arrays.stream(dialog.getClass().getDeclaredFields()).filter    (f -> f.getName().equals("grid")).findFirst().orElse(null);
            gridField.setAccessible(true);
            GridPane grid = (GridPane) gridField.get(dialog);
            grid.setAlignment(Pos.TOP_CENTER);
            // Places the warning label, duplex, grayscale and binding-side controls in column 1,
            // rows 1 to 4.
            grid.add(label, 1, 1);
            grid.add(duplexModeCheckBox, 1, 2);
            grid.add(monochromeCheckBox, 1, 3);
            grid.add(doubleSideType, 1, 4);
        }catch (Exception e){
            showErrorMessage(e);
            System.out.println(e);
        }
        // Reset on every call so that an exit confirmed earlier does not skip the loop.
        justForWhile = true;

        while (justForWhile) {
            Optional<Printer> opt = dialog.showAndWait();
            if (opt.isPresent()) {
                Printer printer = opt.get();
                String nameOfPrinter = printer.getName();
                String lowerCaseName = nameOfPrinter.toLowerCase();
                // Names are matched by substring without regard to case, so a printer called "My
                // PDF Writer" is rejected and the dialog is shown again.
                if (lowerCaseName.contains("pdf") ||
                        lowerCaseName.contains("onenote") ||
                        lowerCaseName.contains("fax") ||
                        lowerCaseName.contains("xps")
                ) {
                    Dialog errorDialog = new Dialog();
                    errorDialog.setHeaderText("Этот принтер не доступен! Принтер не должен быть факсом или PDF-принтером");
                    errorDialog.setTitle("Ошибка выбора принтера");
                    errorDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                    errorDialog.showAndWait()
                            .filter(answer -> answer == ButtonType.CLOSE)
                            .ifPresent(clossingAnswer -> {
                                log.info("Был выбран некорректный принтер");
                            });
                    continue;

                } else {
                    // The server is checked only after a printer passes the name filter, and a
                    // refusal reopens the dialog instead of ending the flow.
                    String serverResponse = CheckServerResponse(parameterGetter);
                    if (serverResponse.equals("false")) {
                        Dialog errorDialog = new Dialog();
                        errorDialog.setHeaderText("Несанкционированная печать");
                        errorDialog.setTitle("Печать невозможна!");
                        errorDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                        errorDialog.showAndWait()
                                .filter(answer -> answer == ButtonType.CLOSE)
                                .ifPresent(clossingAnswer -> {
                                    log.info("Попытка несанкционированной печати");
                                });
                        continue;
                    }
                    dialog.setOnCloseRequest(request);
                    return nameOfPrinter;
                }
            } else {
                // Cancelling the choice asks for confirmation; the loop reopens the dialog unless
                // acceptExit cleared justForWhile.
                acceptExit();
            }
        }
        return null;
    }

    private void checkThatFileExists() {
    }

    /**
     * Writes the connection state into the printer dialog's header, so dialog must already exist.
     */
    private void checkFileCondition(Boolean connected){
            String fileInfoString = "Есть подключение к серверу";
            if (!connected) {
                fileInfoString = "Нет подключения к серверу";
                dialog.setHeaderText(fileInfoString);
            } else {
                dialog.setHeaderText("Выберите принтер! \n" + fileInfoString);
            }
    }

    @Override
    public final void init() {
        // Defers to the Swing thread, where the JFXPanel is created; creating it starts the JavaFX
        // runtime that Platform.runLater below needs.
        SwingUtilities.invokeLater(this::initSwing);
    }

    private void initSwing() {
        final JFXPanel fxPanel = new JFXPanel();
        add(fxPanel);
        // createWindow shows dialogs with showAndWait, so it must run on the JavaFX thread; any
        // exception that reaches here is shown and then the process exits.
        Platform.runLater(() -> {
            try {
                initFX(fxPanel);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorMessage(e);
                System.exit(0);
            }
        });
    }

    /**
     * Shows a blocking dialog with the exception message and its full stack trace so the user can
     * copy them; the second header text replaces the first. Calls must come from the JavaFX
     * thread.
     */
    public static void showErrorMessage(Exception e) {
        Dialog errorDialog = new Dialog();
        errorDialog.setHeaderText("Во время запуска произошла ошибка. Скопируйте ее и передайте в поддержку");

        StringWriter errorMsg = new StringWriter();
        PrintWriter s = new PrintWriter(errorMsg);
        e.printStackTrace(s);
        s.close();
        errorDialog.setHeaderText("Произошла ошибка");
        errorDialog.setContentText(e.getMessage() + " " + errorMsg.toString());
        errorDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        errorDialog.showAndWait();
    }

    private void initFX(JFXPanel fxPanel) throws Exception {
        createWindow(parameterGetter);
    }

    /**
     * Tries to open an SFTP session and change into pathToWorkingDirectory/PdfToPrint, returning
     * true only if every step succeeds and false on any exception.
     */
    private boolean checkThatWeCanAccessFileViaSFTP() {
        try {
            SftpReceiver receiver = new SftpReceiver();
            JSch jSch = new JSch();

            Session session = null;
            server = server.replace("https://", "").replace("http://", "").trim();
            session = jSch.getSession(sftpUser, server, port);

            session.setConfig("StrictHostKeyChecking", "no");

            // The password parameter arrives encoded; SftpReceiver decodes it and the result
            // overwrites the field.
            int[] arraypass = receiver.string2Arr(sftpUserPassword);
            sftpUserPassword = receiver.decrypt(arraypass, "aza");

            session.setPassword(sftpUserPassword);
            session.connect();

            Channel channel = session.openChannel("sftp");
            channel.connect();

            ChannelSftp sftpChannel = (ChannelSftp) channel;
            sftpChannel.cd("/");
            sftpChannel.cd(pathToWorkingDirectory + "/PdfToPrint");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public WebStartRunner getWebStartRunner() {
        return webStartRunner;
    }

    public void setWebStartRunner(WebStartRunner webStartRunner) {
        this.webStartRunner = webStartRunner;
    }

    /**
     * Applet launches carry no v2 parameters, so every lookup gives null.
     */
    @Override
    public String v2Parameters(String parameterName) {
        return null;
    }

    @Override
    public Mode getMode() {
        return Mode.OLD_MODE;
    }
}
