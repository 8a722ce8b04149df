package com.example.wechatpay.util;

import com.example.wechatpay.config.WechatPayV3Config;
import com.wechat.pay.contrib.apache.httpclient.WechatPayHttpClientBuilder;
import com.wechat.pay.contrib.apache.httpclient.auth.PrivateKeySigner;
import com.wechat.pay.contrib.apache.httpclient.auth.Verifier;
import com.wechat.pay.contrib.apache.httpclient.auth.WechatPay2Credentials;
import com.wechat.pay.contrib.apache.httpclient.auth.WechatPay2Validator;
import com.wechat.pay.contrib.apache.httpclient.cert.CertificatesManager;
import com.wechat.pay.contrib.apache.httpclient.util.AesUtil;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 微信支付API v3工具类：HTTP客户端、签名、验签和解密
 */
public class WechatPayV3Util {

    private static final String SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 创建带商户签名和应答验签的HTTP客户端，并向证书管理器登记商户（下载平台证书）
     */
    public static CloseableHttpClient createHttpClient(WechatPayV3Config config) throws Exception {
        PrivateKey merchantPrivateKey = PemUtil.loadPrivateKey(Files.readString(Paths.get(config.getPrivateKeyPath())));
        WechatPay2Credentials credentials = new WechatPay2Credentials(config.getMchId(),
                new PrivateKeySigner(config.getMchSerialNo(), merchantPrivateKey));
        CertificatesManager certificatesManager = CertificatesManager.getInstance();
        certificatesManager.putMerchant(config.getMchId(), credentials, config.getApiV3Key().getBytes(StandardCharsets.UTF_8));
        Verifier verifier = certificatesManager.getVerifier(config.getMchId());
        return WechatPayHttpClientBuilder.create()
                .withCredentials(credentials)
                .withValidator(new WechatPay2Validator(verifier))
                .build();
    }

    /**
     * 发送JSON POST请求，返回应答体（不论状态码）
     */
    public static String httpPost(CloseableHttpClient httpClient, String url, String json) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(httpClient, httpPost);
    }

    /**
     * 发送GET请求，返回应答体（不论状态码）
     */
    public static String httpGet(CloseableHttpClient httpClient, String url) throws IOException {
        return execute(httpClient, new HttpGet(url));
    }

    private static String execute(CloseableHttpClient httpClient, HttpUriRequest request) throws IOException {
        request.addHeader("Accept", "application/json");
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    public static String generateNonceStr() {
        char[] nonceChars = new char[32];
        for (int i = 0; i < nonceChars.length; i++) {
            nonceChars[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        return new String(nonceChars);
    }

    /**
     * 生成JSAPI调起支付参数，paySign为商户私钥对"appId\ntimeStamp\nnonceStr\npackage\n"的SHA256withRSA签名
     */
    public static Map<String, String> generatePaySign(String appId, String timestamp, String nonceStr, String prepayId,
                                                      PrivateKey privateKey) throws Exception {
        String packageStr = "prepay_id=" + prepayId;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update((appId + "\n" + timestamp + "\n" + nonceStr + "\n" + packageStr + "\n").getBytes(StandardCharsets.UTF_8));

        Map<String, String> payParams = new HashMap<>();
        payParams.put("appId", appId);
        payParams.put("timeStamp", timestamp);
        payParams.put("nonceStr", nonceStr);
        payParams.put("package", packageStr);
        payParams.put("signType", "RSA");
        payParams.put("paySign", Base64.getEncoder().encodeToString(signature.sign()));
        return payParams;
    }

    /**
     * 用平台证书验证通知签名，签名串为"timestamp\nnonce\nbody\n"
     */
    public static boolean verifySign(String serialNo, String timestamp, String nonce, String body, String signature,
                                     Verifier verifier) {
        String message = timestamp + "\n" + nonce + "\n" + body + "\n";
        return verifier.verify(serialNo, message.getBytes(StandardCharsets.UTF_8), signature);
    }

    /**
     * 用APIv3密钥解密AEAD_AES_256_GCM密文
     */
    public static String decryptData(String associatedData, String nonce, String ciphertext, String apiV3Key) throws Exception {
        return new AesUtil(apiV3Key.getBytes(StandardCharsets.UTF_8)).decryptToString(
                associatedData.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8), ciphertext);
    }
}
