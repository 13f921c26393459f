/*
 * Turns an ImageView into a clear button for an EditText. A text watcher shows the icon only while
 * the field has text, and tapping the icon empties the field, which fires the watcher again and
 * hides the icon.
 */
package com.elsafen.jsd.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

object EditTextClearTools {

    fun addClearListener(
        et: EditText,
        iv: ImageView
    ) {
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Visibility changes only on edits, so until the first change the icon keeps the
            // visibility set in the layout. INVISIBLE keeps the icon's space in the layout.
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    // 当输入框内容为空时隐藏后缀清空按钮
                    iv.visibility = View.INVISIBLE
                } else {
                    // 当输入框内容不为空时显示后缀清空按钮
                    iv.visibility = View.VISIBLE
                }
            }
        })

        iv.setOnClickListener {
            et.setText("")
        }
    }
}
