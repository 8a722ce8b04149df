/*
 * Declares user account operations: saving, looking up by id or by username, listing all users or
 * the sub-accounts of one creator, deleting, and checking a username together with its password.
 */
package com.example.wechatpay.service;

import com.example.wechatpay.model.User;

import java.util.List;

public interface UserService {

    /**
     * 保存用户
     */
    void saveUser(User user);

    /**
     * 根据用户ID获取用户
     */
    User getUserById(String userId);

    /**
     * 根据用户名获取用户
     */
    User getUserByUsername(String username);

    /**
     * 获取所有用户
     */
    List<User> getAllUsers();

    /**
     * 获取指定管理员创建的所有子账号
     */
    List<User> getSubUsers(String adminId);

    /**
     * 删除用户
     */
    void deleteUser(String userId);

    /**
     * 验证用户名和密码
     */
    User login(String username, String password);
}
