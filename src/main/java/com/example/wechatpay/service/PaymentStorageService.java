package com.example.wechatpay.service;

import com.example.wechatpay.model.PaymentInfo;

import java.util.List;

public interface PaymentStorageService {

    /**
     * 保存支付信息
     */
    void savePaymentInfo(PaymentInfo paymentInfo);

    /**
     * 获取支付信息
     */
    PaymentInfo getPaymentInfo(String orderId);

    /**
     * 更新订单状态
     */
    void updatePaymentStatus(String orderId, String status);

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
    
    /**
     * 按创建者和时间排序获取订单列表（分页）
     * @param createdBy 创建者用户ID
     * @param page 页码（从0开始）
     * @param size 每页大小
     * @param status 订单状态（可为空）
     * @return 订单列表
     */
    List<PaymentInfo> getOrdersByCreatedByAndTimeDesc(String createdBy, int page, int size, String status);
    
    /**
     * 获取指定创建者的订单总数
     * @param createdBy 创建者用户ID
     * @param status 订单状态（可为空）
     * @return 订单总数
     */
    int getOrderCountByCreatedBy(String createdBy, String status);
}
