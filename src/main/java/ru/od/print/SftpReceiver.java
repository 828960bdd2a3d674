/*
 * Downloads a file over SFTP into a local temporary file, copies it to the caller's stream and
 * deletes the temporary copy. The password arrives as comma-separated numbers: string2Arr parses
 * them, and decrypt XORs each one with a repeating key before the session connects.
 * setTransferMode and setPathToWorkingDirectory must be called before getRemoteFile, because the
 * working directory starts every remote path. The channel and session are disconnected in finally
 * on every path, and any failure is logged and rethrown as TransferException.
 */
package ru.od.print;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Получение файла на печать с сервера по SFTP
 */
public class SftpReceiver {

    private static Logger log = LoggerFactory.getLogger( SftpReceiver.class );

    /**
     * Read only by the log line in getRemoteFile.
     */
    private TransferMode transferMode;
    private String pathToWorkingDirectory;

    public void getRemoteFile(String sftpUser, String sftpUserPassword, String tempFilePath, String filename, String pathToFile,
                              String server, int port, OutputStream outputStream) throws TransferException {
        Session session = null;
        ChannelSftp sftpChannel = null;
        try {
            session = new JSch().getSession(sftpUser, server.replace("https://", "").replace("http://", "").trim(), port);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword(decrypt(string2Arr(sftpUserPassword), "aza"));
            session.connect();

            sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();

            Path tempFile = Paths.get(tempFilePath, filename);
            log.info("Receiving {} file {} via SFTP", transferMode, pathToFile);
            // The remote path is always pathToWorkingDirectory + "/PdfToPrint/" + pathToFile, so
            // "/office" and "a.pdf" give "/office/PdfToPrint/a.pdf".
            sftpChannel.get(pathToWorkingDirectory + "/PdfToPrint/" + pathToFile, tempFile.toString());
            // The whole file is on disk before anything is written to outputStream, so a failed
            // download sends the caller nothing.
            Files.copy(tempFile, outputStream);
            Files.delete(tempFile);
        } catch (Exception e) {
            log.error("Error while receiving file via SFTP", e);
            throw new TransferException(e);
        } finally {
            // The channel is closed before the session it was opened on, and each is closed only
            // if it was created before the failure.
            if (sftpChannel != null) {
                sftpChannel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Пароль в ссылке: числа через запятую, каждое - символ пароля XOR символ ключа
     */
    public int[] string2Arr(String string) {
        // Each piece is trimmed before parsing, so "1, 2,3" gives {1, 2, 3}. A piece that is not a
        // number throws NumberFormatException, which getRemoteFile rethrows as TransferException.
        return Arrays.stream(string.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    public String decrypt(int[] encrypted, String key) {
        StringBuilder decrypted = new StringBuilder();
        for (int i = 0; i < encrypted.length; i++) {
            // i % key.length() makes the key repeat: with a three-character key, the fourth number
            // is XORed with the first key character again.
            decrypted.append((char) (encrypted[i] ^ key.charAt(i % key.length())));
        }
        return decrypted.toString();
    }

    public void setTransferMode(TransferMode transferMode) {
        this.transferMode = transferMode;
    }

    public void setPathToWorkingDirectory(String pathToWorkingDirectory) {
        this.pathToWorkingDirectory = pathToWorkingDirectory;
    }
}
