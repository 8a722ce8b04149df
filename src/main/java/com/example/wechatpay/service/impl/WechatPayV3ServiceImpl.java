/*
 * Turns order requests into WeChat Pay API v3 calls and turns the replies into flat maps. Spring
 * runs init after injection, and init must succeed first: it loads the merchant private key,
 * builds the HTTP client and fetches the platform certificate verifier, which every later call
 * then shares. The two order-creation methods build a JSON body, POST it through WechatPayV3Util
 * and read the reply; queryOrderStatus does the same with a GET. handlePayNotify verifies,
 * decrypts and applies a payment callback to PaymentStorageService, and the remaining methods pass
 * straight through to that storage service.
 */
package com.example.wechatpay.service.impl;

import com.example.wechatpay.config.WechatPayV3Config;
import com.example.wechatpay.model.PaymentInfo;
import com.example.wechatpay.service.PaymentStorageService;
import com.example.wechatpay.service.WechatPayV3Service;
import com.example.wechatpay.util.WechatPayV3Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wechat.pay.contrib.apache.httpclient.auth.Verifier;
import com.wechat.pay.contrib.apache.httpclient.cert.CertificatesManager;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信支付API v3服务实现类
 */
@Service
public class WechatPayV3ServiceImpl implements WechatPayV3Service {
    
    private static final Logger logger = LoggerFactory.getLogger(WechatPayV3ServiceImpl.class);
    
    @Autowired
    private WechatPayV3Config wechatPayV3Config;
    
    @Autowired
    private PaymentStorageService paymentStorageService;
    
    /**
     * These three fields are set once in init and read by the request methods; if init failed they
     * stay null, so those methods throw inside their try blocks and return their failure results.
     */
    private CloseableHttpClient httpClient;
    private PrivateKey privateKey;
    private Verifier verifier;
    
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    @PostConstruct
    public void init() {
        // Any failure here is only logged, so the bean still starts even when the key file or the
        // certificate setup cannot be used.
        try {
            // 加载私钥
            this.privateKey = PemUtil.loadPrivateKey(Files.readString(Paths.get(wechatPayV3Config.getPrivateKeyPath())));
            
            // 创建HTTP客户端
            this.httpClient = WechatPayV3Util.createHttpClient(wechatPayV3Config);
            
            // 获取平台证书管理器
            CertificatesManager certificatesManager = CertificatesManager.getInstance();
            // The verifier is looked up by merchant id and is kept for checking notification
            // signatures in handlePayNotify.
            this.verifier = certificatesManager.getVerifier(wechatPayV3Config.getMchId());
            
            logger.info("微信支付API v3初始化成功");
        } catch (Exception e) {
            logger.error("微信支付API v3初始化失败", e);
        }
    }
    
    /**
     * Returns a map whose "success" value is the string "true" or "false". On success it also
     * carries prepay_id and payParams, a JSON string of the signed fields the front end needs; on
     * failure it carries an "error" message.
     */
    @Override
    public Map<String, String> createJsapiOrder(String orderId, String body, int amount, String openid) {
        try {
            // 构建请求参数
            ObjectNode rootNode = objectMapper.createObjectNode();
            rootNode.put("appid", wechatPayV3Config.getAppId());
            rootNode.put("mchid", wechatPayV3Config.getMchId());
            rootNode.put("description", body);
            rootNode.put("out_trade_no", orderId);
            rootNode.put("notify_url", wechatPayV3Config.getNotifyUrl());
            
            // 设置金额信息
            ObjectNode amountNode = rootNode.putObject("amount");
            // The integer amount is sent unchanged as total with a fixed CNY currency, e.g. amount
            // 100 gives {"total":100,"currency":"CNY"}.
            amountNode.put("total", amount);
            amountNode.put("currency", "CNY");
            
            // 设置支付者信息
            ObjectNode payerNode = rootNode.putObject("payer");
            payerNode.put("openid", openid);
            
            // 发送请求
            String url = "https://api.mch.weixin.qq.com/v3/pay/transactions/jsapi";
            // The reply is parsed as a JSON map; a reply without prepay_id is treated as an error
            // reply that may carry code and message fields.
            String result = WechatPayV3Util.httpPost(httpClient, url, rootNode.toString());
            
            // 解析结果
            Map<String, Object> resultMap = objectMapper.readValue(result, Map.class);
            if (resultMap.containsKey("prepay_id")) {
                // 获取prepay_id
                String prepayId = (String) resultMap.get("prepay_id");
                
                // 生成支付参数
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The timestamp above is in seconds, e.g. 1700000000123 ms becomes "1700000000";
                // it and this nonce go to generatePaySign together with appId, prepay_id and the
                // private key.
                String nonceStr = WechatPayV3Util.generateNonceStr();
                
                // 生成支付签名
                Map<String, String> payParams = WechatPayV3Util.generatePaySign(
                        wechatPayV3Config.getAppId(), timestamp, nonceStr, prepayId, privateKey);
                
                // 构建返回结果
                Map<String, String> response = new HashMap<>();
                response.put("success", "true");
                response.put("prepay_id", prepayId);
                // payParams is serialised into one string so the result can stay a Map<String,
                // String>.
                response.put("payParams", objectMapper.writeValueAsString(payParams));
                
                return response;
            } else {
                // The code and the message fall back to placeholder text when the reply lacks
                // them; only the message reaches the caller, and the code is only logged.
                String code = resultMap.containsKey("code") ? resultMap.get("code").toString() : "未知错误码";
                String message = resultMap.containsKey("message") ? resultMap.get("message").toString() : "未知错误";
                logger.error("创建JSAPI支付订单失败: {} - {}", code, message);
                Map<String, String> response = new HashMap<>();
                response.put("success", "false");
                response.put("error", message);
                return response;
            }
        } catch (Exception e) {
            logger.error("创建JSAPI支付订单失败", e);
            Map<String, String> response = new HashMap<>();
            response.put("success", "false");
            // Any exception ends here, including a body that cannot be parsed. Because
            // e.getMessage() can be null, "error" can hold null.
            response.put("error", e.getMessage());
            return response;
        }
    }
    
