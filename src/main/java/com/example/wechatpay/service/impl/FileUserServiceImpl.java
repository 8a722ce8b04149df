/*
 * Keeps user accounts in a ConcurrentHashMap keyed by user id and mirrors all of them to
 * data/user.json under the working directory. At startup init either loads that file,
 * BCrypt-hashing any password not already stored as a hash and writing the result back, or, when
 * no file exists, creates one "admin" account whose password is the hash of the admin.password
 * property. saveUser and deleteUser rewrite the whole file; lookups and login read only the map,
 * and login checks the given password against the stored hash.
 */
package com.example.wechatpay.service.impl;

import com.example.wechatpay.config.StorageConfig;
import com.example.wechatpay.model.User;
import com.example.wechatpay.service.UserService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class FileUserServiceImpl implements UserService {

    private static final Logger logger = LoggerFactory.getLogger(FileUserServiceImpl.class);
    /**
     * A string of this shape counts as an existing hash; any other string counts as plaintext.
     */
    private static final Pattern ENCODED_PASSWORD = Pattern.compile("\\$2a\\$\\d\\d\\$[./0-9A-Za-z]{53}");

    @Autowired
    private StorageConfig storageConfig;

    /**
     * Used only when no user file exists, to create the first admin account.
     */
    @Value("${admin.password}")
    private String adminPassword;
    
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, User> userMap = new ConcurrentHashMap<>();
    private Path filePath;

    @PostConstruct
    public void init() {
        try {
            // 文件存储
            String currentDir = System.getProperty("user.dir");
            filePath = Paths.get(currentDir, "data", "user.json");
            
            // 创建目录
            Files.createDirectories(filePath.getParent());
            
            // 如果文件存在，加载数据
            if (Files.exists(filePath)) {
                // The count logged here includes users whose passwords were hashed during loading.
                loadFromFile();
                logger.info("从文件加载了 {} 个用户", userMap.size());
            } else {
                // 创建默认管理员账号
                User admin = new User();
                // The admin gets a random id, the fixed name "admin", the hashed configured
                // password and the current time in milliseconds.
                admin.setUserId(UUID.randomUUID().toString());
                admin.setUsername("admin");
                admin.setPassword(passwordEncoder.encode(adminPassword));
                admin.setUserType("admin");
                admin.setCreateTime(System.currentTimeMillis());
                userMap.put(admin.getUserId(), admin);
                saveToFile();
                logger.info("创建了默认管理员账号");
            }
        } catch (Exception e) {
            // Failures are only logged, so the bean can start with no users at all.
            logger.error("初始化用户服务失败", e);
        }
    }

    private void loadFromFile() throws IOException {
        try {
            // Decoded with the platform default charset, the same one saveToFile uses when it
            // writes.
            String content = new String(Files.readAllBytes(filePath));
            if (content.trim().isEmpty()) {
                return;
            }
            
            List<User> users = objectMapper.readValue(content, 
                    objectMapper.getTypeFactory().constructCollectionType(List.class, User.class));
            
            // Non-short-circuit |= calls encodePassword for every user, not only up to the first
            // one that needed hashing.
            boolean encoded = false;
            for (User user : users) {
                encoded |= encodePassword(user);
                userMap.put(user.getUserId(), user);
            }
            // 旧文件中的明文密码散列后写回
            if (encoded) {
                // Writing back replaces the plaintext passwords in the file with their hashes.
                saveToFile();
            }
        } catch (IOException e) {
            logger.error("从文件加载用户数据失败", e);
            // 保留无法读取的文件，以免下次保存时覆盖其中的用户
            Path damaged = filePath.resolveSibling(filePath.getFileName() + "." + System.currentTimeMillis());
            // The rename keeps the unreadable file; if the move fails, the IOException is logged
            // by init.
            Files.move(filePath, damaged);
            logger.error("无法读取的用户文件已移至 {}", damaged);
        }
    }

    // 密码只以BCrypt散列保存，已散列的不再重复散列；返回是否散列了密码
    private boolean encodePassword(User user) {
        // A null password is left as it is. A plaintext "secret" does not match the pattern, so it
        // is hashed and true is returned; a stored "$2a$10$..." hash matches, so it is kept and
        // false is returned.
        if (user.getPassword() != null && !ENCODED_PASSWORD.matcher(user.getPassword()).matches()) {
            user.setPassword(passwordEncoder.encode(user.getPassword()));
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that concurrent saves write the file one at a time; each one writes every
     * user in the map.
     */
    private synchronized void saveToFile() {
        try {
            List<User> users = new ArrayList<>(userMap.values());
            String content = objectMapper.writeValueAsString(users);
            Files.write(filePath, content.getBytes());
        } catch (IOException e) {
            logger.error("保存用户数据到文件失败", e);
        }
    }

    @Override
    public void saveUser(User user) {
        // A user id and create time supplied by the caller are kept; missing ones are filled in.
        if (user.getUserId() == null) {
            user.setUserId(UUID.randomUUID().toString());
        }
        if (user.getCreateTime() == null) {
            user.setCreateTime(System.currentTimeMillis());
        }
        // A password that is already hashed is kept, so saving a loaded user again does not hash
        // its hash.
        encodePassword(user);
        // A user id already present replaces the old entry.
        userMap.put(user.getUserId(), user);
        saveToFile();
    }

    @Override
    public User getUserById(String userId) {
        return userMap.get(userId);
    }

    @Override
    public User getUserByUsername(String username) {
        // Linear scan; if two users share a username, which one is returned depends on map
        // iteration order. Returns null when none matches.
        for (User user : userMap.values()) {
            if (user.getUsername().equals(username)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public List<User> getAllUsers() {
        return new ArrayList<>(userMap.values());
    }

    @Override
    public List<User> getSubUsers(String createdBy) {
        // Only users of type "subuser"; a null createdBy returns sub-users of every creator.
        return userMap.values().stream()
                .filter(user -> "subuser".equals(user.getUserType()) && 
                        (createdBy == null || createdBy.equals(user.getCreatedBy())))
                .collect(Collectors.toList());
    }

    @Override
    public void deleteUser(String userId) {
        // The file is rewritten even when the id was not present.
        userMap.remove(userId);
        saveToFile();
    }

    @Override
    public User login(String username, String password) {
        User user = getUserByUsername(username);
        // Null for an unknown username or a null password; otherwise the encoder checks the given
        // password against the stored hash.
        if (user != null && password != null && passwordEncoder.matches(password, user.getPassword())) {
            return user;
        }
        return null;
    }
}
