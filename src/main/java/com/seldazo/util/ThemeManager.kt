/*
 * Keeps the app's light, dark or follow-system choice and one of seven accent colors in memory,
 * stores both as ints in a private SharedPreferences file, and turns them into CSS custom
 * properties and a :root stylesheet. init must run first, because it opens the preferences and
 * restores the saved values. Before init, the setters change only memory, since the null
 * preferences skip the write. isDarkMode resolves AUTO from the device's night flag, and the
 * variable maps, the generated CSS and toggleTheme all build on that answer. Accent shades are
 * derived from the six-digit hex code by integer RGB arithmetic.
 */
package com.seldazo.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import java.util.Locale

/**
 * 主题管理器
 *
 * 管理应用的深色模式下和主题色切换
 * 支持浅色、深色和跟随系统三种模式
 * 支持自定义强调色
 */
object ThemeManager {

    private const val TAG = "ThemeManager"
    private const val PREF_NAME = "ThemePreferences"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_ACCENT_COLOR = "accent_color"

    /**
     * 主题模式
     */
    enum class ThemeMode(val displayName: String, val value: Int) {
        LIGHT("浅色模式", 0),
        DARK("深色模式", 1),
        AUTO("跟随系统", 2);

        companion object {
            fun fromValue(value: Int): ThemeMode {
                // An int with no matching mode falls back to AUTO, so a bad stored value never
                // throws.
                return values().find { it.value == value } ?: AUTO
            }
        }
    }

    /**
     * 强调色
     */
    enum class AccentColor(val displayName: String, val hexCode: String, val value: Int) {
        BLUE("蓝色", "#3b82f6", 0),
        PURPLE("紫色", "#8b5cf6", 1),
        GREEN("绿色", "#10b981", 2),
        ORANGE("橙色", "#f97316", 3),
        RED("红色", "#ef4444", 4),
        PINK("粉色", "#ec4899", 5),
        TEAL("青色", "#14b8a6", 6);

        companion object {
            fun fromValue(value: Int): AccentColor {
                // Any unmatched int falls back to BLUE, just as an unknown mode falls back to
                // AUTO.
                return values().find { it.value == value } ?: BLUE
            }
        }
    }

    /**
     * Null until init runs; every read and write goes through ?. and is skipped while it is null.
     */
    private var preferences: SharedPreferences? = null
    private var currentThemeMode: ThemeMode = ThemeMode.AUTO
    private var currentAccentColor: AccentColor = AccentColor.BLUE

    /**
     * 初始化主题管理器
     *
     * @param context 应用上下文
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // 加载保存的主题模式
        val savedMode = preferences?.getInt(KEY_THEME_MODE, ThemeMode.AUTO.value)
            ?: ThemeMode.AUTO.value
        currentThemeMode = ThemeMode.fromValue(savedMode)

        // 加载保存的强调色
        val savedColor = preferences?.getInt(KEY_ACCENT_COLOR, AccentColor.BLUE.value)
            ?: AccentColor.BLUE.value
        currentAccentColor = AccentColor.fromValue(savedColor)

        Log.d(TAG, "主题初始化: ${currentThemeMode.displayName}, 强调色: ${currentAccentColor.displayName}")
    }

    /**
     * 获取当前主题模式
     *
     * @return 当前主题模式
     */
    fun getThemeMode(): ThemeMode = currentThemeMode

    /**
     * 设置主题模式
     *
     * @param context 应用上下文
     * @param mode 主题模式
     */
    fun setThemeMode(context: Context, mode: ThemeMode) {
        currentThemeMode = mode
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences?.edit()?.putInt(KEY_THEME_MODE, mode.value)?.apply()
        Log.d(TAG, "主题模式已设置为: ${mode.displayName}")
    }

    /**
     * 获取当前强调色
     *
     * @return 当前强调色
     */
    fun getAccentColor(): AccentColor = currentAccentColor

    /**
     * 设置强调色
     *
     * @param context 应用上下文
     * @param color 强调色
     */
    fun setAccentColor(context: Context, color: AccentColor) {
        currentAccentColor = color
        preferences?.edit()?.putInt(KEY_ACCENT_COLOR, color.value)?.apply()
        Log.d(TAG, "强调色已设置为: ${color.displayName}")
    }

    /**
     * 获取所有可用的主题模式
     *
     * @return 主题模式列表
     */
    fun getThemeModes(): List<ThemeMode> {
        return ThemeMode.values().toList()
    }