    /**
     * Uses a different result shape from the JSAPI method: return_code SUCCESS or FAIL with
     * return_msg, plus mweb_url copied from the reply's h5_url. Callers must therefore check
     * return_code, not success.
     */
    @Override
    public Map<String, String> createH5Order(String orderId, int amount, String body, String ip, String wapUrl, String wapName) {
        try {
            // 构建请求参数
            ObjectNode rootNode = objectMapper.createObjectNode();
            rootNode.put("appid", wechatPayV3Config.getAppId());
            rootNode.put("mchid", wechatPayV3Config.getMchId());
            rootNode.put("description", body);
            rootNode.put("out_trade_no", orderId);
            rootNode.put("notify_url", wechatPayV3Config.getNotifyUrl());
            
            // 设置金额信息
            ObjectNode amountNode = rootNode.putObject("amount");
            amountNode.put("total", amount);
            amountNode.put("currency", "CNY");
            
            // 设置场景信息
            ObjectNode sceneInfoNode = rootNode.putObject("scene_info");
            sceneInfoNode.put("payer_client_ip", ip);
            
            ObjectNode h5InfoNode = sceneInfoNode.putObject("h5_info");
            // scene_info carries the client IP and a fixed "Wap" h5_info type, along with the site
            // name and URL supplied by the caller.
            h5InfoNode.put("type", "Wap");
            h5InfoNode.put("app_name", wapName);
            h5InfoNode.put("app_url", wapUrl);
            
            // 发送请求
            String url = "https://api.mch.weixin.qq.com/v3/pay/transactions/h5";
            String result = WechatPayV3Util.httpPost(httpClient, url, rootNode.toString());
            
            // 解析结果
            Map<String, Object> resultMap = objectMapper.readValue(result, Map.class);
            
            // 构建返回结果
            Map<String, String> response = new HashMap<>();
            // Success depends only on whether h5_url is present; prepay_id is copied only when the
            // reply also has it.
            if (resultMap.containsKey("h5_url")) {
                response.put("return_code", "SUCCESS");
                response.put("return_msg", "OK");
                response.put("mweb_url", (String) resultMap.get("h5_url"));
                
                // 保存prepay_id
                if (resultMap.containsKey("prepay_id")) {
                    response.put("prepay_id", (String) resultMap.get("prepay_id"));
                }
            } else {
                String code = resultMap.containsKey("code") ? resultMap.get("code").toString() : "未知错误码";
                String message = resultMap.containsKey("message") ? resultMap.get("message").toString() : "未知错误";
                logger.error("创建H5支付订单失败: {} - {}", code, message);
                response.put("return_code", "FAIL");
                response.put("return_msg", message);
            }
            
            return response;
        } catch (Exception e) {
            logger.error("创建H5支付订单失败", e);
            Map<String, String> response = new HashMap<>();
            response.put("return_code", "FAIL");
            response.put("return_msg", e.getMessage());
            return response;
        }
    }
    
