/*
 * Keeps payment records only in a ConcurrentHashMap keyed by order id, so everything is lost when
 * the process stops. Its filtering, newest-first sorting and zero-based paging match the
 * file-backed storage, and like it, every query reads from the map.
 */
package com.example.wechatpay.service.impl;

import com.example.wechatpay.model.PaymentInfo;
import com.example.wechatpay.service.PaymentStorageService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service("memoryPaymentStorageService")
public class MemoryPaymentStorageServiceImpl implements PaymentStorageService {

    /**
     * The only store; concurrent puts and reads need no extra locking.
     */
    private final Map<String, PaymentInfo> paymentInfoMap = new ConcurrentHashMap<>();

    @Override
    public void savePaymentInfo(PaymentInfo paymentInfo) {
        // A record whose order id is already present replaces the old one.
        paymentInfoMap.put(paymentInfo.getOrderId(), paymentInfo);
    }

    @Override
    public PaymentInfo getPaymentInfo(String orderId) {
        return paymentInfoMap.get(orderId);
    }

    @Override
    public void updatePaymentStatus(String orderId, String status) {
        // An unknown order id is ignored; a known record is changed in place, and the put stores
        // the same object again.
        PaymentInfo paymentInfo = paymentInfoMap.get(orderId);
        if (paymentInfo != null) {
            paymentInfo.setStatus(status);
            paymentInfoMap.put(orderId, paymentInfo);
        }
    }

    @Override
    public List<PaymentInfo> getAllPaymentInfos() {
        // Returns a copy, so callers cannot change the map; its order is not defined.
        return new ArrayList<>(paymentInfoMap.values());
    }
    
    @Override
    public List<PaymentInfo> getOrdersByTimeDesc(int page, int size, String status) {
        // 获取所有订单
        List<PaymentInfo> allOrders;
        // Null or empty status means no status filter.
        if (status == null || status.isEmpty()) {
            allOrders = new ArrayList<>(paymentInfoMap.values());
        } else {
            allOrders = paymentInfoMap.values().stream()
                    .filter(order -> status.equals(order.getStatus()))
                    .collect(Collectors.toList());
        }
        
        // 按创建时间降序排序
        allOrders.sort(Comparator.comparing(PaymentInfo::getCreateTime).reversed());
        
        // 计算起始索引和结束索引
        int fromIndex = page * size;
        // Pages start at 0. With 12 matching orders, page 1 and size 5 give fromIndex 5 and
        // toIndex min(10, 12) = 10, so orders 5 to 9 come back; page 3 gives fromIndex 15 and an
        // empty list.
        if (fromIndex >= allOrders.size()) {
            return new ArrayList<>();
        }
        int toIndex = Math.min(fromIndex + size, allOrders.size());
        
        // A view of a list built for this call, so it does not reflect later changes to the map.
        return allOrders.subList(fromIndex, toIndex);
    }
    
    @Override
    public int getOrderCount(String status) {
        if (status == null || status.isEmpty()) {
            // With no filter the map size is the count, without scanning.
            return paymentInfoMap.size();
        } else {
            return (int) paymentInfoMap.values().stream()
                    .filter(order -> status.equals(order.getStatus()))
                    .count();
        }
    }
    
    /**
     * Same filtering, sorting and paging as getOrdersByTimeDesc, limited to the given creator;
     * equals is called on createdBy, so it must not be null.
     */
    @Override
    public List<PaymentInfo> getOrdersByCreatedByAndTimeDesc(String createdBy, int page, int size, String status) {
        // 获取指定创建者的所有订单
        List<PaymentInfo> allOrders;
        if (status == null || status.isEmpty()) {
            allOrders = paymentInfoMap.values().stream()
                    .filter(order -> createdBy.equals(order.getCreatedBy()))
                    .collect(Collectors.toList());
        } else {
            allOrders = paymentInfoMap.values().stream()
                    .filter(order -> createdBy.equals(order.getCreatedBy()) && status.equals(order.getStatus()))
                    .collect(Collectors.toList());
        }
        
        // 按创建时间降序排序
        allOrders.sort(Comparator.comparing(PaymentInfo::getCreateTime).reversed());
        
        // 计算起始索引和结束索引
        int fromIndex = page * size;
        if (fromIndex >= allOrders.size()) {
            return new ArrayList<>();
        }
        int toIndex = Math.min(fromIndex + size, allOrders.size());
        
        return allOrders.subList(fromIndex, toIndex);
    }
    
    /**
     * Counts the same set that getOrdersByCreatedByAndTimeDesc pages through, so it can serve as
     * that query's total.
     */
    @Override
    public int getOrderCountByCreatedBy(String createdBy, String status) {
        if (status == null || status.isEmpty()) {
            return (int) paymentInfoMap.values().stream()
                    .filter(order -> createdBy.equals(order.getCreatedBy()))
                    .count();
        } else {
            return (int) paymentInfoMap.values().stream()
                    .filter(order -> createdBy.equals(order.getCreatedBy()) && status.equals(order.getStatus()))
                    .count();
        }
    }
}
