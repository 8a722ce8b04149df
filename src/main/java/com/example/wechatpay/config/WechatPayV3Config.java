package com.example.wechatpay.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 微信支付API v3商户配置
 */
@Component
public class WechatPayV3Config {

    @Value("${wechat.pay.v3.app-id}")
    private String appId;

    @Value("${wechat.pay.v3.mch-id}")
    private String mchId;

    @Value("${wechat.pay.v3.mch-serial-no}")
    private String mchSerialNo;

    @Value("${wechat.pay.v3.private-key-path}")
    private String privateKeyPath;

    @Value("${wechat.pay.v3.api-v3-key}")
    private String apiV3Key;

    @Value("${wechat.pay.v3.notify-url}")
    private String notifyUrl;

    public String getAppId() {
        return appId;
    }

    public String getMchId() {
        return mchId;
    }

    public String getMchSerialNo() {
        return mchSerialNo;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public String getApiV3Key() {
        return apiV3Key;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }
}
