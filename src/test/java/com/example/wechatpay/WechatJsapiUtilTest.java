package com.example.wechatpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.wechatpay.util.WechatJsapiUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WechatApiStub;

class WechatJsapiUtilTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        WechatApiStub.start();
    }

    @Test
    void tokenAndTicketAreFetchedOnceAndCached() throws Exception {
        String accessToken = WechatJsapiUtil.getAccessToken("wx-cached", WechatApiStub.APP_SECRET);
        assertEquals(accessToken, WechatJsapiUtil.getAccessToken("wx-cached", WechatApiStub.APP_SECRET));
        String ticket = WechatJsapiUtil.getJsapiTicket("wx-cached", WechatApiStub.APP_SECRET);
        assertNotNull(ticket);
        assertEquals(ticket, WechatJsapiUtil.getJsapiTicket("wx-cached", WechatApiStub.APP_SECRET));
    }

    @Test
    void wrongSecretThrowsTheServersMessage() {
        Exception e = assertThrows(Exception.class, () -> WechatJsapiUtil.getAccessToken("wx-wrong-secret", "wrong"));
        assertEquals("获取access_token失败: invalid appsecret", e.getMessage());
    }
}
