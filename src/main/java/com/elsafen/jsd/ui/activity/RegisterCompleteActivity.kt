/*
 * Registration success screen with two buttons that both open MainActivity. They differ only in
 * the "SwitchData" extra they attach: "index" or "member".
 */
package com.elsafen.jsd.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseActivity

class RegisterCompleteActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_complete)
        setTitle("注册成功")
        findViewById<Button>(R.id.btnGoHome).setOnClickListener {
            val mainIntent =
                Intent(this@RegisterCompleteActivity, MainActivity::class.java)
            // MainActivity decides what to do with "SwitchData". Each tap starts a new
            // MainActivity, and this screen is not finished.
            mainIntent.putExtra("SwitchData", "index")
            startActivity(mainIntent)
        }
        findViewById<Button>(R.id.btnGoMine).setOnClickListener {
            val mainIntent =
                Intent(this@RegisterCompleteActivity, MainActivity::class.java)
            mainIntent.putExtra("SwitchData", "member")
            startActivity(mainIntent)
        }
    }
}