    /**
     * Returns the reply's trade_state string. It returns null both when the reply has no
     * trade_state and when any exception occurs, so null alone does not show which case happened.
     */
    @Override
    public String queryOrderStatus(String orderId) {
        try {
            // 构建请求URL
            String url = "https://api.mch.weixin.qq.com/v3/pay/transactions/out-trade-no/" + orderId + 
                        "?mchid=" + wechatPayV3Config.getMchId();
            
            // 发送请求
            String result = WechatPayV3Util.httpGet(httpClient, url);
            
            // 解析结果
            Map<String, Object> resultMap = objectMapper.readValue(result, Map.class);
            
            if (resultMap.containsKey("trade_state")) {
                return (String) resultMap.get("trade_state");
            } else {
                logger.error("查询订单失败: {}", result);
                return null;
            }
        } catch (Exception e) {
            logger.error("查询订单状态失败", e);
            return null;
        }
    }
    
    /**
     * Always returns a map with code SUCCESS or FAIL and a message, used as the notification
     * reply. The signature is checked over the raw body and headers before anything is parsed, and
     * a failed check returns FAIL without touching storage.
     */
    @Override
    public Map<String, Object> handlePayNotify(String requestBody, String wechatpaySignature, String wechatpayTimestamp,
                                         String wechatpayNonce, String wechatpaySerial) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 验证签名
            boolean verified = WechatPayV3Util.verifySign(wechatpaySerial, wechatpayTimestamp, wechatpayNonce,
                                                         requestBody, wechatpaySignature, verifier);
            
            if (!verified) {
                logger.error("微信支付通知验签失败");
                result.put("code", "FAIL");
                result.put("message", "验签失败");
                return result;
            }
            
            // 解析通知内容
            Map<String, Object> notifyMap = objectMapper.readValue(requestBody, Map.class);
            String eventType = (String) notifyMap.get("event_type");
            
            // 解析resource部分
            Map<String, Object> resource = (Map<String, Object>) notifyMap.get("resource");
            // If a notification has no resource object, resource is null and this get throws,
            // which ends in the FAIL branch below.
            String ciphertext = (String) resource.get("ciphertext");
            String nonce = (String) resource.get("nonce");
            String associatedData = (String) resource.get("associated_data");
            
            // 解密数据
            String decryptData = WechatPayV3Util.decryptData(associatedData, nonce, ciphertext, wechatPayV3Config.getApiV3Key());
            // Decryption uses the API v3 key and runs for every event type before eventType is
            // checked. A body that cannot be decrypted therefore returns FAIL even for events that
            // are not payment successes.
            Map<String, Object> decryptDataMap = objectMapper.readValue(decryptData, Map.class);
            
            // 处理支付成功通知
            if ("TRANSACTION.SUCCESS".equals(eventType)) {
                String transactionId = (String) decryptDataMap.get("transaction_id");
                String orderId = (String) decryptDataMap.get("out_trade_no");
                // Storage is updated only for a TRANSACTION.SUCCESS event whose decrypted
                // trade_state is also SUCCESS; every other event falls through and is still
                // answered with SUCCESS.
                String tradeState = (String) decryptDataMap.get("trade_state");
                
                // 判断交易状态
                if ("SUCCESS".equals(tradeState)) {
                    // 更新订单状态
                    PaymentInfo paymentInfo = paymentStorageService.getPaymentInfo(orderId);
                    // An unknown out_trade_no is only logged and the notification is still
                    // answered with SUCCESS. A known order has its status set to the literal
                    // "SUCCESS".
                    if (paymentInfo != null) {
                        paymentStorageService.updatePaymentStatus(orderId, "SUCCESS");
                        logger.info("订单 {} 支付成功，微信支付订单号: {}", orderId, transactionId);
                    } else {
                        logger.error("订单 {} 不存在", orderId);
                    }
                }
            }
            
            // 返回成功响应
            result.put("code", "SUCCESS");
            result.put("message", "成功");
        } catch (Exception e) {
            logger.error("微信支付通知处理失败", e);
            result.put("code", "FAIL");
            result.put("message", "处理通知失败:" + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * From here on, each method delegates unchanged to PaymentStorageService, which holds the
     * PaymentInfo records.
     */
    @Override
    public void savePaymentInfo(PaymentInfo paymentInfo) {
        paymentStorageService.savePaymentInfo(paymentInfo);
    }
    
    @Override
    public PaymentInfo getPaymentInfo(String orderId) {
        return paymentStorageService.getPaymentInfo(orderId);
    }
    
    @Override
    public void updatePaymentStatus(String orderId, String status) {
        paymentStorageService.updatePaymentStatus(orderId, status);
    }
    
    @Override
    public List<PaymentInfo> getAllPaymentInfos() {
        return paymentStorageService.getAllPaymentInfos();
    }
    
    @Override
    public List<PaymentInfo> getOrdersByTimeDesc(int page, int size, String status) {
        return paymentStorageService.getOrdersByTimeDesc(page, size, status);
    }
    
    @Override
    public int getOrderCount(String status) {
        return paymentStorageService.getOrderCount(status);
    }
}
