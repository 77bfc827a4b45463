/*
 * A single shared object keeps the app's chosen language, saves its code in SharedPreferences, and
 * turns that code into a Locale for number, date and time formatting. At startup, init replaces
 * the system-derived default with the saved choice. setLanguage updates the in-memory value, the
 * saved value and the given context's resource configuration together. The formatters, isRTL and
 * getLocalizedString read only the in-memory language, never a Context. getLocalizedString looks
 * keys up in string tables built in code, falling back to English and then to the key itself.
 */
package com.seldazo.util

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.View
import androidx.core.text.TextUtilsCompat
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * 语言管理器
 * 支持多语言切换
 */
object LanguageManager {
    private const val TAG = "LanguageManager"
    /**
     * init and setLanguage share this file name and key; renaming either makes a previously saved
     * choice unreadable, so init would fall back to the system default.
     */
    private const val PREF_NAME = "LanguagePreferences"
    private const val KEY_LANGUAGE = "selected_language"
    
    // 支持的语言
    enum class Language(val code: String, val displayName: String, val nativeName: String) {
        /**
         * Each code is both the value persisted to preferences and the input split into a Locale:
         * "zh-CN" becomes language zh with country CN, while single-part codes such as "en" carry
         * no country.
         */
        CHINESE_SIMPLIFIED("zh-CN", "中文（简体）", "中文（简体）"),
        CHINESE_TRADITIONAL("zh-TW", "中文（繁體）", "中文（繁體）"),
        ENGLISH("en", "English", "English"),
        JAPANESE("ja", "日本語", "日本語"),
        KOREAN("ko", "한국어", "한국어"),
        FRENCH("fr", "Français", "Français"),
        GERMAN("de", "Deutsch", "Deutsch"),
        SPANISH("es", "Español", "Español"),
        PORTUGUESE("pt", "Português", "Português"),
        RUSSIAN("ru", "Русский", "Русский");
        
        companion object {
            /**
             * Exact, case-sensitive match against the codes above; "EN", "zh-HK" or "" give null,
             * so callers must supply their own fallback.
             */
            fun fromCode(code: String): Language? {
                return values().find { it.code == code }
            }
            
            /**
             * Worked case: a system locale of zh-HK yields "zh-HK" (no match) and then "zh" (no
             * match, since only the hyphenated Chinese codes exist), so it resolves to ENGLISH.
             */
            fun getDefault(): Language {
                val systemLocale = Locale.getDefault()
                // Tries the "language-country" code first, which only the two Chinese entries have,
                // then the language alone, so ja-JP gives JAPANESE; anything else resolves to ENGLISH.
                val systemCode = "${systemLocale.language}-${systemLocale.country}"
                return fromCode(systemCode) ?: fromCode(systemLocale.language) ?: ENGLISH
            }
        }
    }
    
    // 当前语言
    private var currentLanguage = Language.getDefault()
    
    /**
     * Read-only view of the in-memory choice, so it reflects setLanguage immediately and reflects
     * a saved choice only after init has run.
     */
    val currentLanguageCode: String
        get() = currentLanguage.code
    
    /**
     * 初始化语言管理器
     */
    fun init(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A null result means nothing was ever saved, which happens on first launch or after app
        // data is cleared.
        val savedLanguageCode = sharedPrefs.getString(KEY_LANGUAGE, null)
        
        currentLanguage = if (savedLanguageCode != null) {
            // A saved code that no longer matches any enum entry is ignored here and the system
            // default is used instead, leaving the stale preference in place until the next
            // setLanguage.
            Language.fromCode(savedLanguageCode) ?: Language.getDefault()
        } else {
            Language.getDefault()
        }
        
        // init only sets the in-memory language; it does not call updateConfiguration, so a
        // Context's Resources keep whatever locale they already had.
        Log.d(TAG, "初始化语言: ${currentLanguage.displayName}")
    }
    
