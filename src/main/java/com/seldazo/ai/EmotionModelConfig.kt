/*
 * Holds the constants shared by the detector and display code: model asset path, input shape,
 * class count, confidence threshold, interpreter options, and per-label names, icons and colours.
 * The order of EMOTION_LABELS fixes which model output index means which emotion, so it must match
 * the model's training order. The lookup helpers never fail on unknown input; they return the raw
 * key, a grey colour, or "neutral".
 */
package com.seldazo.ai

/**
 * 情绪识别模型配置
 */
object EmotionModelConfig {

    // 模型版本
    const val MODEL_VERSION = "1.0.0"

    // 模型文件名
    const val MODEL_FILE = "emotion_mobilenet.tflite"
    /**
     * Resolved relative to the app's assets by FileUtil.loadMappedFile.
     */
    const val MODEL_PATH = "models/$MODEL_FILE"

    // 输入配置
    const val INPUT_IMAGE_SIZE = 224
    /**
     * Three channels matches the R, G, B floats the detector writes for each pixel.
     */
    const val INPUT_CHANNELS = 3

    // 输出类别
    val EMOTION_LABELS = listOf(
        "angry",     // 愤怒
        "disgust",   // 厌恶
        "fear",      // 恐惧
        "happy",     // 开心
        "sad",       // 悲伤
        "surprise",  // 惊讶
        "neutral"    // 中性
    )

    // 情绪中文显示名称
    val EMOTION_DISPLAY_NAMES = mapOf(
        "angry" to "愤怒",
        "disgust" to "厌恶",
        "fear" to "恐惧",
        "happy" to "开心",
        "sad" to "悲伤",
        "surprise" to "惊讶",
        "neutral" to "平静"
    )

    // 情绪图标资源ID
    val EMOTION_ICONS = mapOf(
        "angry" to android.R.drawable.ic_menu_delete,
        "disgust" to android.R.drawable.ic_menu_delete,
        "fear" to android.R.drawable.ic_menu_delete,
        "happy" to android.R.drawable.ic_menu_call,
        "sad" to android.R.drawable.ic_menu_delete,
        "surprise" to android.R.drawable.ic_menu_edit,
        "neutral" to android.R.drawable.ic_menu_info_details
    )

    // 情绪颜色
    val EMOTION_COLORS = mapOf(
        "angry" to "#FF4444",
        "disgust" to "#8B4513",
        "fear" to "#FF8C00",
        "happy" to "#FFD700",
        "sad" to "#4169E1",
        "surprise" to "#FF69B4",
        "neutral" to "#808080"
    )

    // 模型参数
    const val NUM_CLASSES = 7

    // 置信度阈值
    const val MIN_CONFIDENCE_THRESHOLD = 0.3f

    // 推理配置
    const val USE_GPU = false
    /**
     * Passed to Interpreter.Options when the detector loads the model.
     */
    const val NUM_THREADS = 4
    const val USE_NNAPI = true

    /**
     * 模型元数据
     */
    data class ModelMetadata(
        val version: String = MODEL_VERSION,
        val fileName: String = MODEL_FILE,
        val inputSize: Int = INPUT_IMAGE_SIZE,
        val numClasses: Int = NUM_CLASSES,
        val numThreads: Int = NUM_THREADS,
        val useNNAPI: Boolean = USE_NNAPI,
        val useGPU: Boolean = USE_GPU
    )

    /**
     * Each call builds a new instance whose fields all take the constants above as defaults.
     */
    fun getModelMetadata() = ModelMetadata()

    /**
     * 获取情绪显示名称
     */
    fun getEmotionDisplayName(emotion: String): String {
        /**
         * Unknown keys come back unchanged, so a label shows as itself rather than being dropped.
         */
        return EMOTION_DISPLAY_NAMES[emotion] ?: emotion
    }

    /**
     * 获取情绪颜色
     */
    fun getEmotionColor(emotion: String): String {
        // The fallback is the same grey used for "neutral".
        return EMOTION_COLORS[emotion] ?: "#808080"
    }

    /**
     * 验证情绪标签是否有效
     */
    fun isValidEmotion(emotion: String): Boolean {
        return EMOTION_LABELS.contains(emotion)
    }

    /**
     * 获取情绪索引
     */
    fun getEmotionIndex(emotion: String): Int {
        // 6 is the position of "neutral" in EMOTION_LABELS, so an unknown label such as "bored"
        // maps to neutral's index.
        return EMOTION_LABELS.indexOf(emotion).takeIf { it >= 0 } ?: 6
    }

    /**
     * 获取情绪标签
     */
    fun getEmotionLabel(index: Int): String {
        // Any index outside 0..6, such as -1 or 7, gives "neutral".
        return EMOTION_LABELS.getOrNull(index) ?: "neutral"
    }
}
