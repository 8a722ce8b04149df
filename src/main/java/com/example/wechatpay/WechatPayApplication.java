package com.example.wechatpay;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WechatPayApplication {

    public static void main(String[] args) {
        SpringApplication.run(WechatPayApplication.class, args);
    }
}