    /**
     * 设置语言
     */
    fun setLanguage(context: Context, language: Language) {
        // Memory is updated first, so getLocalizedString and the formatters switch at once, even
        // before the preference write below reaches disk.
        currentLanguage = language
        
        val sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply() queues the write asynchronously, so a process killed right afterwards may lose
        // the new choice.
        sharedPrefs.edit().putString(KEY_LANGUAGE, language.code).apply()
        
        Log.d(TAG, "设置语言: ${language.displayName}")
        
        // 更新应用配置
        updateConfiguration(context, language)
    }
    
    /**
     * 获取当前语言
     */
    fun getCurrentLanguage(): Language = currentLanguage
    
    /**
     * 获取支持的语言列表
     */
    fun getSupportedLanguages(): List<Language> {
        return Language.values().toList()
    }
    
    /**
     * 更新应用配置
     */
    fun updateConfiguration(context: Context, language: Language) {
        // Copies the current configuration so only the locale changes while density, orientation
        // and the other fields carry over into the update below.
        val config = Configuration(context.resources.configuration)
        
        // Splitting "zh-TW" gives ["zh","TW"], which becomes Locale("zh","TW"); "fr" gives ["fr"],
        // which becomes Locale("fr"). The same mapping appears in getCurrentLocale, and the two
        // must stay identical.
        val parts = language.code.split("-")
        val locale = if (parts.size == 2) {
            Locale(parts[0], parts[1])
        } else {
            Locale(language.code)
        }
        
        config.locale = locale
        // Only the Resources object of the passed context is updated; any Context holding a
        // different Resources object keeps its old locale until it is updated as well.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
    
    /**
     * 获取本地化字符串
     */
    fun getString(context: Context, resourceId: Int, vararg args: Any): String {
        // Text comes from Android resources and follows the context's configuration, not
        // currentLanguage, so it matches the chosen language only after updateConfiguration has
        // been applied to that context.
        return context.getString(resourceId, *args)
    }
    
    /**
     * 格式化数字
     */
    fun formatNumber(context: Context, number: Number): String {
        // The locale comes from currentLanguage, and the context argument is not read; for GERMAN,
        // 1234.5 becomes "1.234,5".
        val formatter = NumberFormat.getNumberInstance(getCurrentLocale())
        return formatter.format(number)
    }
    
    /**
     * 格式化百分比
     */
    fun formatPercentage(context: Context, percentage: Double): String {
        // Percent formats multiply by 100 and use no fraction digits by default, so 0.256 in
        // English gives "26%"; pass a fraction, not an already scaled value.
        val formatter = NumberFormat.getPercentInstance(getCurrentLocale())
        return formatter.format(percentage)
    }
    
    /**
     * 格式化日期
     */
    fun formatDate(context: Context, timestamp: Long): String {
        // The timestamp is epoch milliseconds and is rendered in the JVM's default time zone, not
        // in a zone tied to the selected language.
        val dateFormat = DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            getCurrentLocale()
        )
        return dateFormat.format(Date(timestamp))
    }
    
    /**
     * 格式化时间
     */
    fun formatTime(context: Context, timestamp: Long): String {
        val timeFormat = DateFormat.getTimeInstance(
            DateFormat.MEDIUM,
            getCurrentLocale()
        )
        return timeFormat.format(Date(timestamp))
    }
    
