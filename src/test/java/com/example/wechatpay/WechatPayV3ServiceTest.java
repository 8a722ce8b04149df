package com.example.wechatpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.wechatpay.model.PaymentInfo;
import com.example.wechatpay.service.WechatPayV3Service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.WechatApiStub;

@SpringBootTest
class WechatPayV3ServiceTest {

    @Autowired
    private WechatPayV3Service wechatPayV3Service;

    @BeforeAll
    static void startStandIn() throws Exception {
        WechatApiStub.start();
    }

    /**
     * The payer pays at the stand-in, which answers the notification it would post to notify_url.
     */
    private static HttpResponse<String> pay(String outTradeNo) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://api.mch.weixin.qq.com/stub/pay/" + outTradeNo))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void startCreatesDataFilesAndReachesThePayServer(CapturedOutput output) {
        try (ConfigurableApplicationContext context = SpringApplication.run(WechatPayApplication.class)) {
            assertTrue(output.getOut().contains("微信支付API v3初始化成功"));
            assertTrue(Files.exists(Paths.get("data", "user.json")));
            assertTrue(Files.exists(Paths.get("data", "paymentInfo.json")));
        }
    }

    @Test
    void jsapiOrderGivesPayParamsSignedWithTheMerchantKey() throws Exception {
        Map<String, String> order = wechatPayV3Service.createJsapiOrder(UUID.randomUUID().toString().replace("-", ""), "测试商品", 100, "o-openid-1");
        assertEquals("true", order.get("success"));
        Map<String, String> payParams = new ObjectMapper().readValue(order.get("payParams"), Map.class);
        assertEquals(6, payParams.size());
        assertEquals("wx8888888888888888", payParams.get("appId"));
        assertEquals("prepay_id=" + order.get("prepay_id"), payParams.get("package"));
        assertEquals("RSA", payParams.get("signType"));

        RSAPrivateCrtKey merchantKey = (RSAPrivateCrtKey) PemUtil.loadPrivateKey(Files.readString(Paths.get("target/stub/apiclient_key.pem")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(merchantKey.getModulus(), merchantKey.getPublicExponent())));
        signature.update((payParams.get("appId") + "\n" + payParams.get("timeStamp") + "\n" + payParams.get("nonceStr") + "\n"
                + payParams.get("package") + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(payParams.get("paySign"))));

        Map<String, String> rejected = wechatPayV3Service.createJsapiOrder(UUID.randomUUID().toString().replace("-", ""), "测试商品", 100, null);
        assertEquals("false", rejected.get("success"));
        assertEquals("缺少参数openid", rejected.get("error"));
    }

    @Test
    void h5OrderGivesTheMwebUrl() {
        Map<String, String> order = wechatPayV3Service.createH5Order(UUID.randomUUID().toString().replace("-", ""), 100, "测试商品", "203.0.113.7", "Wap", "https://pay.example.com");
        assertEquals("SUCCESS", order.get("return_code"));
        assertTrue(order.get("mweb_url").startsWith("https://wx.tenpay.com/"));

        Map<String, String> rejected = wechatPayV3Service.createH5Order(UUID.randomUUID().toString().replace("-", ""), 100, null, "203.0.113.7", "Wap", "https://pay.example.com");
        assertEquals("FAIL", rejected.get("return_code"));
        assertEquals("缺少参数description", rejected.get("return_msg"));
    }

    @Test
    void orderStatusIsNotpayUntilPaid() throws Exception {
        String outTradeNo = UUID.randomUUID().toString().replace("-", "");
        wechatPayV3Service.createJsapiOrder(outTradeNo, "测试商品", 100, "o-openid-1");
        assertEquals("NOTPAY", wechatPayV3Service.queryOrderStatus(outTradeNo));
        pay(outTradeNo);
        assertEquals("SUCCESS", wechatPayV3Service.queryOrderStatus(outTradeNo));
        assertNull(wechatPayV3Service.queryOrderStatus("unknown" + outTradeNo));
    }

    @Test
    void signedNotificationMarksTheOrderPaidAndATamperedOneIsRefused() throws Exception {
        String outTradeNo = UUID.randomUUID().toString().replace("-", "");
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setOrderId(outTradeNo);
        paymentInfo.setStatus("NOTPAY");
        paymentInfo.setCreateTime(System.currentTimeMillis());
        wechatPayV3Service.savePaymentInfo(paymentInfo);
        wechatPayV3Service.createJsapiOrder(outTradeNo, "测试商品", 100, "o-openid-1");
        HttpResponse<String> notification = pay(outTradeNo);
        String body = notification.body();
        String signature = notification.headers().firstValue("Wechatpay-Signature").get();
        String timestamp = notification.headers().firstValue("Wechatpay-Timestamp").get();
        String nonce = notification.headers().firstValue("Wechatpay-Nonce").get();
        String serial = notification.headers().firstValue("Wechatpay-Serial").get();

        Map<String, Object> refused = wechatPayV3Service.handlePayNotify(body.replace("TRANSACTION.SUCCESS", "TRANSACTION.SUCCESs"),
                signature, timestamp, nonce, serial);
        assertEquals("FAIL", refused.get("code"));
        assertEquals("验签失败", refused.get("message"));
        assertEquals("NOTPAY", wechatPayV3Service.getPaymentInfo(outTradeNo).getStatus());

        assertEquals("SUCCESS", wechatPayV3Service.handlePayNotify(body, signature, timestamp, nonce, serial).get("code"));
        assertEquals("SUCCESS", wechatPayV3Service.getPaymentInfo(outTradeNo).getStatus());
    }
}
