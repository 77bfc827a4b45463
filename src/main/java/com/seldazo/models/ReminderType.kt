package com.seldazo.models

// 提醒类型枚举
enum class ReminderType {
    /**
     * ReminderRule.type is a String, so these names are not enforced there.
     */
    PERIODIC,       // 定时提醒
    INTERACTION,    // 互动倡议

    LINK,           // 上链接提醒
    PRICE,          // 控价提醒
    CUSTOM          // 自定义提醒
}