    /**
     * 获取所有可用的强调色
     *
     * @return 强调色列表
     */
    fun getAccentColors(): List<AccentColor> {
        return AccentColor.values().toList()
    }

    /**
     * 检查当前是否为深色模式
     *
     * @param context 应用上下文
     * @return true 表示当前是深色模式
     */
    fun isDarkMode(context: Context): Boolean {
        return when (currentThemeMode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.AUTO -> isSystemDarkMode(context)
        }
    }

    /**
     * 检查系统是否为深色模式
     *
     * @param context 应用上下文
     * @return true 表示系统是深色模式
     */
    private fun isSystemDarkMode(context: Context): Boolean {
        // Masking uiMode keeps only the night bits; any value other than NIGHT_YES, including
        // undefined, counts as light.
        return (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 获取生成的 CSS 类名
     *
     * @param context 应用上下文
     * @return CSS 类名
     */
    fun getThemeClass(context: Context): String {
        return if (isDarkMode(context)) "dark" else ""
    }

    /**
     * 获取生成的强调色 CSS 变量
     *
     * @return CSS 变量映射
     */
    fun getAccentColorVariables(): Map<String, String> {
        // For BLUE (59, 130, 246): light is #629bf7, dark and 700 are #3068c5, 600 is #3675de, and
        // 50 is "rgba(59, 130, 246, 0.05)".
        return mapOf(
            "--accent-color" to currentAccentColor.hexCode,
            "--accent-color-light" to lightenColor(currentAccentColor.hexCode, 20),
            "--accent-color-dark" to darkenColor(currentAccentColor.hexCode, 20),
            "--accent-color-50" to adjustOpacity(currentAccentColor.hexCode, 0.05f),
            "--accent-color-100" to adjustOpacity(currentAccentColor.hexCode, 0.1f),
            "--accent-color-500" to currentAccentColor.hexCode,
            "--accent-color-600" to darkenColor(currentAccentColor.hexCode, 10),
            "--accent-color-700" to darkenColor(currentAccentColor.hexCode, 20)
        )
    }

    /**
     * 获取深色模式 CSS 变量
     *
     * @return CSS 变量映射
     */
    fun getDarkModeVariables(): Map<String, String> {
        return mapOf(
            "--bg-primary" to "#111827",
            "--bg-secondary" to "#1f2937",
            "--bg-tertiary" to "#374151",
            "--text-primary" to "#f9fafb",
            "--text-secondary" to "#d1d5db",
            "--text-tertiary" to "#9ca3af",
            "--border-color" to "#374151",
            "--shadow-color" to "#000000"
        )
    }

    /**
     * 获取浅色模式 CSS 变量
     *
     * @return CSS 变量映射
     */
    fun getLightModeVariables(): Map<String, String> {
        return mapOf(
            "--bg-primary" to "#ffffff",
            "--bg-secondary" to "#f3f4f6",
            "--bg-tertiary" to "#e5e7eb",
            "--text-primary" to "#111827",
            "--text-secondary" to "#4b5563",
            "--text-tertiary" to "#6b7280",
            "--border-color" to "#e5e7eb",
            "--shadow-color" to "#000000"
        )
    }

    /**
     * 获取完整的主题 CSS 变量
     *
     * @param context 应用上下文
     * @return CSS 变量映射
     */
    fun getThemeVariables(context: Context): Map<String, String> {
        val baseVars = if (isDarkMode(context)) {
            getDarkModeVariables()
        } else {
            getLightModeVariables()
        }

        val accentVars = getAccentColorVariables()

        // The two maps share no keys, so + simply joins them; mapOf keeps insertion order, so base
        // variables come before accent ones. If a key were shared, the right-hand value would win.
        return baseVars + accentVars
    }

    /**
     * 生成完整的 CSS 样式
     *
     * @param context 应用上下文
     * @return CSS 样式字符串
     */
    fun generateThemeCSS(context: Context): String {
        val vars = getThemeVariables(context)

        val cssBuilder = StringBuilder()
        cssBuilder.append(":root {\n")

        for ((key, value) in vars) {
            // Each entry becomes one declaration line, in the map's iteration order.
            cssBuilder.append("  $key: $value;\n")
        }

        cssBuilder.append("}\n")

        // 深色模式下声明 color-scheme
        if (isDarkMode(context)) {
            // Pairs with getThemeClass, which returns "dark" under the same isDarkMode condition.
            cssBuilder.append("\n.dark {\n")
            cssBuilder.append("  color-scheme: dark;\n")
            cssBuilder.append("}\n")
        }

        return cssBuilder.toString()
    }

    /**
     * 颜色变亮
     *
     * @param hex Hex颜色代码
     * @param percent 变亮百分比
     * @return 变亮后的Hex颜色代码
     */
    private fun lightenColor(hex: String, percent: Int): String {
        val color = hexToColor(hex)
        // Each channel moves toward 255 by percent of its remaining distance, with integer
        // division truncating; red 59 at 20% gives 59 + 196*20/100 = 98.
        val r = minOf(255, color[0] + (255 - color[0]) * percent / 100)
        val g = minOf(255, color[1] + (255 - color[1]) * percent / 100)
        val b = minOf(255, color[2] + (255 - color[2]) * percent / 100)
        return colorToHex(r, g, b)
    }

    /**
     * 颜色变暗
     *
     * @param hex Hex颜色代码
     * @param percent 变暗百分比
     * @return 变暗后的Hex颜色代码
     */
    private fun darkenColor(hex: String, percent: Int): String {
        val color = hexToColor(hex)
        // Each channel is scaled toward 0 by percent of itself; green 130 at 20% gives 130 - 26 =
        // 104.
        val r = maxOf(0, color[0] - color[0] * percent / 100)
        val g = maxOf(0, color[1] - color[1] * percent / 100)
        val b = maxOf(0, color[2] - color[2] * percent / 100)
        return colorToHex(r, g, b)
    }

    /**
     * 调整透明度
     *
     * @param hex Hex颜色代码
     * @param opacity 透明度（0-1）
     * @return RGBA颜色代码
     */
    private fun adjustOpacity(hex: String, opacity: Float): String {
        val color = hexToColor(hex)
        // Locale.US keeps a dot as the decimal separator, and opacity is printed with two
        // decimals, so 0.1f becomes "0.10".
        return String.format(Locale.US, "rgba(%d, %d, %d, %.2f)", color[0], color[1], color[2], opacity)
    }

    /**
     * Hex颜色转RGB数组
     */
    private fun hexToColor(hex: String): IntArray {
        // Every '#' is removed, then at least six hex digits are required. Shorter strings throw
        // StringIndexOutOfBoundsException, non-hex ones throw NumberFormatException, and any
        // digits after the sixth are ignored.
        val color = hex.replace("#", "")
        return intArrayOf(
            color.substring(0, 2).toInt(16),
            color.substring(2, 4).toInt(16),
            color.substring(4, 6).toInt(16)
        )
    }

    /**
     * RGB转Hex颜色
     */
    private fun colorToHex(r: Int, g: Int, b: Int): String {
        // %02x pads each channel to two lowercase hex digits, so 9 becomes "09".
        return String.format("#%02x%02x%02x", r, g, b)
    }

    /**
     * 获取主题建议
     *
     * @param context 应用上下文
     * @return 主题建议文本
     */
    fun getThemeSuggestion(context: Context): String {
        // The system flag is read even when the mode is not AUTO, but only the AUTO branch uses
        // it.
        val isSystemDark = isSystemDarkMode(context)
        return when (currentThemeMode) {
            ThemeMode.LIGHT -> "当前使用浅色模式，适合日间使用"
            ThemeMode.DARK -> "当前使用深色模式，适合夜间使用，可减少眼部疲劳"
            ThemeMode.AUTO -> {
                if (isSystemDark) {
                    "当前跟随系统，系统为深色模式"
                } else {
                    "当前跟随系统，系统为浅色模式"
                }
            }
        }
    }

    /**
     * 切换主题模式
     *
     * @param context 应用上下文
     */
    fun toggleTheme(context: Context) {
        val newMode = when (currentThemeMode) {
            ThemeMode.LIGHT -> ThemeMode.DARK
            ThemeMode.DARK -> ThemeMode.LIGHT
            ThemeMode.AUTO -> {
                // 如果是自动模式，根据当前系统模式切换
                if (isSystemDarkMode(context)) {
                    ThemeMode.LIGHT
                } else {
                    ThemeMode.DARK
                }
            }
        }
        // Goes through setThemeMode, so the new mode is also saved once init has run.
        setThemeMode(context, newMode)
    }
}
