/*
 * Stand-in download mirror (not part of the app): the hosts that GoogleInstallerMgr and
 * GoogleInstaller name can't be reached here. Serves the files of a folder at their paths, for any
 * host, with Content-Length, and 404 for a missing file. Point the JVM's proxy setting at it.
 *
 * Run: java stubs/Mirror.java <folder> <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Mirror {

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        System.out.println("Mirror serving " + folder + " on 127.0.0.1:" + args[1]);
    }
}
