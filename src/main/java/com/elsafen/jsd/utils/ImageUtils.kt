/*
 * Reads a file into a Base64 string, or saves drawables as JPEG files in a folder on external
 * storage and then adds them to the media store. downloadSaveToGallery fetches every URL with
 * Glide on a background thread, then passes each drawable to saveImageToGallery on the UI thread.
 */
package com.elsafen.jsd.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import com.alibaba.fastjson.JSONArray
import com.blankj.utilcode.util.FileIOUtils
import com.bumptech.glide.Glide

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {

    fun byteArray2Base64(file: File): String? {
        try {
            val fileBytes = FileIOUtils.readFile2BytesByStream(file)
            // Returns null when reading throws IOException. Base64.DEFAULT wraps lines in the
            // output.
            return Base64.encodeToString(fileBytes, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    //把图片保存到本地
    fun saveImageToGallery(
        context: Context,
        drawable: Drawable
    ) {
        // 首先保存图片
        val appDir = File(Environment.getExternalStorageDirectory(), "HuaBo")
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // The file is named after the current milliseconds, so two saves in the same millisecond
        // target the same file.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(appDir, fileName)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            //通过io流的方式来压缩保存图片
            com.blankj.utilcode.util.ImageUtils.drawable2Bitmap(drawable)
                .compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    fos
                )

            fos.flush()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fos?.close()
        }
        try {
            // The media store copy is made from the written file's path, so this step must follow
            // the close above.
            MediaStore.Images.Media.insertImage(
                context.contentResolver,
                file.absolutePath, fileName, null
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        Toast.makeText(context, "已保存图片到相册", Toast.LENGTH_SHORT).show()
    }

    fun downloadSaveToGallery(
        context: Context,
        imageUrls: JSONArray
    ) {
        // Glide's get() blocks until the image loads, so loading must stay off the main thread.
        // All URLs are fetched at 500x500 before any is saved, and one failing get ends the thread
        // with nothing saved.
        val thread = Thread {
            val drawables = imageUrls.map {
                Glide.with(context)
                    .load(it)
                    .submit(500, 500)
                    .get()
            }

            drawables.forEach {
                (context as Activity).runOnUiThread {
                    saveImageToGallery(context, it)
                }
            }
        }
        thread.start()
    }

}
