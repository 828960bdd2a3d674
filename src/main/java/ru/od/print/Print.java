/*
 * Downloads a PDF and sends it to a local printer in jobs of up to ten pages. Two entry paths feed
 * the same printingBytes routine. printFileReceivedViaApi fetches the bytes over HTTP and then
 * queries a print state endpoint. proceed pulls the file over SFTP through SftpReceiver and falls
 * back to a local copy if that fails. The setters must run before proceed, because it reads the
 * connection, path and printer fields they fill. duplexMode, monochromeMode and shortsidePrinting
 * shape the print attributes on both paths.
 */
package ru.od.print;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Print {

    private static Logger log = LoggerFactory.getLogger( Print.class );

    /**
     * Параметры печати.
     */
    private boolean duplexMode;
    /**
     * Read together with duplexMode on every printingBytes call; each flag takes effect only if
     * the chosen print service reports support for the matching attribute.
     */
    private boolean monochromeMode;


    /**
     * Параметры для закачки файла из системы
     */
    private String server;
    /**
     * SFTP port, passed with server to SftpReceiver.getRemoteFile in proceed.
     */
    private int port;

    /**
     * Remote path of the PDF for the SFTP transfer; after a transfer failure, the same relative
     * path is looked up under pathToWorkingDirectory/PdfToPrint.
     */
    private String pathToFile;

    private boolean ifPages;
    private int[] pages;
    private String pathToWorkingDirectory;
    private String sftpUser;
    private String sftpUserPassword;
    private String printerName;
    /**
     * Compared with the exact, case-sensitive string "true" in proceed; it must be set before
     * proceed runs, and any other value makes proceed skip the transfer and printing.
     */
    private String isFileWithQrAndHeaderGeneratedOnServer;
    /**
     * Chooses short-edge over long-edge binding; it only matters when duplexMode is also true.
     */
    private boolean shortsidePrinting;
    private ChoiceDialog dialog;

    /**
     * Only the dialog is set here; every other field keeps its default until its setter runs.
     */
    public Print(ChoiceDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Expects link to end with a separator, since "rest/" is appended directly. The file is
     * printed on the printerName passed here, not the field, and only then is the print state
     * endpoint requested for printInformationUUID.
     */
    public void printFileReceivedViaApi(String link, String fileDescriptorUUID, String printInformationUUID, String printerName) throws IOException, PrintingException {

        String restLink = link + "rest/";

        // Built outside the try, so a malformed link or a failure to open the connection surfaces
        // as the declared IOException rather than a PrintingException.
        URL url = new URL(restLink + "file_api/" + fileDescriptorUUID);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        try {

            // For error status codes HttpURLConnection throws an IOException here, which the catch
            // below turns into a PrintingException.
            InputStream inputStream = connection.getInputStream();

            // The whole body is buffered in memory in 8 KB reads because printingBytes loads the
            // PDF from a byte array.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];

            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            // Printing happens before the state request, so a printing failure means the state
            // endpoint is never called.
            printingBytes(buffer.toByteArray(), printerName);

            // The state response is not parsed; each line is only echoed to standard output.
            String spec = restLink + "print_information_state/" + printInformationUUID;
            url = new URL(spec);
            URLConnection conn = url.openConnection();

            // открываем поток для чтения
            BufferedReader br = new BufferedReader( new InputStreamReader(conn.getInputStream()));
            String inputLine;
            // читаем ответ построчно

            while ((inputLine = br.readLine()) != null) {

                System.out.println(inputLine);

            }
            // закрываем поток
            br.close();

        } catch (Exception ex) {
            // Every failure inside the try is logged and wrapped in a new PrintingException,
            // including a PrintingException from printingBytes and the RuntimeException from a
            // failed printer lookup.
            log.error( "", ex );
            throw new PrintingException(ex);

        } finally {
            // Runs on success and failure alike, and releases only the download connection.
            connection.disconnect();
        }
    }

    /**
     * Needs the flag, SFTP credentials, server, port, pathToFile, pathToWorkingDirectory and
     * printerName set first. The completion line is logged even when the flag disabled printing.
     */
    public void proceed() throws PrintingException, TransferException
    {
        log.info( "poceed method started" );

             if (isFileWithQrAndHeaderGeneratedOnServer.equals("true")) {

                    File pdfFileForPrint = null;

                    // The stream receives the downloaded file. IOExceptions from temp file
                    // handling, local reading or closing become a TransferException, while a
                    // PrintingException passes through unchanged.
                    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

                        log.info( "Водный знак и QR были неаложены на сервере" );
                        log.info( "Путь к файлу" + pathToWorkingDirectory + "/" + pathToFile );

                        // The temp file is created only to find the system temp directory and is
                        // then deleted; that directory and a fresh random name are handed to the
                        // receiver.
                        File temp = File.createTempFile("temp-file-name", ".tmp");
                        log.info( "создал файл" );
                        log.info("Temp file : " + temp.getAbsolutePath());
                        String absolutePath = temp.getAbsolutePath();
                        // Keeps the parent directory, for example /tmp/temp-file-name123.tmp
                        // yields /tmp.
                        String tempFilePath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
                        temp.delete();
                        UUID id = UUID.randomUUID();
                        // Removing the dashes from a random UUID leaves a 32-character hex name.
                        String filename = id.toString().replaceAll("-","");
                        filename = filename.replaceAll(".pdf",".tmp");

                        SftpReceiver receiver = new SftpReceiver();
                        receiver.setTransferMode(TransferMode.PDF_MODE);
                        receiver.setPathToWorkingDirectory(pathToWorkingDirectory);
                        try {

                            // If the transfer succeeds, the filled stream is printed directly. On
                            // TransferException nothing is printed from the stream, and control
                            // moves to the local copy below.
                            receiver.getRemoteFile(sftpUser, sftpUserPassword, tempFilePath, filename, pathToFile, server, port, byteArrayOutputStream);
                            //byteArray будет заполнен получаемым файлом

                            printingBytes(byteArrayOutputStream.toByteArray(),printerName);
                        } catch (TransferException e ) {

                            // The same relative pathToFile is resolved under the PdfToPrint
                            // subfolder of the working directory.
                            String path = pathToWorkingDirectory + "/PdfToPrint/" + pathToFile;
                            log.debug("Pdf file is");

                            Path baseDirectory = Paths.get(pathToWorkingDirectory + "/PdfToPrint").toAbsolutePath().normalize();
                            Path localPdfPath = Paths.get(path).toAbsolutePath().normalize();
                            // A path that normalizes outside PdfToPrint, for example ../x.pdf
                            // resolving to the working directory itself, or one equal to the
                            // folder, rethrows the original transfer error.
                            if (!localPdfPath.startsWith(baseDirectory) || localPdfPath.equals(baseDirectory)) {
                                log.debug("no local file with path {} ",path );
                                throw e;
                            }

                            pdfFileForPrint = localPdfPath.toFile();

                            // A missing local copy also rethrows the original TransferException,
                            // so the caller sees the SFTP failure rather than a file-not-found
                            // error.
                            if (!pdfFileForPrint.exists()) {
                                log.debug("no local file with path {} ",path );
                                throw e;
                            }

                            byte[] bytes = Files.readAllBytes(Paths.get(pdfFileForPrint.getAbsolutePath()));
                            printingBytes(bytes,printerName);
                        }
                        log.debug("Pdf file for print ready");
                    } catch (IOException e) {
                        throw new TransferException(e);
                    }

                }



        log.info("---***Printing complete***---");
    }

    /**
     * Matches case-insensitively on a trimmed substring, so "hp" selects the first service whose
     * name contains "HP", in the order PrintServiceLookup returns them.
     */
    private PrintService findPrintService (String printerName) {

        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        PrintService printService = Arrays.stream(printServices).filter(service -> service != null)
                .filter(service -> service.getName() != null)
                .filter(service -> service.getName().toLowerCase().trim().contains(printerName.toLowerCase().trim())).findFirst().orElse(null);

        if (printService != null) {
            return printService;
        }

        // When nothing matches, the user sees every service name in a dialog and then an unchecked
        // exception is thrown. printingBytes does not catch it because the lookup runs before its
        // try block.
        String possibleNames = Arrays.stream(printServices).map( service -> service.getName() ).collect(Collectors.joining( ", "));

        Dialog errorDialog = new Dialog();
        errorDialog.setHeaderText("Не удалось найти сервис принтера выбранного ранее");
        errorDialog.setContentText("Доступные сервисы: " + possibleNames);

        // Blocks until the user closes the dialog, so the exception is thrown only afterwards.
        errorDialog.showAndWait();

        throw new RuntimeException("Unable to find printer service for printer with name " + printerName + " possible services are: " + possibleNames );

    }

    /**
     * Builds one attribute set from the mode flags and the service's reported support, then prints
     * the PDF as a series of jobs of at most ten pages. Each chunk is closed after its job, and
     * the source document is closed in the finally block.
     */
    private void printingBytes(byte[] pdfFileWithWatermarkAndQrCode, String name) throws PrintingException {

        HashPrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();

        // With a null name the method shows a dialog and returns without printing or throwing.
        if ( name == null ) {
            Dialog errorDialog = new Dialog();
            errorDialog.setHeaderText("Ошибка печати");
            errorDialog.setContentText("Выберите принтер");
            errorDialog.showAndWait();

        } else {

            PrintService myPrintService = findPrintService( name );

            // restStateLogger stays null when WebStartRunner could not build it from the
            // arguments; the empty catch lets printing go on in that case.
            try {

                WebStartRunner.restStateLogger.action("Start printing using printer " + name);

            } catch (Exception e) {
                //nothing to do
            }


            PDDocument document = null;
            try {

                // Bytes that are not a readable PDF make load throw an IOException, which becomes
                // a PrintingException.
                document = PDDocument.load(pdfFileWithWatermarkAndQrCode);

                // Support is checked against the attributes gathered so far, so an answer can
                // depend on earlier choices.
                if (myPrintService.isAttributeValueSupported(Sides.DUPLEX,null,attrSet) && duplexMode) {
                    log.info( "duplex mode allowed" );
                    attrSet.add(Sides.DUPLEX);
                }

                else {
                    if (myPrintService.isAttributeValueSupported(Sides.ONE_SIDED,null,attrSet)) {
                        attrSet.add(Sides.ONE_SIDED);
                        log.info( "set to one side" );
                    }
                    log.info( "duplex mode not allowed or set to one side " );
                }

                // Color is requested only when monochrome was not chosen and the service supports
                // it; if neither applies, no chromaticity is set.
                if (myPrintService.isAttributeValueSupported(Chromaticity.MONOCHROME,null,attrSet) && monochromeMode) {
                    log.info( "MONOCHROME mode allowed" );
                    attrSet.add(Chromaticity.MONOCHROME);

                } else {
                    log.info( "MONOCHROME mode not allowed" );
                    if (myPrintService.isAttributeValueSupported(Chromaticity.COLOR,null,attrSet)) attrSet.add(Chromaticity.COLOR);
                }

                // Sides is a single attribute category, so each add replaces the previous value.
                // With both flags true and support reported, the final value is
                // TWO_SIDED_SHORT_EDGE, overriding the DUPLEX chosen above.
                if (shortsidePrinting && duplexMode) {
                        if (myPrintService.isAttributeValueSupported(Sides.TWO_SIDED_SHORT_EDGE,null,attrSet) && myPrintService.isAttributeValueSupported(Sides.DUPLEX,null,attrSet)) {
                            attrSet.add(Sides.DUPLEX);
                            attrSet.add(Sides.TWO_SIDED_SHORT_EDGE);
                        }
                }
                else if (!shortsidePrinting && duplexMode) {
                    if (myPrintService.isAttributeValueSupported(Sides.TWO_SIDED_LONG_EDGE,null,attrSet) && myPrintService.isAttributeValueSupported(Sides.DUPLEX,null,attrSet)) {
                        attrSet.add(Sides.DUPLEX);
                        attrSet.add(Sides.TWO_SIDED_LONG_EDGE);
                    }
                }

                attrSet.add(PrintQuality.NORMAL);

                log.debug("Print full document");

                log.debug("Split by ten pages");
                Splitter splitter = new Splitter();
                // Chunk size is ten pages, or the whole page count when it is under ten. For 25
                // pages this gives jobs of 10, 10 and 5; for 7 pages it gives a single job.
                int split = 10;
                if (document.getNumberOfPages() == 1) {
                    log.debug("Splitter is not needed");
                    split = 1;
                }

                if (document.getNumberOfPages() < 10) {
                    log.debug("Splitted by max pages value in document");
                    split = document.getNumberOfPages();
                }

                splitter.setSplitAtPage(split);
                // Splitter returns new documents, one per chunk; each is closed after its own job,
                // independently of the source document.
                List<PDDocument> splittedDocuments =  splitter.split( document );

                log.debug("Print splitted document. Number of splitted documents is {} " , splittedDocuments.size());
                for (int i = 0; i < splittedDocuments.size(); i++) {

                    log.debug("Split number {} " , i);

                    // Each chunk gets a fresh PrinterJob and its own copy of the attribute set, so
                    // every job starts from the same attributes.
                    PrinterJob job = PrinterJob.getPrinterJob();
                    // The name carries the page count of the whole document, not of the chunk.
                    job.setJobName("Print control print " + new Date().getTime() + " pages " + document.getNumberOfPages());
                    PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet(attrSet);

                    PDDocument splittedDocument = splittedDocuments.get(i);
                    // PDFPageable is used only to read each page's format; the Book built below
                    // replaces it as the job's pageable.
                    PDFPageable pdfPageable = new PDFPageable(splittedDocument);
                    job.setPageable(pdfPageable);

                    Book book = new Book();
                    int numberOfPagesInSplittedDocument = splittedDocument.getNumberOfPages();
                    for (int page = 0; page < numberOfPagesInSplittedDocument; page++) {
                        Paper paper = new Paper();
                        PageFormat pageFormat = new PageFormat();
                        double width = 0;
                        double height = 0;

                        // PageFormat width and height already account for orientation, so
                        // landscape values are swapped back to paper dimensions. An A4 landscape
                        // page reporting 842 by 595 points gets paper 595 by 842, rounded to whole
                        // points, with landscape orientation.
                        if (pdfPageable.getPageFormat(page).getOrientation() == PageFormat.PORTRAIT) {
                                pageFormat.setOrientation( PageFormat.PORTRAIT );
                                width = Math.round( pdfPageable.getPageFormat(page).getWidth() );
                                height = Math.round( pdfPageable.getPageFormat(page).getHeight() );

                       } else if (pdfPageable.getPageFormat(page).getOrientation() == PageFormat.LANDSCAPE) {
                                pageFormat.setOrientation( PageFormat.LANDSCAPE );
                                width = Math.round( pdfPageable.getPageFormat(page).getHeight() );
                                height = Math.round( pdfPageable.getPageFormat(page).getWidth() );
                       }

                        paper.setSize( width, height );
                        // The imageable area covers the whole sheet, leaving no margins around the
                        // rendered page.
                        paper.setImageableArea( 0, 0, paper.getWidth(), paper.getHeight() );

                        pageFormat.setPaper( paper );

                        // Each Book entry gets its own PDFPrintable over the same chunk; Book
                        // passes the entry's index, so entry n renders page n of the chunk.
                        PDFPrintable painter = new PDFPrintable(splittedDocument);
                        book.append( painter, pageFormat );
                    }
                    job.setPageable( book );
                    log.debug("Set print service");
                    job.setPrintService(myPrintService);
                    log.debug("Set printing attributes");
                    // A PrinterException from any chunk ends the loop, so later chunks are not
                    // sent.
                    job.print(attributeSet);
                    splittedDocument.close();
                    log.debug("Printing of crunch {} is finished", i);
                }
                log.debug("Printing is finished");

                // Waits six seconds after the last job before the source document is closed; an
                // interruption is reported as a PrintingException.
                Thread.sleep(6000);

            } catch (IOException e) {
                log.error( "IO Exception", e );
                throw new PrintingException(e);

            } catch (PrinterException  e) {
                log.error( "Printer exception", e );
                throw new PrintingException(e);

            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new PrintingException(e);

            } finally {
                // Closing runs on every path. A close failure throws a new PrintingException that
                // replaces any exception already propagating.
                if (document != null) {

                    try {
                        document.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new PrintingException(e);
                    }
                    log.debug("Document successfully closed");
                }

            }

        }
    }

    public void setDuplexMode(boolean duplexMode) {
        this.duplexMode = duplexMode;
    }

    public void setMonochromeMode(boolean monochromeMode) {
        this.monochromeMode = monochromeMode;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public void setIfPages(boolean ifPages) {
        this.ifPages = ifPages;
    }

    public void setPages(int[] pages) {
        this.pages = pages;
    }

    public void setPathToWorkingDirectory(String pathToWorkingDirectory) {
        this.pathToWorkingDirectory = pathToWorkingDirectory;
    }

    public void setSftpUser(String sftpUser) {
        this.sftpUser = sftpUser;
    }

    public void setSftpUserPassword(String sftpUserPassword) {
        this.sftpUserPassword = sftpUserPassword;
    }

    public void setPrinterName( String printerName) {
        this.printerName = printerName;
    }

    public void setIsFileWithQrAndHeaderGeneratedOnServer(String isFileWithQrAndHeaderGeneratedOnServer) {
        this.isFileWithQrAndHeaderGeneratedOnServer = isFileWithQrAndHeaderGeneratedOnServer;
    }

    public void setShortsidePrinting(boolean shortsidePrinting) {
        this.shortsidePrinting = shortsidePrinting;
    }
}