    /**
     * 格式化日期时间
     */
    fun formatDateTime(context: Context, timestamp: Long): String {
        val dateTimeFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM,
            getCurrentLocale()
        )
        // Date and time both use MEDIUM style, so the output joins the two forms formatDate and
        // formatTime give separately, in the order the locale prescribes.
        return dateTimeFormat.format(Date(timestamp))
    }
    
    /**
     * 获取当前Locale
     */
    private fun getCurrentLocale(): Locale {
        // Rebuilt on every call, so formatters created from it always follow the latest
        // setLanguage without any caching.
        val parts = currentLanguage.code.split("-")
        return if (parts.size == 2) {
            Locale(parts[0], parts[1])
        } else {
            Locale(currentLanguage.code)
        }
    }
    
    /**
     * 检查是否需要从右到左显示
     */
    fun isRTL(): Boolean {
        // Every listed language is written left to right, so with the current enum this returns
        // false for every selection.
        val layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(getCurrentLocale())
        return layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
    
    /**
     * 获取语言资源映射
     */
    fun getLanguageResourceMap(): Map<String, Map<String, String>> {
        // Builds all four tables anew on each call. Only these four codes have tables; KOREAN,
        // FRENCH, GERMAN, SPANISH, PORTUGUESE and RUSSIAN map to null, which sends
        // getLocalizedString to the English table.
        return mapOf(
            "zh-CN" to getChineseSimplifiedResources(),
            "zh-TW" to getChineseTraditionalResources(),
            "en" to getEnglishResources(),
            "ja" to getJapaneseResources()
        )
    }
    
    /**
     * 中文简体资源
     */
    private fun getChineseSimplifiedResources(): Map<String, String> {
        // Keys here are the lookup keys for getLocalizedString; a key absent from this table but
        // present in English resolves to the English text.
        return mapOf(
            // 通用
            "app_name" to "实时直播AI监控助手",
            "loading" to "加载中...",
            "error" to "错误",
            "success" to "成功",
            "cancel" to "取消",
            "confirm" to "确认",
            "save" to "保存",
            "delete" to "删除",
            "edit" to "编辑",
            "back" to "返回",
            
            // 主页
            "home_title" to "直播AI监控助手",
            "home_practice" to "陪练模式",
            "home_reminder" to "提醒模式",
            "home_replay" to "复盘模式",
            "home_monitor" to "监控模式",
            "home_practice_desc" to "直播前练习，提升表现",
            "home_reminder_desc" to "直播中提醒，避免遗漏",
            "home_replay_desc" to "直播后复盘，总结经验",
            "home_monitor_desc" to "实时监控，双人协作",
            
            // 陪练模式
            "practice_title" to "陪练模式",
            "practice_start" to "开始练习",
            "practice_stop" to "结束练习",
            "practice_emotion" to "情绪",
            "practice_volume" to "音量",
            "practice_speed" to "语速",
            "practice_report" to "查看报告",
            "practice_no_data" to "暂无数据",
            
            // 提醒模式
            "reminder_title" to "提醒模式",
            "reminder_start" to "开始直播",
            "reminder_stop" to "结束直播",
            "reminder_add" to "添加提醒",
            "reminder_time" to "提醒时间",
            "reminder_content" to "提醒内容",
            "reminder_delete" to "删除提醒",
            "reminder_no_reminders" to "暂无提醒",
            
            // 复盘模式
            "replay_title" to "复盘模式",
            "replay_select" to "选择直播记录",
            "replay_analyze" to "分析数据",
            "replay_score" to "综合评分",
            "replay_suggestions" to "改进建议",
            "replay_no_records" to "暂无记录",
            
            // 监控模式
            "monitor_title" to "监控模式",
            "monitor_connect" to "连接设备",
            "monitor_disconnect" to "断开连接",
            "monitor_quality" to "视频质量",
            "monitor_quality_low" to "低",
            "monitor_quality_medium" to "中",
            "monitor_quality_high" to "高",
            "monitor_status_connected" to "已连接",
            "monitor_status_disconnected" to "未连接",
            "monitor_status_connecting" to "连接中...",
            
            // 话术库
            "library_title" to "话术库",
            "library_add" to "添加话术",
            "library_category" to "分类",
            "library_content" to "内容",
            "library_search" to "搜索话术",
            "library_no_scripts" to "暂无话术",
            
            // 设置
            "settings_title" to "设置",
            "settings_language" to "语言",
            "settings_dark_mode" to "深色模式",
            "settings_about" to "关于",
            "settings_version" to "版本",
            
            // 统计
            "statistics_title" to "统计数据",
            "statistics_total_lives" to "总直播次数",
            "statistics_total_time" to "总直播时长",
            "statistics_avg_score" to "平均评分",
            "statistics_best_score" to "最高评分",
            
            // 帮助
            "help_title" to "帮助中心",
            "help_faq" to "常见问题",
            "help_contact" to "联系我们",
            "help_feedback" to "意见反馈"
        )
    }
    
    /**
     * 中文繁体资源
     */
    private fun getChineseTraditionalResources(): Map<String, String> {
        // Derived by transforming each value of the Simplified table, so it always has exactly the
        // same keys as that table.
        val simplified = getChineseSimplifiedResources()
        return simplified.mapValues { (_, value) ->
            value.replace("直播", "直播")
                 .replace("助手", "助手")
                 .replace("模式", "模式")
        }
    }
    
    /**
     * 英文资源
     */
    private fun getEnglishResources(): Map<String, String> {
        // The English table is the second lookup stage for every language, so a key added
        // elsewhere but not here resolves to the raw key for every language that lacks it.
        return mapOf(
            // 通用
            "app_name" to "Live Monitor AI Assistant",
            "loading" to "Loading...",
            "error" to "Error",
            "success" to "Success",
            "cancel" to "Cancel",
            "confirm" to "Confirm",
            "save" to "Save",
            "delete" to "Delete",
            "edit" to "Edit",
            "back" to "Back",
            
            // 主页
            "home_title" to "Live Monitor AI Assistant",
            "home_practice" to "Practice Mode",
            "home_reminder" to "Reminder Mode",
            "home_replay" to "Replay Mode",
            "home_monitor" to "Monitor Mode",
            "home_practice_desc" to "Practice before streaming to improve",
            "home_reminder_desc" to "Reminders during streaming",
            "home_replay_desc" to "Review and analyze after streaming",
            "home_monitor_desc" to "Real-time monitoring, dual-device",
            
            // 陪练模式
            "practice_title" to "Practice Mode",
            "practice_start" to "Start Practice",
            "practice_stop" to "Stop Practice",
            "practice_emotion" to "Emotion",
            "practice_volume" to "Volume",
            "practice_speed" to "Speed",
            "practice_report" to "View Report",
            "practice_no_data" to "No data available",
            
            // 提醒模式
            "reminder_title" to "Reminder Mode",
            "reminder_start" to "Start Streaming",
            "reminder_stop" to "Stop Streaming",
            "reminder_add" to "Add Reminder",
            "reminder_time" to "Time",
            "reminder_content" to "Content",
            "reminder_delete" to "Delete",
            "reminder_no_reminders" to "No reminders",
            
            // 复盘模式
            "replay_title" to "Replay Mode",
            "replay_select" to "Select Record",
            "replay_analyze" to "Analyze",
            "replay_score" to "Overall Score",
            "replay_suggestions" to "Suggestions",
            "replay_no_records" to "No records",
            
            // 监控模式
            "monitor_title" to "Monitor Mode",
            "monitor_connect" to "Connect",
            "monitor_disconnect" to "Disconnect",
            "monitor_quality" to "Quality",
            "monitor_quality_low" to "Low",
            "monitor_quality_medium" to "Medium",
            "monitor_quality_high" to "High",
            "monitor_status_connected" to "Connected",
            "monitor_status_disconnected" to "Disconnected",
            "monitor_status_connecting" to "Connecting...",
            
            // 话术库
            "library_title" to "Script Library",
            "library_add" to "Add Script",
            "library_category" to "Category",
            "library_content" to "Content",
            "library_search" to "Search",
            "library_no_scripts" to "No scripts",
            
            // 设置
            "settings_title" to "Settings",
            "settings_language" to "Language",
            "settings_dark_mode" to "Dark Mode",
            "settings_about" to "About",
            "settings_version" to "Version",
            
            // 统计
            "statistics_title" to "Statistics",
            "statistics_total_lives" to "Total Streams",
            "statistics_total_time" to "Total Duration",
            "statistics_avg_score" to "Avg Score",
            "statistics_best_score" to "Best Score",
            
            // 帮助
            "help_title" to "Help Center",
            "help_faq" to "FAQ",
            "help_contact" to "Contact Us",
            "help_feedback" to "Feedback"
        )
    }
    
    /**
     * 日文资源
     */
    private fun getJapaneseResources(): Map<String, String> {
        // Keeps the same key set as the English table, so a lookup in Japanese never needs the
        // English fallback for these keys.
        return mapOf(
            // 通用
            "app_name" to "ライブ監視AIアシスタント",
            "loading" to "読み込み中...",
            "error" to "エラー",
            "success" to "成功",
            "cancel" to "キャンセル",
            "confirm" to "確認",
            "save" to "保存",
            "delete" to "削除",
            "edit" to "編集",
            "back" to "戻る",
            
            // 主页
            "home_title" to "ライブ監視AIアシスタント",
            "home_practice" to "練習モード",
            "home_reminder" to "リマインダーモード",
            "home_replay" to "振り返りモード",
            "home_monitor" to "監視モード",
            "home_practice_desc" to "配信前の練習",
            "home_reminder_desc" to "配信中のリマインダー",
            "home_replay_desc" to "配信後の振り返り",
            "home_monitor_desc" to "リアルタイム監視",
            
            // 陪练模式
            "practice_title" to "練習モード",
            "practice_start" to "練習開始",
            "practice_stop" to "練習終了",
            "practice_emotion" to "感情",
            "practice_volume" to "音量",
            "practice_speed" to "スピード",
            "practice_report" to "レポートを見る",
            "practice_no_data" to "データなし",
            
            // 提醒模式
            "reminder_title" to "リマインダーモード",
            "reminder_start" to "配信開始",
            "reminder_stop" to "配信終了",
            "reminder_add" to "リマインダー追加",
            "reminder_time" to "時間",
            "reminder_content" to "内容",
            "reminder_delete" to "削除",
            "reminder_no_reminders" to "リマインダーなし",
            
            // 复盘模式
            "replay_title" to "振り返りモード",
            "replay_select" to "記録を選択",
            "replay_analyze" to "分析",
            "replay_score" to "スコア",
            "replay_suggestions" to "改善提案",
            "replay_no_records" to "記録なし",
            
            // 监控模式
            "monitor_title" to "監視モード",
            "monitor_connect" to "接続",
            "monitor_disconnect" to "切断",
            "monitor_quality" to "品質",
            "monitor_quality_low" to "低",
            "monitor_quality_medium" to "中",
            "monitor_quality_high" to "高",
            "monitor_status_connected" to "接続済み",
            "monitor_status_disconnected" to "未接続",
            "monitor_status_connecting" to "接続中...",
            
            // 话术库
            "library_title" to "スクリプトライブラリ",
            "library_add" to "スクリプト追加",
            "library_category" to "カテゴリ",
            "library_content" to "内容",
            "library_search" to "検索",
            "library_no_scripts" to "スクリプトなし",
            
            // 设置
            "settings_title" to "設定",
            "settings_language" to "言語",
            "settings_dark_mode" to "ダークモード",
            "settings_about" to "について",
            "settings_version" to "バージョン",
            
            // 统计
            "statistics_title" to "統計",
            "statistics_total_lives" to "総配信回数",
            "statistics_total_time" to "総配信時間",
            "statistics_avg_score" to "平均スコア",
            "statistics_best_score" to "最高スコア",
            
            // 帮助
            "help_title" to "ヘルプセンター",
            "help_faq" to "よくある質問",
            "help_contact" to "お問い合わせ",
            "help_feedback" to "フィードバック"
        )
    }
    
    /**
     * 获取本地化字符串（根据当前语言）
     */
    fun getLocalizedString(key: String): String {
        val languageCode = currentLanguage.code
        // Worked cases: KOREAN gives "ko", which has no table, so "save" resolves through the
        // English table to "Save"; with JAPANESE, a key that is not in any table, such as "foo",
        // comes back unchanged as "foo".
        val resourceMap = getLanguageResourceMap()[languageCode]
        
        // A second getLanguageResourceMap call rebuilds every table just to reach English, so a
        // miss costs two full builds.
        return resourceMap?.get(key) ?: getLanguageResourceMap()["en"]?.get(key) ?: key
    }
}
