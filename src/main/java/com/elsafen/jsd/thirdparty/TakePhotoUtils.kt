/*
 * Wraps the setup calls for the TakePhoto library. Option and compression settings are applied
 * directly to the TakePhoto passed in. The output URI and crop options are returned for the caller
 * to hand to TakePhoto's capture or pick calls.
 */
package com.elsafen.jsd.thirdparty

import android.net.Uri
import android.os.Environment

import java.io.File

import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.compress.CompressConfig
import org.devio.takephoto.model.CropOptions
import org.devio.takephoto.model.LubanOptions
import org.devio.takephoto.model.TakePhotoOptions

object TakePhotoUtils {

    /**
     * 配置TakePhoto, 是否使用自与图库, 是否自动纠正
     */
    fun configTakePhotoOption(takePhoto: TakePhoto, isPickWithOwn: Boolean, isCorrectYes: Boolean) {
        val builder = TakePhotoOptions.Builder()
        // Each option is set only when its flag is true; false leaves the builder's default
        // untouched.
        if (isPickWithOwn) {
            builder.setWithOwnGallery(true)
        }

        if (isCorrectYes) {
            builder.setCorrectImage(true)
        }

        takePhoto.setTakePhotoOptions(builder.create())
    }

    /**
     * 配置是否压缩，使用什么压缩， 是否显示压缩进度
     * @param enableRawFile 是否保留原图
     */
    fun configCompress(takePhoto: TakePhoto,
                       isEnableCompress: Boolean,
                       rgCompressTool: Boolean,
                       isShowProgress: Boolean,
                       enableRawFile: Boolean) {

        if (!isEnableCompress) {
            // Turning compression off passes a null config and no progress display.
            takePhoto.onEnableCompress(null, false)
            return
        }

        // The size limit is 102400, which is 100 × 1024; both dimensions are capped at 800.
        val maxSize = 102400
        val width = 800
        val height = 800
        var config: CompressConfig? = null

        if (rgCompressTool) {
            // The built-in compressor takes one pixel limit, the larger of width and height, which
            // is 800 here.
            config = CompressConfig.Builder().setMaxSize(maxSize)
                    .setMaxPixel(if (width >= height) width else height)
                    .enableReserveRaw(enableRawFile)
                    .create()
        } else {
            val builder = LubanOptions.Builder()
                    .setMaxHeight(height)
                    .setMaxWidth(width)
                    .setMaxSize(maxSize)
            // The Luban path takes width and height separately; keeping the raw file is set on the
            // config after it is created.
            config = CompressConfig.ofLuban(builder.create())
            config.enableReserveRaw(enableRawFile)
        }

        takePhoto.onEnableCompress(config, isShowProgress)
    }

    /**
     * 创建输出的Uri
     */
    fun createOutPutUri(): Uri {
        // The name is the current time in milliseconds under a temp folder on external storage, so
        // two calls within the same millisecond get the same file.
        val file = File(Environment.getExternalStorageDirectory(),
                "/temp/"
                + System.currentTimeMillis() + ".jpg")
        // Creates the temp folder on first use so the file can later be written there.
        if (!file.parentFile.exists()) file.parentFile.mkdirs()

        return Uri.fromFile(file)
    }

    /**
     * 获取图片剪切的配置
     */
    fun getCropOptions(cropHeight: String, cropWidth: String, isWithOwnCrop: Boolean, isCropAspect: Boolean): CropOptions {
        // Non-numeric input throws NumberFormatException; note that height comes first in the
        // parameters.
        val height = Integer.parseInt(cropHeight)
        val width = Integer.parseInt(cropWidth)
        val builder = CropOptions.Builder()

        // With height "600" and width "800", aspect mode asks for an 800:600 ratio, while the
        // other mode asks for an exact 800×600 output.
        if (isCropAspect) {
            builder.setAspectX(width).setAspectY(height)
        } else {
            builder.setOutputX(width).setOutputY(height)
        }
        builder.setWithOwnCrop(isWithOwnCrop)

        return builder.create()
    }
}
