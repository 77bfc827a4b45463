package com.seldazo.models

// 提醒规则数据模型
data class ReminderRule(
    val type: String,               // 提醒类型
    val title: String,
    val content: String,            // 提醒内容
    val interval: Int = 30,         // 间隔时间
    val enabled: Boolean = true
)
