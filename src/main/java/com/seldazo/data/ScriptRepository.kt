/*
 * Runs every script read and write through the database's script DAO, switching each call to the
 * IO dispatcher so callers can use it from any coroutine. Most methods pass straight through, but
 * updates get a fresh updatedAt first. Recommendation maps an emotion and a scenario to one
 * category and loads that category's scripts. initDefaultScripts seeds twelve built-in scripts, so
 * call it before expecting recommendations; an empty table gives empty lists.
 */
package com.seldazo.data

import android.content.Context
import android.util.Log
import com.seldazo.data.entities.ScriptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 话术仓库
 * 管理和检索直播间对话话术
 */
class ScriptRepository(private val context: Context) {

    private val database = AppDatabase.getInstance(context)
    /**
     * Public, so callers can reach the DAO directly and skip the IO dispatcher switch used below.
     */
    val scriptDao = database.scriptDao()

    /**
     * 获取所有话术
     */
    suspend fun getAllScripts(): List<ScriptEntity> {
        // Each method uses this pattern: the blocking DAO call runs on the IO dispatcher, not on
        // the caller's thread.
        return withContext(Dispatchers.IO) {
            scriptDao.getAllScripts()
        }
    }

    /**
     * 按分类获取话术
     */
    suspend fun getScriptsByCategory(category: String): List<ScriptEntity> {
        return withContext(Dispatchers.IO) {
            scriptDao.getScriptsByCategory(category)
        }
    }

    /**
     * 添加话术
     */
    suspend fun addScript(content: String, category: String, tags: String = ""): Long {
        // Only content, category and tags are set here; other fields come from ScriptEntity's
        // defaults, and the Long from insertScript is returned unchanged.
        return withContext(Dispatchers.IO) {
            scriptDao.insertScript(
                ScriptEntity(
                    content = content,
                    category = category,
                    tags = tags
                )
            )
        }
    }

    /**
     * 更新话术
     */
    suspend fun updateScript(script: ScriptEntity) {
        withContext(Dispatchers.IO) {
            // Sets updatedAt to the current epoch milliseconds on a copy before writing, so
            // callers never set it themselves.
            scriptDao.updateScript(script.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * 删除话术
     */
    suspend fun deleteScript(script: ScriptEntity) {
        withContext(Dispatchers.IO) {
            scriptDao.deleteScript(script)
        }
    }

    /**
     * 搜索话术
     */
    suspend fun searchScripts(keyword: String): List<ScriptEntity> {
        return withContext(Dispatchers.IO) {
            scriptDao.searchScripts(keyword)
        }
    }

    /**
     * 根据当前直播场景推荐话术
     */
    suspend fun getRecommendedScriptsForScenario(
        scenario: String,
        emotion: String
    ): List<ScriptEntity> {
        return withContext(Dispatchers.IO) {
            // 根据情绪和场景推荐不同话术
            val category = when {
                emotion == "happy" -> "促单"
                emotion == "sad" -> "鼓励"
                emotion == "tired" -> "激励"
                scenario == "产品介绍" -> "互动"
                scenario == "互动问答" -> "互动"
                scenario == "开场讲解" -> "开场"
                scenario == "逼单话术" -> "逼单"
                else -> "通用"
            }
            scriptDao.getScriptsByCategory(category)
        }
    }

    /**
     * 初始化默认话术（内置话术库）
     */
    suspend fun initDefaultScripts() {
        withContext(Dispatchers.IO) {
            // 检查是否已加载默认话术
            val existing = scriptDao.getAllScripts()
            // Any existing row, even a user-added one, skips seeding. If every script is later
            // deleted, the next call seeds the defaults again.
            if (existing.isNotEmpty()) {
                return@withContext
            }

            val defaultScripts = listOf(
                ScriptEntity(content = "欢迎新进来的宝宝们，点点关注不迷路", category = "开场", tags = ""),
                ScriptEntity(content = "今天给大家带来的是我们的新品", category = "开场", tags = ""),
                ScriptEntity(content = "有没有宝宝喜欢这个颜色的？喜欢的打1", category = "互动", tags = "问答"),
                ScriptEntity(content = "宝宝们觉得这个价格怎么样？觉得合适的打2", category = "互动", tags = "问答"),
                ScriptEntity(content = "感谢这位宝宝的信任，已经为您安排发货", category = "感谢", tags = "粉丝"),
                ScriptEntity(content = "感谢宝宝们的支持，我们会继续努力", category = "感谢", tags = "粉丝"),
                ScriptEntity(content = "这个价格只有今天有，明天就恢复原价了", category = "促单", tags = "限时"),
                ScriptEntity(content = "3、2、1，上链接", category = "促单", tags = "限时"),
                ScriptEntity(content = "还剩最后5单，错过今天就没有这个价格了", category = "逼单", tags = "稀缺"),
                ScriptEntity(content = "今天的福利只有最后10单，拼手速的时候到了", category = "逼单", tags = "稀缺"),
                ScriptEntity(content = "不要犹豫，现在下单立省50元", category = "逼单", tags = "优惠"),
                ScriptEntity(content = "这个产品现在下单，明天就能收到", category = "通用", tags = "物流")
            )

            // Rows are inserted one at a time. If this stops partway, the table is no longer
            // empty, so later calls skip seeding.
            defaultScripts.forEach { script ->
                scriptDao.insertScript(script)
            }

            Log.d("ScriptRepository", "已初始化${defaultScripts.size}条默认话术")
        }
    }
}
