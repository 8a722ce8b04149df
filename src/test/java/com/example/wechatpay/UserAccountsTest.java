package com.example.wechatpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.wechatpay.model.User;
import com.example.wechatpay.service.UserService;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
    void usersAreKeptAndSubUsersBelongToTheirAdmin() throws Exception {
        String adminId = UUID.randomUUID().toString();
        User subUser = user("sub-" + adminId, "subuser", adminId);
        userService.saveUser(subUser);
        userService.saveUser(user("admin-" + adminId, "admin", adminId));
        userService.saveUser(user("other-" + adminId, "subuser", "another-admin"));
        User gone = user("gone-" + adminId, "subuser", adminId);
        userService.saveUser(gone);
        userService.deleteUser(gone.getUserId());
        userService.saveUser(userService.getUserById(subUser.getUserId()));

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
            assertEquals(subUser.getUserId(), reloaded.login("sub-" + adminId, "secret").getUserId());
        }
        assertFalse(Files.readString(Paths.get("data", "user.json")).contains("\"secret\""));
    }

    @Test
    void aDamagedUserFileIsKeptAsideAndNotOverwritten() throws Exception {
        String damaged = "[{\"userId\":\"" + UUID.randomUUID() + "\",";
        Files.writeString(Paths.get("data", "user.json"), damaged);

        try (ConfigurableApplicationContext next = SpringApplication.run(WechatPayApplication.class)) {
            next.getBean(UserService.class).saveUser(user(UUID.randomUUID().toString(), "subuser", null));
        }
        List<String> kept = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("data"), "user.json.*")) {
            for (Path file : files) {
                kept.add(Files.readString(file));
            }
        }
        assertTrue(kept.contains(damaged));
    }
}
