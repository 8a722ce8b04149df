package com.example.wechatpay.service;

import com.example.wechatpay.model.PaymentInfo;

import java.util.List;
import java.util.Map;

public interface WechatPayV3Service {

    /**
     * 创建JSAPI支付订单
     */
    Map<String, String> createJsapiOrder(String outTradeNo, String description, int totalFee, String openId);
    
    /**
     * 创建H5支付订单
     */
    Map<String, String> createH5Order(String outTradeNo, int totalFee, String description, String clientIp, String h5Type, String redirectUrl);

    /**
     * 查询订单状态
     */
    String queryOrderStatus(String outTradeNo);

    /**
     * 处理支付回调
     */
    Map<String, Object> handlePayNotify(String body, String signature, String timestamp, String nonce, String serialNo);

    /**
     * 保存支付信息
     */
    void savePaymentInfo(PaymentInfo paymentInfo);

    /**
     * 获取支付信息
     */
    PaymentInfo getPaymentInfo(String outTradeNo);

    /**
     * 更新订单状态
     */
    void updatePaymentStatus(String outTradeNo, String status);

    /**
     * 获取所有支付信息
     */
    List<PaymentInfo> getAllPaymentInfos();
    
    /**
     * 按时间排序获取订单列表（分页）
     * @param page 页码（从0开始）
     * @param size 每页大小
     * @param status 订单状态（可为空）
     * @return 订单列表
     */
    List<PaymentInfo> getOrdersByTimeDesc(int page, int size, String status);
    
    /**
     * 获取订单总数
     * @param status 订单状态（可为空）
     * @return 订单总数
     */
    int getOrderCount(String status);
}
