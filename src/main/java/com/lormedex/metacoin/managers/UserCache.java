/*
 * Keeps the UserInfo of loaded players in memory and finds it by UUID or by case-insensitive name
 * through a linear scan. The backing CopyOnWriteArrayList copies itself on every write, so
 * iteration never throws ConcurrentModificationException.
 */
package com.lormedex.metacoin.managers;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.db.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserCache {

    private final Gettoni plugin;
    private Map<String, UserInfo> userInfoMap;

    public UserCache(@NotNull Gettoni plugin) {
        this.plugin = plugin;
        this.userInfoMap = new HashMap<>();
    }

    private final List<UserInfo> userCache = new CopyOnWriteArrayList<>();

    public void addUserInfo(@NotNull UserInfo userInfo) {
        // No duplicate check is made; a second add for the same UUID leaves two entries, and
        // lookups return the earlier one.
        userCache.add(userInfo);
    }

    public void replaceUserInfo(@NotNull UserInfo userInfo) {
        // Replaces every entry with the same UUID; if none exists, nothing is added.
        userCache.replaceAll(u -> u.getUuid().equals(userInfo.getUuid()) ? userInfo : u);
    }

    @Nullable
    public UserInfo getUserInfo(@NotNull UUID uuid) {
        try {
            return userCache.stream().filter(it -> it.getUuid().equals(uuid)).findFirst().orElse(null);
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Nullable
    public UserInfo getUserInfoByName(@NotNull String name) {
        try {
            return userCache.stream().filter(it -> it.getPlayer().equalsIgnoreCase(name)).findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void unloadUser(UUID uniqueId) {
        // Removes all entries for that UUID, including any duplicates.
        userCache.removeIf(it -> it.getUuid().equals(uniqueId));
    }

}
