package com.elsafen.jsd.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseEventActivity
import com.elsafen.jsd.constent.Constant
import com.elsafen.jsd.event.LoginRegisterEvent
import com.elsafen.jsd.ui.fragment.PasswordFragment
import com.elsafen.jsd.ui.fragment.VerificationFragment
import com.elsafen.jsd.utils.finishL2R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Password login or SMS-code login, one shown at a time. Closes with result 202 once logged in.
 */
class LoginActivity : BaseEventActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle("登录")
        findViewById<View>(R.id.toolbarBack).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.passwordLoginTab).setOnClickListener { showFragment(PasswordFragment.newInstance()) }
        findViewById<TextView>(R.id.codeLoginTab).setOnClickListener { showFragment(VerificationFragment()) }
        if (savedInstanceState == null) {
            showFragment(PasswordFragment.newInstance())
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.loginContainer, fragment).commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginRegisterEvent(event: LoginRegisterEvent) {
        finishL2R(202)
    }

    /**
     * Left without logging in: opened for the mine tab, the bottom bar goes back to the tab it was on.
     */
    override fun onBackPressed() {
        if (intent.getBooleanExtra(Constant.IS_MINE, false)) {
            MainActivity.mainActivity.navigation.selectedItemId = MainActivity.tab_index
        }
        finishL2R(this)
    }
}
