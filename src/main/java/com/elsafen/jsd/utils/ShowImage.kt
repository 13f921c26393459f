/*
 * Loads an image from a string source into an ImageView with Glide, bound to the given context.
 */
package com.elsafen.jsd.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

object ShowImage {
    fun showImage(context: Context, imageSource: String,showImage : ImageView) {
        Glide.with(context)
            .load(imageSource)
            .into(showImage)

    }

}
