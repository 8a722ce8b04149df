package com.example.wechatpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.wechatpay.model.User;
import com.example.wechatpay.service.UserService;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.WechatApiStub;

@SpringBootTest
class UserAccountsTest {

    @Autowired
    private UserService userService;

    @BeforeAll
    static void startStandIn() throws Exception {
        WechatApiStub.start();
    }

    private static User user(String username, String userType, String createdBy) {
        User user = new User();
        user.setUsername(username);
        user.setPassword("secret");
        user.setUserType(userType);
        user.setCreatedBy(createdBy);
        return user;
    }

    @Test
    void defaultAdminLogsInAndWrongPasswordIsRefused() {
        assertEquals("admin", userService.login("admin", "admin").getUserType());
        assertNull(userService.login("admin", "wrong"));
    }

    @Test
    void usersAreKeptAndSubUsersBelongToTheirAdmin() {
        String adminId = UUID.randomUUID().toString();
        User subUser = user("sub-" + adminId, "subuser", adminId);
        userService.saveUser(subUser);
        userService.saveUser(user("admin-" + adminId, "admin", adminId));
        userService.saveUser(user("other-" + adminId, "subuser", "another-admin"));
        User gone = user("gone-" + adminId, "subuser", adminId);
        userService.saveUser(gone);
        userService.deleteUser(gone.getUserId());

        assertNotNull(subUser.getUserId());
        assertNotNull(subUser.getCreateTime());
        assertEquals(subUser, userService.getUserById(subUser.getUserId()));
        assertEquals(List.of(subUser), userService.getSubUsers(adminId));
        assertTrue(userService.getAllUsers().contains(subUser));

        try (ConfigurableApplicationContext next = SpringApplication.run(WechatPayApplication.class)) {
            UserService reloaded = next.getBean(UserService.class);
            assertEquals(subUser.getUserId(), reloaded.getUserByUsername("sub-" + adminId).getUserId());
            assertNull(reloaded.getUserByUsername("gone-" + adminId));
            assertEquals(1, reloaded.getSubUsers(adminId).size());
        }
    }
}
