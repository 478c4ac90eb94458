/*
 * Stand-in for the app's server (Constant.BASE_URL), which can't be had here: a small HTTPS server on
 * loopback that the app reaches through the JVM's proxy setting, a loopback port that tunnels each
 * CONNECT to it. Its key (target/backend.p12, made with keytool on first start) is named for the
 * app's host, and the JVM's trust store is pointed at its certificate. It answers the calls the app
 * makes from its data file (stubs/backend/data.json) and the request; the face match itself is only
 * a check that the person has a photo on file and that the picture decodes as an image. Not part of the app.
 */
package com.solvodex.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.solvodex.security.common.Constant;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.conscrypt.Conscrypt;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 服务端替身：版本检查、人员查询、认证资格、人脸比对和静态文件
 */
public class BackendServer {

    private static final Path DIR = Paths.get("stubs", "backend");
    private static final Path KEYS = Paths.get("target", "backend.p12");
    private static final Path TRUST = Paths.get("target", "backend-trust.p12");
    private static final String PASSWORD = "backend";

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final JSONObject data;
    /* 已发放的认证批次：batchId -> 批次信息(idCard, sysNo, busiType) */
    private final Map<Long, JSONObject> batches = new HashMap<>();
    private long nextBatchId = 1;

    private BackendServer(int port) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "backend-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * 在空闲端口启动，并让 JVM 的 HTTPS 代理和信任库指向它
     */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.port()));
        System.setProperty("javax.net.ssl.trustStore", TRUST.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return backend;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public JSONObject data() {
        return data;
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * 服务端密钥：首次启动时用 keytool 为应用的主机名生成；每次启动把其证书存为信任库
     */
    private static SSLContext tls() throws IOException {
        try {
            String host = URI.create(Constant.BASE_URL).getHost();
            if (!Files.exists(KEYS)) {
                Files.createDirectories(KEYS.getParent());
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-storetype", "PKCS12",
                        "-keystore", KEYS.toString(), "-storepass", PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYS)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("backend", keys.getCertificate("backend"));
            try (OutputStream out = Files.newOutputStream(TRUST)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * 代理端口：对每个 CONNECT 回 200，再把连接原样接到 HTTPS 服务
     */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "backend-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> copy(in, target), "backend-tunnel-up");
            up.start();
            copy(target.getInputStream(), c);
            up.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /**
     * 按请求路径分派
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/api/check".equals(path)) {
                send(exchange, answer(100, "成功", data.getJSONObject("version")));
            } else if ("POST".equals(method) && path.startsWith("/api/")) {
                JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body == null) {
                    body = new JSONObject();
                }
                switch (path) {
                    case "/api/getBaseInfo":
                        send(exchange, getBaseInfo(body));
                        break;
                    case "/api/ifCanIdentify":
                        send(exchange, ifCanIdentify(body));
                        break;
                    case "/api/backendRecognize":
                        send(exchange, backendRecognize(body));
                        break;
                    default:
                        sendStatus(exchange, 404);
                }
            } else if ("GET".equals(method)) {
                sendFile(exchange, path);
            } else {
                sendStatus(exchange, 405);
            }
        } catch (RuntimeException e) {
            send(exchange, answer(500, "请求格式错误：" + e.getMessage(), null));
        } finally {
            exchange.close();
        }
    }

    /**
     * 人员信息查询：身份证号、姓名、参保地区 -> aac001, sysNo
     */
    private JSONObject getBaseInfo(JSONObject req) {
        JSONObject person = findPerson(req.getString("idCard"));
        if (person == null) {
            return answer(201, "未查询到该身份证号码的参保信息", null);
        }
        if (!person.getString("name").equals(req.getString("name"))) {
            return answer(202, "姓名与身份证号码不符", null);
        }
        if (person.getIntValue("aaa027") != req.getIntValue("aaa027")) {
            return answer(203, "该人员不在所选地区参保", null);
        }
        JSONObject info = new JSONObject();
        info.put("aac001", person.getString("aac001"));
        info.put("sysNo", person.getIntValue("sysNo"));
        return answer(100, "查询成功", info);
    }

    /**
     * 判断认证次数，可认证时发放一个认证批次
     */
    private JSONObject ifCanIdentify(JSONObject req) {
        JSONObject person = findPerson(req.getString("idCard"));
        if (person == null || !person.getString("name").equals(req.getString("name"))) {
            return answer(201, "未查询到该人员的参保信息", null);
        }
        if (person.getIntValue("sysNo") != req.getIntValue("sysNo")) {
            return answer(204, "系统编号不符", null);
        }
        String busiType = req.getString("busiType");
        if (!"0".equals(busiType) && !"1".equals(busiType)) {
            return answer(205, "业务类型错误：" + busiType, null);
        }
        int max = data.getIntValue("maxAuthTimes");
        if (person.getIntValue("authTimes") >= max) {
            return answer(206, "本期认证次数已达上限(" + max + "次)，请到经办机构办理", null);
        }
        long batchId = nextBatchId++;
        JSONObject batch = new JSONObject();
        batch.put("idCard", person.getString("idCard"));
        batch.put("sysNo", person.getIntValue("sysNo"));
        batch.put("busiType", busiType);
        batches.put(batchId, batch);
        JSONObject canAuth = new JSONObject();
        canAuth.put("batchId", batchId);
        return answer(100, "可以认证", canAuth);
    }

    /**
     * 人脸比对：核对人员和批次，人员须有留存照片，图片须能解码为图像；成功后给出下次认证日期
     */
    private JSONObject backendRecognize(JSONObject req) {
        JSONObject person = findPerson(req.getString("idCard"));
        if (person == null || !person.getString("name").equals(req.getString("name"))
                || !person.getString("aac001").equals(req.getString("aac001"))) {
            return answer(201, "人员信息不符", null);
        }
        JSONObject param = JSON.parseObject(req.getString("data"));
        if (param == null) {
            return answer(207, "缺少比对数据", null);
        }
        long batchId = param.getLongValue("batchId");
        JSONObject batch = batches.get(batchId);
        if (batch == null || !batch.getString("idCard").equals(person.getString("idCard"))
                || batch.getIntValue("sysNo") != param.getIntValue("sysNo")) {
            return answer(208, "认证批次无效，请重新提交认证信息", null);
        }
        JSONArray compareData = param.getJSONArray("compareData");
        if (compareData == null || compareData.isEmpty()) {
            return answer(207, "缺少比对数据", null);
        }
        if (!person.getBooleanValue("photo")) {
            return answer(210, "人脸比对失败：系统中没有该人员的照片，请到经办机构采集照片", null);
        }
        person.put("authTimes", person.getIntValue("authTimes") + 1);
        for (int i = 0; i < compareData.size(); i++) {
            if (!isImage(compareData.getJSONObject(i).getString("picImage"))) {
                return answer(209, "人脸比对失败：照片无法识别", null);
            }
        }
        batches.remove(batchId);
        LocalDate next = LocalDate.now().plusMonths(data.getIntValue("periodMonths"));
        return answer(100, "认证成功，下次认证日期：" + next, null);
    }

    private static boolean isImage(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return false;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    private JSONObject findPerson(String idCard) {
        JSONArray persons = data.getJSONArray("persons");
        for (int i = 0; i < persons.size(); i++) {
            JSONObject person = persons.getJSONObject(i);
            if (person.getString("idCard").equalsIgnoreCase(idCard)) {
                return person;
            }
        }
        return null;
    }

    private static JSONObject answer(int code, String message, JSONObject content) {
        JSONObject jo = new JSONObject();
        jo.put("code", code);
        jo.put("message", message);
        jo.put("data", content);
        return jo;
    }

    private static void send(HttpExchange exchange, JSONObject jo) throws IOException {
        byte[] bytes = jo.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        sendBytes(exchange, 200, bytes);
    }

    /**
     * 其他 GET 路径取 stubs/backend/static 下的文件
     */
    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        Path root = DIR.resolve("static").toAbsolutePath().normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            sendStatus(exchange, 404);
            return;
        }
        String type = file.toString().endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        sendBytes(exchange, 200, Files.readAllBytes(file));
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * 在给定端口运行(默认 8080)，供手动启动
     */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in on 127.0.0.1:" + backend.port());
    }
}
