package com.calravia.stubs;

// Replaces the print service's upload server, which cannot be had.
// A small stand-in written for this project.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Takes the jobs POSTed to it and stores each one in a new file in a folder.
 * Usage: {@code UploadServer <port> <folder>} (port 0 picks a free one).
 */

public class UploadServer {

    private UploadServer () {
    }

    public static HttpServer start (int port, File folder) throws IOException {
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        final HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> store(exchange, folder));
        server.start();
        return server;
    }

    private static void store (HttpExchange exchange, File folder) throws IOException {
        final byte[] job = exchange.getRequestBody().readAllBytes();
        int status = HttpURLConnection.HTTP_OK;
        try {
            final File file = File.createTempFile("job-", ".photobook", folder);
            Files.write(file.toPath(), job);
            System.out.println("stored " + job.length + " bytes in " + file);
        } catch (IOException exc) {
            System.err.println("could not store job: " + exc);
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main (String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("-Dphotobook.publishing.url=http://127.0.0.1:"
                + server.getAddress().getPort() + "/upload");
    }
}
