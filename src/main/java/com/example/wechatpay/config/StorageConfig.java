package com.example.wechatpay.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 存储配置：storage.type为file（默认）或memory
 */
@Configuration
public class StorageConfig {

    @Value("${storage.type:file}")
    private String type;

    public String getType() {
        return type;
    }

    /**
     * 将storage.type对应的filePaymentStorageService或memoryPaymentStorageService设为首选的PaymentStorageService
     */
    @Bean
    public static BeanFactoryPostProcessor paymentStorageServiceSelector(Environment environment) {
        return beanFactory -> beanFactory.getBeanDefinition(
                environment.getProperty("storage.type", "file") + "PaymentStorageService").setPrimary(true);
    }
}
