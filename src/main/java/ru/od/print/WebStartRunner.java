/*
 * Starts the JavaFX print client from a custom-scheme link passed as the first argument and
 * answers parameter queries from that link. main normalizes the argument into a static array,
 * builds the shared action logger when enough elements exist, and launches JavaFX. start then
 * hands a new instance to FXApplet through setWebStartRunner and createWindow. All instances read
 * the same static args, so they see the values set in main.
 */
package ru.od.print;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class WebStartRunner extends Application implements ParameterGetter {

    static Marker SMTP_TRIGGER = MarkerFactory.getMarker("SMTP_TRIGGER");


    private static String[] args;
    private static Logger log = LoggerFactory.getLogger( WebStartRunner.class );

    public static RestStateLogger restStateLogger;


    public static void main(String[] args) throws UnsupportedEncodingException {

        // Everything before the first "odgprint" is dropped; the scheme text must be present, or
        // substring receives -1 and throws.
        args[0] = args[0].substring(args[0].indexOf( "odgprint" ));
        // "odgprintprintrest:" never starts with "odgprint:", because a letter follows the shared
        // prefix, so the two branches cannot overlap.
        if(args[0].startsWith("odgprint:")) {

            // тестовый запуск для проверки установки
            if (args[0].contains("test_run_odg_78965")) {
                JOptionPane.showMessageDialog( null, "Проверка установки прошла успешна. Нажмите \"ОК\" для завершения.",
                        "Проверка установки", JOptionPane.PLAIN_MESSAGE);

                System.exit(0);
                return;
            }

            // The decoded link is split on "&&" and rotated so the leading element, which holds
            // the scheme, moves to the end. For odgprint:a&&b&&c the result is b, c, odgprint:a,
            // and getMode reads the last slot.
            String[] elements = URLDecoder.decode( args[0], "UTF-8" ).split( "&&" );
            args = new String[elements.length];
            System.arraycopy(elements, 1, args, 0, elements.length - 1);
            args[args.length - 1] = elements[0];
        } else if (args[0].startsWith("odgprintprintrest:")) {
            String[] elements = URLDecoder.decode( args[0], "UTF-8" ).split( "&&" );
            args = new String[elements.length];
            System.arraycopy(elements, 1, args, 0, elements.length - 1);
            args[args.length - 1] = elements[0];
        }

        //запуск логирования действий
        String computerName = "";
        String ipAddress = "";
        // Old-mode links carry the user at index 2 and the server and port at 7 and 8. A shorter
        // link throws here and leaves restStateLogger null.
        try {
            String userName = args[2];

            restStateLogger = new RestStateLogger(computerName, ipAddress, userName, args[7], args[8]);

        } catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println("Запуск по новой ссылке");
        }

        // Stored statically because JavaFX creates its own instance, and start creates yet
        // another.
        WebStartRunner.args = args;

        Application.launch( args );
    }

    @Override
    public Mode getMode() {
        String mode = args[args.length - 1];
        if (mode.startsWith( "odgprint:" )) {
            return Mode.OLD_MODE;
        } else if (mode.startsWith("odgprintprintrest:")) {
            return Mode.NEW_MODE;
        } else {
            return null;
        }
    }

    @Override
    public String v2Parameters(String parameterName) {

        // Indexes refer to the rotated array, so link is the first element after the scheme part.
        switch (parameterName) {

            case "link":
                return args[0];

            case "fileDescriptorUUID":
                return args[1];

            case "printInformationUUID":
                return args[2];

            default:
                return null;
        }
    }


    @Override
    public String getParameter(String parName) {

        try {

            // Each name maps to a fixed position in the rotated array; a link too short for the
            // requested position yields null instead of an exception.
            switch (parName) {

                case "pathToFile":
                    return args[0];

                case "serialNumber":
                    return args[1];

                case "userName":
                    return args[2];

                case "userSecondName":
                    return args[3];

                case "reprint":
                    return args[4];

                case "userToReprint":
                    return args[5];

                case "pagesToPrint":
                    return args[6];

                case "server":
                    return args[7];

                case "port":
                    return args[8];

                case "key":
                    return args[9];

                case "httpPort":
                    return args[10];

                case "isPdf":
                    return args[11];

                case "printOnEdge":
                    return args[12];

                case "pageNameOnHead":
                    return args[13];

                case "pathToWorkingDirectory":
                    return args[14];

                case "sftpUser":
                    return args[15];

                case "sftpUserPassword":
                    return args[16];
                case "isFileWithQrAndHeaderGeneratedOnServer":
                    return args[17];

                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public void start( Stage primaryStage ) throws Exception
    {

        // Failures while building the window are logged and not rethrown to the JavaFX launcher.
        try {
            log.info("---***START***---");
            WebStartRunner instance = new WebStartRunner();
            FXApplet fxApplet = new FXApplet();
            fxApplet.setWebStartRunner( instance );
            fxApplet.createWindow(instance);

        } catch (Throwable e) {
            log.error( "Error in web start runner", e );
        }

    }



}
