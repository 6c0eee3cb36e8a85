/*
 * Reports whether any download task is still running or queued. It reads TaskStore.INSTANCE.all()
 * through reflection and compares the text of each task's getStatus.
 */
package com.mitato.patch;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 通过反射查询 TaskStore 中是否还有活动任务.
 */
public final class XNotify {

    /** 有 RUNNING/QUEUED 任务时返回 true; 查询失败时也返回 true */
    public static boolean hasActiveTasks() {
        try {
            Class<?> storeClass = Class.forName("com.mitato.downloader.engine.TaskStore");
            Object store = storeClass.getField("INSTANCE").get(null);
            Object listObj = storeClass.getMethod("all").invoke(store);
            // Any failure, such as a non-list result or a missing getStatus, counts as active, so
            // a lookup that did not work never reports idle.
            if (!(listObj instanceof List<?>)) return true;
            for (Object task : (List<?>) listObj) {
                if (task == null) continue;
                Method getStatus = task.getClass().getMethod("getStatus");
                Object status = getStatus.invoke(task);
                // A task with a null status is skipped and does not count as active.
                if (status == null) continue;
                String name = String.valueOf(status);
                if ("RUNNING".equals(name) || "QUEUED".equals(name)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
