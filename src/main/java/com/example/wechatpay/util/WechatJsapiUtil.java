/*
 * Fetches and caches an official account's access_token and jsapi_ticket per appId, in a static
 * map shared by all callers. getJsapiTicket obtains an access_token through getAccessToken first,
 * so refreshing a ticket may also refresh the token. Each entry expires 300 seconds earlier than
 * the expires_in the server reports, and the first call after that moment fetches a new value.
 */
package com.example.wechatpay.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 微信JSAPI工具类，处理公众号的access_token和jsapi_ticket
 */
public class WechatJsapiUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(WechatJsapiUtil.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final RestTemplate restTemplate = new RestTemplate();
    
    // 缓存access_token和jsapi_ticket
    private static final ConcurrentHashMap<String, CacheItem> cache = new ConcurrentHashMap<>();
    
    /**
     * 获取公众号的access_token
     * @return access_token
     */
    public static String getAccessToken(String appId, String appSecret) throws Exception {
        String cacheKey = "access_token_" + appId;
        CacheItem cacheItem = cache.get(cacheKey);
        
        // 如果缓存不存在或已过期，则重新获取
        if (cacheItem == null || cacheItem.isExpired()) {
            String url = String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", 
                                      appId, appSecret);
            
            // If two threads find the entry missing at the same time, each makes its own request,
            // and the later put replaces the earlier entry.
            String response = restTemplate.getForObject(url, String.class);
            Map<String, Object> result = objectMapper.readValue(response, Map.class);
            
            // 检查是否返回access_token
            if (result.containsKey("access_token")) {
                String accessToken = (String) result.get("access_token");
                // expires_in must be present as a JSON integer, or the cast or unboxing throws.
                // For example, expires_in 7200 stores an expiry of the current time plus (7200 -
                // 300) * 1000 = 6,900,000 ms.
                int expiresIn = (Integer) result.get("expires_in");
                
                // 缓存access_token，提前5分钟过期
                cache.put(cacheKey, new CacheItem(accessToken, System.currentTimeMillis() + (expiresIn - 300) * 1000));
                
                return accessToken;
            } else {
                // Any reply without access_token is turned into an exception carrying errmsg, and
                // nothing is cached.
                throw new Exception("获取access_token失败: " + result.get("errmsg"));
            }
        }
        
        return cacheItem.getValue();
    }
    
    /**
     * 获取公众号的jsapi_ticket
     * @param appId 公众号的appId
     * @param appSecret 公众号的appSecret
     * @return jsapi_ticket
     */
    public static String getJsapiTicket(String appId, String appSecret) throws Exception {
        String cacheKey = "jsapi_ticket_" + appId;
        CacheItem cacheItem = cache.get(cacheKey);
        
        // 如果缓存不存在或已过期，则重新获取
        if (cacheItem == null || cacheItem.isExpired()) {
            // 先获取access_token
            String accessToken = getAccessToken(appId, appSecret);
            
            // 使用access_token获取jsapi_ticket
            String url = String.format("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=jsapi", 
                                      accessToken);
            
            String response = restTemplate.getForObject(url, String.class);
            Map<String, Object> result = objectMapper.readValue(response, Map.class);
            
            // Here success means errmsg equals "ok", whereas the token call checks for the
            // access_token key.
            if ("ok".equals(result.get("errmsg"))) {
                String ticket = (String) result.get("ticket");
                int expiresIn = (Integer) result.get("expires_in");
                
                // 缓存jsapi_ticket，提前5分钟过期
                cache.put(cacheKey, new CacheItem(ticket, System.currentTimeMillis() + (expiresIn - 300) * 1000));
                
                return ticket;
            } else {
                throw new Exception("获取jsapi_ticket失败: " + result.get("errmsg"));
            }
        }
        
        return cacheItem.getValue();
    }
    
    
    /**
     * 缓存项对象
     */
    private static class CacheItem {
        private final String value;
        private final long expireTime;
        
        public CacheItem(String value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
        
        public String getValue() {
            return value;
        }
        
        public boolean isExpired() {
            // An entry counts as expired from its exact expiry millisecond onward.
            return System.currentTimeMillis() >= expireTime;
        }
    }
}
