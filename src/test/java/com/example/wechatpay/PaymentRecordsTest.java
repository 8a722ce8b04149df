package com.example.wechatpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.wechatpay.model.PaymentInfo;
import com.example.wechatpay.service.PaymentStorageService;
import com.example.wechatpay.service.WechatPayV3Service;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.WechatApiStub;

@SpringBootTest
class PaymentRecordsTest {

    @Autowired
    private WechatPayV3Service wechatPayV3Service;

    @Autowired
    private PaymentStorageService paymentStorageService;

    @BeforeAll
    static void startStandIn() throws Exception {
        WechatApiStub.start();
    }

    private static PaymentInfo payment(String orderId, String status, long createTime, String createdBy) {
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setOrderId(orderId);
        paymentInfo.setStatus(status);
        paymentInfo.setCreateTime(createTime);
        paymentInfo.setCreatedBy(createdBy);
        return paymentInfo;
    }

    private static List<String> ids(List<PaymentInfo> payments) {
        return payments.stream().map(PaymentInfo::getOrderId).collect(Collectors.toList());
    }

    @Test
    void recordsAreListedNewestFirstPagedByStatusAndReadBackOnNextStart() {
        String status = "NOTPAY-" + UUID.randomUUID();
        String prefix = UUID.randomUUID().toString();
        wechatPayV3Service.savePaymentInfo(payment(prefix + "-old", status, 1000L, "u1"));
        wechatPayV3Service.savePaymentInfo(payment(prefix + "-new", status, 3000L, "u1"));
        wechatPayV3Service.savePaymentInfo(payment(prefix + "-mid", status, 2000L, "u1"));
        wechatPayV3Service.savePaymentInfo(payment(prefix + "-paid", status, 4000L, "u1"));
        wechatPayV3Service.updatePaymentStatus(prefix + "-paid", "SUCCESS");

        assertEquals(List.of(prefix + "-new", prefix + "-mid"), ids(wechatPayV3Service.getOrdersByTimeDesc(0, 2, status)));
        assertEquals(List.of(prefix + "-old"), ids(wechatPayV3Service.getOrdersByTimeDesc(1, 2, status)));
        assertTrue(wechatPayV3Service.getOrdersByTimeDesc(2, 2, status).isEmpty());
        assertEquals(3, wechatPayV3Service.getOrderCount(status));
        assertEquals(wechatPayV3Service.getAllPaymentInfos().size(), wechatPayV3Service.getOrderCount(null));

        try (ConfigurableApplicationContext next = SpringApplication.run(WechatPayApplication.class)) {
            WechatPayV3Service reloaded = next.getBean(WechatPayV3Service.class);
            assertEquals("SUCCESS", reloaded.getPaymentInfo(prefix + "-paid").getStatus());
            assertEquals(3, reloaded.getOrderCount(status));
        }
    }

    @Test
    void recordsByCreatorAreOnlyThatCreatorsNewestFirst() {
        String creator = UUID.randomUUID().toString();
        paymentStorageService.savePaymentInfo(payment(creator + "-1", "NOTPAY", 1000L, creator));
        paymentStorageService.savePaymentInfo(payment(creator + "-2", "SUCCESS", 2000L, creator));
        paymentStorageService.savePaymentInfo(payment(creator + "-3", "NOTPAY", 3000L, creator));
        paymentStorageService.savePaymentInfo(payment(creator + "-other", "NOTPAY", 5000L, "someone-else"));

        assertEquals(List.of(creator + "-3", creator + "-2"), ids(paymentStorageService.getOrdersByCreatedByAndTimeDesc(creator, 0, 2, null)));
        assertEquals(List.of(creator + "-1"), ids(paymentStorageService.getOrdersByCreatedByAndTimeDesc(creator, 1, 2, "")));
        assertEquals(List.of(creator + "-3", creator + "-1"), ids(paymentStorageService.getOrdersByCreatedByAndTimeDesc(creator, 0, 10, "NOTPAY")));
        assertEquals(3, paymentStorageService.getOrderCountByCreatedBy(creator, null));
        assertEquals(1, paymentStorageService.getOrderCountByCreatedBy(creator, "SUCCESS"));
    }

    @Test
    void memoryStorageKeepsRecordsOutOfTheFile() throws Exception {
        String orderId = UUID.randomUUID().toString();
        try (ConfigurableApplicationContext memory = SpringApplication.run(WechatPayApplication.class, "--storage.type=memory")) {
            WechatPayV3Service service = memory.getBean(WechatPayV3Service.class);
            service.savePaymentInfo(payment(orderId + "-1", "NOTPAY", 1000L, "u1"));
            service.savePaymentInfo(payment(orderId + "-2", "NOTPAY", 2000L, "u1"));
            assertEquals(List.of(orderId + "-2", orderId + "-1"), ids(service.getOrdersByTimeDesc(0, 10, null)));
        }
        assertFalse(Files.readString(Paths.get("data", "paymentInfo.json")).contains(orderId));
    }

    @Test
    void concurrentSavesAllReachTheFile() throws Exception {
        String creator = UUID.randomUUID().toString();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 200; i++) {
            PaymentInfo paymentInfo = payment(creator + "-" + i, "NOTPAY", i, creator);
            pool.execute(() -> paymentStorageService.savePaymentInfo(paymentInfo));
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(1, TimeUnit.MINUTES));

        try (ConfigurableApplicationContext next = SpringApplication.run(WechatPayApplication.class)) {
            assertEquals(200, next.getBean(PaymentStorageService.class).getOrderCountByCreatedBy(creator, null));
        }
    }

    @Test
    void aDamagedRecordFileIsKeptAsideAndNotOverwritten() throws Exception {
        String damaged = "[{\"orderId\":\"" + UUID.randomUUID() + "\",";
        Files.writeString(Paths.get("data", "paymentInfo.json"), damaged);

        try (ConfigurableApplicationContext next = SpringApplication.run(WechatPayApplication.class)) {
            next.getBean(PaymentStorageService.class).savePaymentInfo(payment(UUID.randomUUID().toString(), "NOTPAY", 1000L, "u1"));
        }
        List<String> kept = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("data"), "paymentInfo.json.*")) {
            for (Path file : files) {
                kept.add(Files.readString(file));
            }
        }
        assertTrue(kept.contains(damaged));
    }
}
