/*
 * Stand-in, not part of the library: the OTA server, on loopback. It answers
 * /api/v2/ota/<app ID> with the JSON that OTAUpdate reads, computed from the folder it is given:
 * <folder>/<app ID>/ota.bin and patch.bin, each version read from the image's header, and serves
 * those files under /download/<app ID>/. An app ID without a folder gets a non-zero code and a
 * description. cutDownloads makes the connection drop halfway through each download.
 */
package com.symezo.app.bluetoothlehelper.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OtaServerStandIn {
    public static final int CODE_UNKNOWN_APP = 404;

    private final File mFolder;
    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mCutDownloads;

    public OtaServerStandIn(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/v2/ota/", this::info);
        mServer.createContext("/download/", this::download);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /** The paths and queries asked for so far. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public void cutDownloads(boolean cut) {
        mCutDownloads = cut;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void info(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestURI().toString());
        String appId = exchange.getRequestURI().getPath().substring("/api/v2/ota/".length());
        File dir = new File(mFolder, appId);
        Map<String, Object> info = new LinkedHashMap<>();
        if (!dir.isDirectory()) {
            info.put("code", CODE_UNKNOWN_APP);
            info.put("description", "Unknown app ID: " + appId);
        } else {
            info.put("code", 0);
            info.put("description", "OK");
            addImage(info, dir, "ota.bin", "otaVersion", "otaDownloadLink");
            addImage(info, dir, "patch.bin", "otaPatchVersion", "otaPatchDownloadLink");
        }
        send(exchange, 200, new Gson().toJson(info).getBytes(StandardCharsets.UTF_8));
    }

    private void addImage(Map<String, Object> info, File dir, String name, String versionKey, String linkKey) throws IOException {
        File image = new File(dir, name);
        if (image.isFile()) {
            byte[] header = Files.readAllBytes(image.toPath());
            info.put(versionKey, String.valueOf(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getShort(4)));
            info.put(linkKey, getUrl() + "/download/" + dir.getName() + "/" + name);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestURI().toString());
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 ? new File(new File(mFolder, parts[2]), parts[3]) : null;
        if (file != null && (parts[3].equals("ota.bin") || parts[3].equals("patch.bin")) && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            if (mCutDownloads) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection cut");
            }
            send(exchange, 200, body);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
