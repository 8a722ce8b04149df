/*
 * Keeps payment records in a ConcurrentHashMap keyed by order id and, unless the configured
 * storage type is "memory", mirrors the whole map to data/paymentInfo.json under the working
 * directory. Spring calls init after injection; it sets the file path and then either loads the
 * existing records or writes the empty map out. Each save, and each status change on a known
 * order, rewrites the entire file from a snapshot of the map, while reads and paged queries use
 * only the map. Paged queries filter by status and optionally by creator, sort newest first by
 * create time, then cut out one page.
 */
package com.example.wechatpay.service.impl;

import com.example.wechatpay.config.StorageConfig;
import com.example.wechatpay.model.PaymentInfo;
import com.example.wechatpay.service.PaymentStorageService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("filePaymentStorageService")
public class FilePaymentStorageServiceImpl implements PaymentStorageService {

    private static final Logger logger = LoggerFactory.getLogger(FilePaymentStorageServiceImpl.class);

    /**
     * Read only in init, to decide whether a file is used at all.
     */
    @Autowired
    private StorageConfig storageConfig;
    
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The only source for queries; the file is a copy written after each change and read back only
     * at startup.
     */
    private final Map<String, PaymentInfo> paymentInfoMap = new ConcurrentHashMap<>();
    /**
     * Stays null in memory mode; init sets it otherwise.
     */
    private Path filePath;

    @PostConstruct
    public void init() {
        try {
            // Returning here skips the file path, the directory and the load, so the service
            // starts with an empty map.
            if ("memory".equals(storageConfig.getType())) {
                // 内存存储
                return;
            }
            
            // 文件存储
            String currentDir = System.getProperty("user.dir");
            // Resolved against the process working directory, so starting the program from another
            // directory reads and writes a different file.
            filePath = Paths.get(currentDir, "data", "paymentInfo.json");
            
            // 创建目录
            Files.createDirectories(filePath.getParent());
            
            // 如果文件存在，加载数据
            if (Files.exists(filePath)) {
                // An existing file fills the map; otherwise the empty map is saved, so the file
                // holds an empty JSON array for the next start.
                loadFromFile();
            } else {
                // 创建文件
                saveToFile();
            }
        } catch (Exception e) {
            // Failures are only logged, so the bean still starts with whatever had been loaded.
            logger.error("初始化文件存储服务失败", e);
        }
    }

    @Override
    public void savePaymentInfo(PaymentInfo paymentInfo) {
        // A record with an order id already present replaces the old one; then the whole file is
        // rewritten.
        paymentInfoMap.put(paymentInfo.getOrderId(), paymentInfo);
        saveToFile();
    }

    @Override
    public PaymentInfo getPaymentInfo(String orderId) {
        return paymentInfoMap.get(orderId);
    }

    @Override
    public void updatePaymentStatus(String orderId, String status) {
        // An unknown order id changes nothing and writes nothing. A known record is changed in
        // place, so the put stores the same object again.
        PaymentInfo paymentInfo = paymentInfoMap.get(orderId);
        if (paymentInfo != null) {
            paymentInfo.setStatus(status);
            paymentInfoMap.put(orderId, paymentInfo);
            saveToFile();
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
        // Pages start at 0. With 25 matching orders, page 2 and size 10 give fromIndex 20 and
        // toIndex min(30, 25) = 25, so 5 orders come back; with exactly 20 orders the same request
        // returns an empty list.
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
            // With no filter the map size is the count, without scanning the records.
            return paymentInfoMap.size();
        } else {
            return (int) paymentInfoMap.values().stream()
                    .filter(order -> status.equals(order.getStatus()))
                    .count();
        }
    }
    
    /**
     * Same filtering, sorting and paging as getOrdersByTimeDesc, with orders also limited to the
     * given creator; equals is called on createdBy, so it must not be null.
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

    /**
     * Reads the file as UTF-8 and expects a JSON array of records; a blank file leaves the map
     * empty. On a read or parse error the file is renamed to its own name plus "." and the current
     * time in milliseconds, so the next save creates a new file beside the kept one.
     */
    private void loadFromFile() throws IOException {
        try {
            // 读取文件
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            
            // 如果内容为空，不加载
            if (content.trim().isEmpty()) {
                return;
            }
            
            // 解析JSON
            List<PaymentInfo> paymentInfoList = objectMapper.readValue(content, 
                    objectMapper.getTypeFactory().constructCollectionType(List.class, PaymentInfo.class));
            
            // 填充map
            for (PaymentInfo paymentInfo : paymentInfoList) {
                // If an order id appears twice in the file, the later entry wins.
                paymentInfoMap.put(paymentInfo.getOrderId(), paymentInfo);
            }
            
            logger.info("从文件加载了 {} 个订单", paymentInfoMap.size());
        } catch (IOException e) {
            logger.error("从文件加载数据失败", e);
            // 保留无法读取的文件，以免下次保存时覆盖其中的订单
            Path damaged = filePath.resolveSibling(filePath.getFileName() + "." + System.currentTimeMillis());
            // If the move itself fails, its IOException leaves this method and is logged by init.
            Files.move(filePath, damaged);
            logger.error("无法读取的订单文件已移至 {}", damaged);
        }
    }

    /**
     * Synchronized so that concurrent saves write the file one at a time; each one writes a
     * snapshot of the whole map.
     */
    private synchronized void saveToFile() {
        try {
            // 转换为列表
            List<PaymentInfo> payments = new ArrayList<>(paymentInfoMap.values());
            
            // 写入文件
            objectMapper.writeValue(filePath.toFile(), payments);
            
            logger.info("保存了 {} 条支付记录到文件", payments.size());
        } catch (IOException e) {
            // Only logged: the map keeps the change, so memory and file differ until the next
            // successful save.
            logger.error("保存数据到文件失败", e);
        }
    }
}
