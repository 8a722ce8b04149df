package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the WeChat servers, not the real service: the WeChat Pay API v3 server
 * (api.mch.weixin.qq.com) and the official-account API (api.weixin.qq.com), over HTTPS on 127.0.0.1:443.
 * It makes its own platform certificate (also its TLS certificate) and the merchant's private key in
 * target/stub, signs its answers with the platform key and encrypts with the APIv3 key. Orders stay
 * NOTPAY until POST /stub/pay/{out_trade_no}, which plays the payer and answers the notification.
 * Start: java stubs/WechatApiStub.java (settings: -Dwechat.pay.v3.api-v3-key, -Dwechat.mp.app-secret).
 */
public class WechatApiStub {

    public static final String DIR = "target/stub";
    public static final String STORE_PASSWORD = "changeit";
    public static final String API_V3_KEY = System.getProperty("wechat.pay.v3.api-v3-key", "0123456789abcdefABCDEF0123456789");
    public static final String APP_SECRET = System.getProperty("wechat.mp.app-secret", "stub-app-secret");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> orders = new ConcurrentHashMap<>();
    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;
    private static PrivateKey platformKey;
    private static X509Certificate platformCertificate;
    private static PublicKey merchantPublicKey;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("WeChat API stand-in listening on https://127.0.0.1:443, keys in " + Paths.get(DIR).toAbsolutePath());
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Path dir = Files.createDirectories(Paths.get(DIR));
        Path store = dir.resolve("stub.p12");
        Files.deleteIfExists(store);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "platform", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=WeChat API stand-in", "-ext", "SAN=dns:api.mch.weixin.qq.com,dns:api.weixin.qq.com,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        platformKey = (PrivateKey) keyStore.getKey("platform", STORE_PASSWORD.toCharArray());
        platformCertificate = (X509Certificate) keyStore.getCertificate("platform");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        merchantPublicKey = merchant.getPublic();
        Files.writeString(dir.resolve("apiclient_key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(merchant.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WechatApiStub::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = query(uri.getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/cgi-bin/token")) {
                officialAccountToken(exchange, query);
            } else if (path.equals("/cgi-bin/ticket/getticket")) {
                officialAccountTicket(exchange, query);
            } else if (path.startsWith("/stub/pay/")) {
                pay(exchange, path.substring("/stub/pay/".length()));
            } else if (!authorized(exchange, body)) {
                send(exchange, 401, error("SIGN_ERROR", "签名错误"));
            } else if (path.equals("/v3/certificates")) {
                certificates(exchange);
            } else if (path.equals("/v3/pay/transactions/jsapi") || path.equals("/v3/pay/transactions/h5")) {
                createOrder(exchange, body, path.endsWith("jsapi") ? "openid" : "payer_client_ip");
            } else if (path.startsWith("/v3/pay/transactions/out-trade-no/")) {
                String state = orders.get(path.substring("/v3/pay/transactions/out-trade-no/".length()));
                if (state == null) {
                    send(exchange, 404, error("ORDER_NOT_EXIST", "订单不存在"));
                } else {
                    send(exchange, 200, "{\"mchid\":\"" + query.get("mchid") + "\",\"trade_state\":\"" + state + "\"}");
                }
            } else {
                send(exchange, 404, error("NOT_FOUND", "no such path"));
            }
        } catch (Exception e) {
            send(exchange, 500, error("SYSTEM_ERROR", String.valueOf(e)));
        }
    }

    /**
     * Checks the merchant's WECHATPAY2-SHA256-RSA2048 Authorization against the key it was given.
     */
    private static boolean authorized(HttpExchange exchange, String body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("WECHATPAY2-SHA256-RSA2048 ")) {
            return false;
        }
        Map<String, String> token = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (matcher.find()) {
            token.put(matcher.group(1), matcher.group(2));
        }
        URI uri = exchange.getRequestURI();
        String message = exchange.getRequestMethod() + "\n" + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + "\n" + token.get("timestamp") + "\n" + token.get("nonce_str") + "\n" + body + "\n";
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(merchantPublicKey);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return token.containsKey("signature") && verifier.verify(Base64.getDecoder().decode(token.get("signature")));
    }

    private static void certificates(HttpExchange exchange) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(platformCertificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        String nonce = nonce(12);
        send(exchange, 200, "{\"data\":[{\"serial_no\":\"" + serialNo() + "\",\"encrypt_certificate\":{"
                + "\"algorithm\":\"AEAD_AES_256_GCM\",\"associated_data\":\"certificate\",\"nonce\":\"" + nonce
                + "\",\"ciphertext\":\"" + encrypt("certificate", nonce, pem) + "\"}}]}");
    }

    private static void createOrder(HttpExchange exchange, String body, String payerField) throws IOException {
        String outTradeNo = field(body, "out_trade_no");
        for (String name : new String[] {"out_trade_no", "description", "total", payerField}) {
            if (field(body, name) == null) {
                send(exchange, 400, error("PARAM_ERROR", "缺少参数" + name));
                return;
            }
        }
        orders.putIfAbsent(outTradeNo, "NOTPAY");
        String prepayId = "wx" + nonce(30);
        if (payerField.equals("openid")) {
            send(exchange, 200, "{\"prepay_id\":\"" + prepayId + "\"}");
        } else {
            send(exchange, 200, "{\"h5_url\":\"https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepayId + "\"}");
        }
    }

    /**
     * The payer pays: the order becomes SUCCESS and the answer is the notification, signed in the headers.
     */
    private static void pay(HttpExchange exchange, String outTradeNo) throws Exception {
        if (orders.replace(outTradeNo, "SUCCESS") == null) {
            send(exchange, 404, error("ORDER_NOT_EXIST", "订单不存在"));
            return;
        }
        String transaction = "{\"out_trade_no\":\"" + outTradeNo + "\",\"transaction_id\":\"42" + System.currentTimeMillis()
                + "\",\"trade_state\":\"SUCCESS\"}";
        String nonce = nonce(12);
        send(exchange, 200, "{\"id\":\"" + UUID.randomUUID() + "\",\"event_type\":\"TRANSACTION.SUCCESS\","
                + "\"resource_type\":\"encrypt-resource\",\"resource\":{\"algorithm\":\"AEAD_AES_256_GCM\","
                + "\"original_type\":\"transaction\",\"associated_data\":\"transaction\",\"nonce\":\"" + nonce
                + "\",\"ciphertext\":\"" + encrypt("transaction", nonce, transaction) + "\"}}");
    }

    private static void officialAccountToken(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!APP_SECRET.equals(query.get("secret"))) {
            send(exchange, 200, "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}");
            return;
        }
        String accessToken = nonce(64);
        accessTokens.add(accessToken);
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":7200}");
    }

    private static void officialAccountTicket(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!accessTokens.contains(query.get("access_token")) || !"jsapi".equals(query.get("type"))) {
            send(exchange, 200, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            return;
        }
        send(exchange, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + nonce(64) + "\",\"expires_in\":7200}");
    }

    /**
     * Answers JSON; answers of the pay host carry the platform signature headers.
     */
    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        if (!exchange.getRequestURI().getPath().startsWith("/cgi-bin/")) {
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String nonce = nonce(32);
            headers.set("Request-ID", UUID.randomUUID().toString());
            headers.set("Wechatpay-Serial", serialNo());
            headers.set("Wechatpay-Timestamp", timestamp);
            headers.set("Wechatpay-Nonce", nonce);
            headers.set("Wechatpay-Signature", sign(timestamp + "\n" + nonce + "\n" + body + "\n"));
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sign(String message) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(platformKey);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String associatedData, String nonce, String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(API_V3_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialNo() {
        return platformCertificate.getSerialNumber().toString(16).toUpperCase();
    }

    private static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    /**
     * The value of a named field anywhere in a JSON request body (string or number), or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        return matcher.find() ? (matcher.group(2) != null ? matcher.group(2) : matcher.group(3)) : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String nonce(int length) {
        StringBuilder nonce = new StringBuilder();
        for (int i = 0; i < length; i++) {
            nonce.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(RANDOM.nextInt(62)));
        }
        return nonce.toString();
    }
}
