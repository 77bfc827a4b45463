/*
 * Classifies the emotion in a Bitmap, either by running a TensorFlow Lite model or, if loading
 * that model failed, by a brightness heuristic. Construction loads the model at once, and detect
 * then routes each call by the loaded flag and the interpreter; detectBatch just maps detect over
 * a list. Input size, channel count, label order, threshold and interpreter options all come from
 * EmotionModelConfig, so the model's tensor shapes must match those constants. After release the
 * interpreter is closed, and every later call uses the heuristic.
 */
package com.seldazo.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.seldazo.models.EmotionResult
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EmotionDetector(private val context: Context) {

    /**
     * Non-null only after a successful load and until release, which closes it and sets it back to
     * null.
     */
    private var interpreter: Interpreter? = null
    private var isModelLoaded = false
    private val tag = "EmotionDetector"

    // 图像预处理器 - 使用配置中的尺寸
    private val imageProcessor = ImageProcessor.Builder()
        .add(ResizeOp(EmotionModelConfig.INPUT_IMAGE_SIZE,
            EmotionModelConfig.INPUT_IMAGE_SIZE,
            ResizeOp.ResizeMethod.BILINEAR))
        .build()

    /**
     * Runs during construction, so a missing or bad model file never makes the constructor throw;
     * it only leaves the detector in heuristic mode.
     */
    init {
        loadModel()
    }

    private fun loadModel() {
        try {
            Log.d(tag, "开始加载情绪识别模型...")

            // 加载模型文件
            val modelBuffer = FileUtil.loadMappedFile(context, EmotionModelConfig.MODEL_PATH)

            // 创建解释器选项
            val options = Interpreter.Options().apply {
                setNumThreads(EmotionModelConfig.NUM_THREADS)
                setUseNNAPI(EmotionModelConfig.USE_NNAPI)
            }

            // 创建真正的 TFLite 解释器
            interpreter = Interpreter(modelBuffer, options)
            // Set only after the Interpreter constructor returned, so an exception while mapping
            // the file or building the interpreter leaves it false.
            isModelLoaded = true

            val metadata = EmotionModelConfig.getModelMetadata()
            Log.d(tag, "情绪模型加载成功 - 版本: ${metadata.version}")
            Log.d(tag, "模型配置: 输入尺寸=${metadata.inputSize}, 类别数=${metadata.numClasses}")

        } catch (e: Exception) {
            Log.e(tag, "情绪模型加载失败，将使用模拟模式", e)
            Log.w(tag, "请将模型文件放置在: ${EmotionModelConfig.MODEL_PATH}")
            isModelLoaded = false
        }
    }

    fun detect(image: Bitmap): EmotionResult {
        // Both checks are needed because release clears the interpreter and the flag, and a failed
        // load leaves both unset.
        return if (isModelLoaded && interpreter != null) {
            detectWithModel(image)
        } else {
            detectWithSimulation(image)
        }
    }

    private fun detectWithModel(image: Bitmap): EmotionResult {
        return try {
            // 1. 预处理图像
            val tensorImage = TensorImage()
            tensorImage.load(image)
            // ResizeOp scales to 224x224 with bilinear sampling, stretching when the source aspect
            // ratio differs.
            val processedImage = imageProcessor.process(tensorImage)

            // 2. 准备输入
            val imageSize = EmotionModelConfig.INPUT_IMAGE_SIZE
            val numChannels = EmotionModelConfig.INPUT_CHANNELS

            // One float32 per channel per pixel: 4 * 224 * 224 * 3 = 602,112 bytes.
            val inputBuffer = ByteBuffer.allocateDirect(
                Float.SIZE_BYTES * imageSize * imageSize * numChannels // float32
            )
            // TFLite reads float tensors in the device's native byte order, so a big-endian
            // default buffer would feed it scrambled values.
            inputBuffer.order(ByteOrder.nativeOrder())

            // 将图像数据写入 buffer（归一化到 [0, 1]）
            inputBuffer.rewind()
            val pixels = IntArray(imageSize * imageSize)
            // The stride equals the width, so rows are packed with no gaps into the 224*224 array.
            processedImage.bitmap.getPixels(pixels, 0, imageSize, 0, 0, imageSize, imageSize)

            // Writes channels interleaved per pixel (R, G, B) and drops alpha; for example
            // 0xFF336699 becomes 0.2, 0.4, 0.6.
            for (pixel in pixels) {
                // 提取 RGB 通道并归一化
                inputBuffer.putFloat(((pixel shr 16) and 0xFF) / 255.0f)  // R
                inputBuffer.putFloat(((pixel shr 8) and 0xFF) / 255.0f)   // G
                inputBuffer.putFloat((pixel and 0xFF) / 255.0f)           // B
            }

            // 3. 准备输出
            val numClasses = EmotionModelConfig.NUM_CLASSES
            // Shape [1][NUM_CLASSES] matches a single-image batch with 7 scores, in EMOTION_LABELS
            // order.
            val outputBuffer = Array(1) { FloatArray(numClasses) }

            // 4. 运行推理
            interpreter?.run(inputBuffer, outputBuffer)

            // 5. 解析结果
            val scores = outputBuffer[0]
            // On ties maxByOrNull keeps the first highest index; the fallback applies only if the
            // score array is empty.
            val maxIndex = scores.indices.maxByOrNull { scores[it] } ?: EmotionModelConfig.getEmotionIndex("neutral") // 默认 neutral
            val maxConfidence = scores[maxIndex]

            // 6. 应用置信度阈值
            val finalEmotion = if (maxConfidence < EmotionModelConfig.MIN_CONFIDENCE_THRESHOLD) {
                // For example, a top score of 0.25 on "angry" yields label "neutral" but keeps
                // confidence 0.25 and the raw scores.
                EmotionModelConfig.getEmotionLabel(EmotionModelConfig.getEmotionIndex("neutral"))  // 默认 neutral
            } else {
                EmotionModelConfig.getEmotionLabel(maxIndex)
            }

            EmotionResult(finalEmotion, maxConfidence, scores)

        } catch (e: Exception) {
            Log.e(tag, "情绪检测失败", e)
            // 返回默认结果
            val uniformScores = FloatArray(EmotionModelConfig.NUM_CLASSES) {
                1.0f / EmotionModelConfig.NUM_CLASSES
            }
            // Any exception during preprocessing or inference yields "neutral" at 0.5 with every
            // score 1/7, about 0.143.
            EmotionResult("neutral", 0.5f, uniformScores)
        }
    }

    private fun detectWithSimulation(image: Bitmap): EmotionResult {
        // 这里使用简单的图像特征分析模拟情绪检测
        // 实际使用时应替换为真正的AI模型推理

        // 基于图像亮度简单判断情绪
        var totalBrightness = 0L
        var count = 0

        // Samples every 10th pixel in each direction; a 100x50 image gives 10 * 5 = 50 samples.
        for (y in 0 until image.height step 10) {
            for (x in 0 until image.width step 10) {
                val pixel = image.getPixel(x, y)
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                val brightness = (r + g + b) / 3
                totalBrightness += brightness
                count++
            }
        }

        // Integer division, so the average is truncated toward zero.
        val avgBrightness = (totalBrightness / count).toInt()

        // 简单规则：亮度高表示开心，亮度低表示悲伤
        val emotion = when {
            // Averages of 0–49 give "sad", 50–99 "neutral" and 100 or more "happy".
            avgBrightness < 50 -> "sad"
            avgBrightness < 100 -> "neutral"
            else -> "happy"
        }

        // The result lies between 0.6 and 0.9: an average of 120 gives 0.24 + 0.6 = 0.84, and 200
        // gives 0.4, clamped to 0.3, so 0.9.
        val confidence = (avgBrightness / 500.0f).coerceIn(0.0f, 0.3f) + 0.6f
        val allScores = FloatArray(EmotionModelConfig.NUM_CLASSES) {
            1.0f / EmotionModelConfig.NUM_CLASSES
        }
        // Only the chosen label's slot is overwritten; the other six stay at 1/7.
        allScores[EmotionModelConfig.getEmotionIndex(emotion)] = confidence

        return EmotionResult(emotion, confidence, allScores)
    }

    fun detectBatch(images: List<Bitmap>): List<EmotionResult> {
        return images.map { detect(it) }
    }

    fun isModelLoaded(): Boolean = isModelLoaded

    fun getModelMetadata(): EmotionModelConfig.ModelMetadata = EmotionModelConfig.getModelMetadata()

    /**
     * The instance stays usable afterwards, but only through the heuristic, since nothing reloads
     * the model.
     */
    fun release() {
        interpreter?.close()
        interpreter = null
        isModelLoaded = false
    }
}
