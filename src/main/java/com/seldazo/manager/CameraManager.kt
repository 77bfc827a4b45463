/*
 * Shows the front camera's preview on the given SurfaceView and turns each preview frame into an
 * opaque ARGB Bitmap for a callback. startCamera opens the first front-facing camera, attaches the
 * surface holder and reads the preview size once. Each frame is then converted at that size. While
 * the camera field is set, a second start is a no-op; stopCamera clears it. Failures, including
 * having no front camera, reach the callback as null.
 */
package com.seldazo.manager

import android.graphics.Bitmap
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * 摄像头管理器
 * 打开前置摄像头，在 surfaceView 上预览，并把每一帧预览（NV21）转换成 Bitmap 交给回调
 */
@Suppress("DEPRECATION")
class CameraManager(private val surfaceView: SurfaceView) {

    private val tag = "CameraManager"
    private var camera: Camera? = null

    // 预览界面在摄像头打开之后才可用时，重新设置预览目标
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            camera?.setPreviewDisplay(holder)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {}
    }

    /**
     * 启动前置摄像头；无法打开时回调 null
     */
    fun startCamera(callback: (Bitmap?) -> Unit) {
        if (camera != null) {
            Log.w(tag, "摄像头已在运行")
            return
        }
        try {
            val cameraId = findFrontCamera()
            if (cameraId < 0) {
                Log.e(tag, "没有前置摄像头")
                callback(null)
                return
            }
            val opened = Camera.open(cameraId)
            camera = opened
            // The size is read once and captured by the frame callback, so every frame is decoded
            // at the size the camera started with.
            val previewSize = opened.parameters.previewSize
            val width = previewSize.width
            val height = previewSize.height

            // The callback is registered before the display is set, so a surface created later
            // still gets attached through surfaceCreated.
            surfaceView.holder.addCallback(surfaceCallback)
            opened.setPreviewDisplay(surfaceView.holder)
            opened.setPreviewCallback { data, _ ->
                if (data != null) {
                    callback(nv21ToBitmap(data, width, height))
                }
            }
            opened.startPreview()
            Log.d(tag, "摄像头已启动: ${width}x$height")
        } catch (e: Exception) {
            Log.e(tag, "摄像头启动失败", e)
            // Releases a partly opened camera and clears the field, so a later start can retry.
            stopCamera()
            callback(null)
        }
    }

    /**
     * 停止并释放摄像头
     */
    fun stopCamera() {
        surfaceView.holder.removeCallback(surfaceCallback)
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
            Log.d(tag, "摄像头已停止")
        }
        camera = null
    }

    private fun findFrontCamera(): Int {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id
            }
        }
        return -1
    }

    /**
     * NV21：width*height 个亮度字节，之后是每 2x2 像素共用的一对 V、U 字节
     */
    private fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        val frameSize = width * height
        for (y in 0 until height) {
            // Each chroma row serves two luma rows. With width 4 and height 2, frameSize is 8, and
            // rows 0 and 1 both read their chroma starting at index 8.
            val uvRow = frameSize + (y shr 1) * width
            for (x in 0 until width) {
                val luma = data[y * width + x].toInt() and 0xFF
                // Clearing the low bit makes pixels 2 and 3 share the V, U pair at uvRow + 2.
                val uvIndex = uvRow + (x and 1.inv())
                val v = (data[uvIndex].toInt() and 0xFF) - 128
                val u = (data[uvIndex + 1].toInt() and 0xFF) - 128
                // These are the standard YCbCr-to-RGB coefficients. For example, luma 200 with v =
                // 60 gives 284, which is clamped to 255.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
