/*
 * Wraps every subclass screen inside a shared activity_base shell that holds a toolbar with a
 * title and a back button. onCreate installs the shell. A subclass's setContentView(layoutId) then
 * inflates its layout and passes it to setContentView(View), which adds it into root_layout and
 * looks up the toolbar views. Because of this, subclasses must call super.onCreate before setting
 * their own content. Resume and pause are forwarded to MobclickAgent, and permission results go
 * through EasyPermissions, which shows a settings dialog when a denial is permanent.
 */
package com.elsafen.jsd.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.KeyboardUtils
import com.githang.statusbar.StatusBarCompat
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger
import com.umeng.analytics.MobclickAgent
import com.elsafen.jsd.R

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

open class BaseActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This calls the superclass directly so the shell itself is not routed through the
        // override below. The root_layout lookup in setContentView(View) depends on this shell
        // already being in place.
        super.setContentView(R.layout.activity_base)
        setStatusBarBlue()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun setContentView(layoutId: Int) {
        val contentView = View.inflate(this, layoutId, null)
        this.setContentView(contentView)
        // Only these three layouts hide the toolsAllBar toolbar area; every other layout keeps it
        // visible.
        if (layoutId == R.layout.activity_web_view || layoutId == R.layout.activity_main || layoutId == R.layout.activity_splash) {
            // rootLayout was just assigned by the call above. If the shell has no root_layout, the
            // bar is left as it is.
            val root = rootLayout ?: return
            root.findViewById<ConstraintLayout>(R.id.toolsAllBar).visibility = View.GONE
        }
    }


    /**
     * This does nothing until setContentView has run initToolbar and found toolbarTitle.
     */
    protected fun setTitle(msg: String) {
        if (toolbarTitle != null) {
            toolbarTitle!!.text = msg
        }
    }

    private var rootLayout: LinearLayout? = null
    private var toolbarTitle: TextView? = null
    private var toolbarBack: LinearLayout? = null
    override fun setContentView(view: View) {
        // If root_layout is missing, the view is never attached, but the toolbar is still
        // initialised.
        rootLayout = findViewById(R.id.root_layout)
        if (rootLayout != null) {
            rootLayout!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        initToolbar()
        setBackBtn()
    }

    fun setStatusBarWhite() {
        StatusBarCompat.setStatusBarColor(this, Color.WHITE, true)
    }

    fun setStatusBarBlue() {
        // On API levels below M, the deprecated Resources.getColor is used because
        // Context.getColor is not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarColor(
                this,
                getColor(R.color.colorPrimary),
                false
            );
        } else {
            StatusBarCompat.setStatusBarColor(
                this,
                resources.getColor(R.color.colorPrimary),
                false
            );
        }
    }

    fun setStatusBarTranslucent() {

        //透明
        StatusBarUtil.setTransparent(this)

    }

    /**
     * Whenever the back view exists it is made visible. Tapping it finishes the activity with a
     * slide-to-the-right exit animation.
     */
    private fun setBackBtn() {
        if (toolbarBack != null) {
            toolbarBack!!.visibility = View.VISIBLE
        }
        if (toolbarBack != null) {
            toolbarBack!!.setOnClickListener {
                finish()
                overridePendingTransition(
                    R.anim.activity_enter_from_left,
                    R.anim.activity_exit_to_right
                )
            }
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }
        if (supportActionBar != null) {
            // The built-in title is turned off so that the text set through setTitle in
            // toolbarTitle is the only title shown.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        toolbarBack = findViewById(R.id.toolbarBack)
        toolbarTitle = findViewById(R.id.toolbarTitle)
    }


    fun openKeyBord(mEditText: EditText, mContext: Context) {
        val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // This first asks the input method to show the keyboard for the field, then toggles it
        // with SHOW_FORCED.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    fun closeKeyBord(mEditText: EditText, mContext: Context) {
        val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The window token of the given field is used, so the keyboard is hidden for the window
        // that holds that field.
        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
    }


    override fun onPause() {
        // The keyboard is hidden before the activity pauses, so it does not stay open over the
        // next screen.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
        MobclickAgent.onPause(this)
    }

    fun jumpMain(index: Int) {
        val intent = Intent()
        // This sends an implicit broadcast with the action "ExitApp" and the given index. What
        // happens next depends on any receiver registered for that action.
        intent.action = "ExitApp"
        intent.putExtra("index", index)
        sendBroadcast(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions maps the results back onto onPermissionsGranted or onPermissionsDenied
        // of this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    /**
     * 权限请求成功
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // A granted permission is only logged; nothing else happens.
        Log.i("EasyPermissions", "获取成功的权限$perms")
    }

    /**
     * 权限请求失败
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        Logger.d(perms)
        // Phone and storage permissions become readable string resources, and any other permission
        // is added under its raw name, each followed by a comma.
        val permission = StringBuffer()

        for (string in perms) {
            when (string) {
                Manifest.permission.READ_PHONE_STATE -> permission.append(resources.getString(R.string.permission_phone_simple))
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> permission.append(resources.getString(R.string.permission_storage_simple))
                else -> permission.append(string)
            }
            permission.append(",")
        }
        // Drops the last comma. For example, a storage-only denial builds "storage," and ends as
        // "storage".
        permission.replace(permission.length - 1, permission.length, "")

        // Only a permanent denial leads to the toast and the settings dialog. A plain denial is
        // just logged above.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            Toast.makeText(
                this,
                "已拒绝权限" + permission + "并不再询问",
                Toast.LENGTH_SHORT
            ).show()
            Logger.d(permission)
            AppSettingsDialog.Builder(this)
                .setRationale("此功能需要" + permission + "权限，否则无法正常使用，是否打开设置")
                .setPositiveButton("允许")
                .setNegativeButton("拒绝")
                .setTitle("申请权限")
                .build().show()
        }
    }
}
