package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the print-control server, not the real one. It answers the client's three HTTP calls from
 * what it was given, and serves a folder over SFTP:
 * <pre>
 * PrintServer httpPort sftpPort folder sftpUser sftpPassword keys printInformationUUIDs
 * </pre>
 * keys and printInformationUUIDs are comma-separated; GET /rest/file_api/{uuid} sends the file folder/{uuid}.
 */
public class PrintServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[2]);
        http(Integer.parseInt(args[0]), folder, new HashSet<>(Arrays.asList(args[5].split(","))),
                new HashSet<>(Arrays.asList(args[6].split(","))));
        sftp(Integer.parseInt(args[1]), folder, args[3], args[4]);
    }

    public static HttpServer http(int port, Path folder, Set<String> keys, Set<String> printInformations) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/key/", exchange -> answer(exchange, keys));
        server.createContext("/rest/print_information_state/", exchange -> answer(exchange, printInformations));
        server.createContext("/rest/file_api/", exchange -> {
            Path file = folder.resolve(lastSegment(exchange));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static SshServer sftp(int port, Path folder, String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
        sshd.start();
        return sshd;
    }

    private static void answer(HttpExchange exchange, Set<String> issued) throws IOException {
        send(exchange, 200, String.valueOf(issued.contains(lastSegment(exchange))).getBytes());
    }

    private static String lastSegment(HttpExchange exchange) {
        return Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
