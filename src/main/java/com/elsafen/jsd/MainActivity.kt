/*
 * The main screen: a bottom navigation bar switches among five web-page tabs, each a fragment in
 * one container, and on creation it checks for a newer app version and whether notifications are
 * enabled. A tab tap goes through the selected listener into switchFragment, which hides every tab
 * fragment and shows or creates the chosen one in a single transaction. The mine tab is gated by a
 * server login check that either shows it or opens the login screen, whose result returns through
 * onActivityResult. The current tab id is kept in the companion's tab_index and saved across
 * recreation. The update flow parses server version data, shows a dialog and downloads the package
 * once storage permissions are granted.
 */
package com.elsafen.jsd

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentTransaction

import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.orhanobut.logger.Logger
import com.tencent.smtt.sdk.CookieManager
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseActivity
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.LoginActivity
import com.elsafen.jsd.ui.fragment.CartFragment
import com.elsafen.jsd.ui.fragment.CategoryFragment
import com.elsafen.jsd.ui.fragment.HomeFragment
import com.elsafen.jsd.ui.fragment.MineFragment
import com.elsafen.jsd.ui.fragment.ServiceFragment
import com.elsafen.jsd.utils.DownloadUtils
import com.elsafen.jsd.utils.animStartActivityForResult
import com.elsafen.jsd.utils.goToAppMarket
import com.elsafen.jsd.utils.openBrowser
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.view.ProgressBarUpdate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the EasyPermissions callbacks so that the storage request made in updateTask reports
 * back here through onRequestPermissionsResult.
 */
class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Update dialog built in newVersionUpdate; update() passes it to the downloader, so update()
     * may only run after the dialog exists.
     */
    private lateinit var dialogUp: Dialog
    /**
     * Taken from the server's version data, then read after that handler ends: update() passes it
     * to the downloader and onActivityResult uses it to offer leaving the app.
     */
    private var forcedUpdate = false
    /**
     * Content view of the update dialog; update() and its progress listener look up the progress
     * bar and update button in it, so it must be inflated before they run.
     */
    private lateinit var view: View
    /**
     * APK address copied from the version data when the update button starts an in-app update;
     * read by update().
     */
    private lateinit var appUrl: String
    /**
     * Tab fragments stay null until their tab is first shown, when switchFragment creates them;
     * the home fragment lives in the companion instead.
     */
    private var mCartFragment: CartFragment? = null
    private var mCategoryFragment: CategoryFragment? = null
    private var mServiceFragment: ServiceFragment? = null
    private var mMineFragment: MineFragment? = null
    /**
     * Time in ms of the last back press that showed the exit hint; it starts at zero, so the first
     * press always shows the hint.
     */
    private var mExitTime: Long = 0

    /**
     * Bottom navigation listener
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        // Returning true lets the bar mark the item as selected. The mine tab neither switches nor
        // records tab_index here; it only starts the login check, which switches later if the
        // server confirms the session.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home-> {
                    tab_index = R.id.navigation_home
                    switchFragment(R.id.navigation_home)
                    return true
                }
                R.id.navigation_category-> {
                    tab_index = R.id.navigation_category
                    switchFragment(R.id.navigation_category)
                    return true
                }
                R.id.navigation_cart-> {
                    tab_index = R.id.navigation_cart
                    switchFragment(R.id.navigation_cart)

                    return true
                }
                R.id.navigation_service-> {
                    tab_index = R.id.navigation_service
                    switchFragment(R.id.navigation_service)
                    return true
                }
                R.id.navigation_mine-> {
                    checkLogin()
                    return true
                }
            }
            // Unknown ids return false, so the bar keeps its current selection.
            return false
        }
    }

    /**
     * 底部菜单刷新
     */
    private val mOnNavigationItemReselectedListener = object : BottomNavigationView.OnNavigationItemReselectedListener {
        // Tapping the tab that is already selected refreshes its page instead of switching; the
        // service tab loads its start address again rather than reloading its current page. The ?.
        // chains do nothing while a fragment or its web view is still null.
        override fun onNavigationItemReselected(item: MenuItem) {
            when (item.itemId) {
                R.id.navigation_home -> mHomeFragment?.mWebView?.reload()
                R.id.navigation_category -> mCategoryFragment?.mWebView?.reload()
                R.id.navigation_cart -> mCartFragment?.mWebView?.reload()
                R.id.navigation_service -> mServiceFragment?.mWebView?.loadUrl(ApiService.SERVICE_URL)
                R.id.navigation_mine -> mMineFragment?.mWebView?.reload()
            }
        }
    }

    /**
     *  Checks the login status with the stored cookie,
     *  then shows the mine tab or opens "LoginActivity"
     */
    private fun checkLogin() {
        // The spinner shows while the server is asked; each branch below, success, failure or no
        // cookie, hides it again.
        showLoading(this, findViewById<SpinKitView>(R.id.spinKitView), true)
        val apiService = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        // Session cookie that the web views stored for the login address; it is sent to the server
        // so the server can tell whether that session is logged in.
        val cookie = CookieManager.getInstance().getCookie(ApiService.LOGIN_URL)
        if (cookie != null) {
            // The request runs on the IO scheduler and its answer is handled on the main thread,
            // where fragments may be switched and activities started.
            apiService!!.checkLogin(cookie)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { t ->
                        findViewById<SpinKitView>(R.id.spinKitView).visibility = View.GONE
                        val json = t.string()
                        if (t != null) {
                            // Any body containing the text "success" counts as logged in and shows
                            // the mine tab; any other body opens the login.
                            if (json.contains("success")) {
                                switchFragment(R.id.navigation_mine)
                            } else {
                                openLogin()
                            }
                        } else {
                            openLogin()
                        }
                    },
                    Consumer { e ->
                        showLoading(this@MainActivity, findViewById<SpinKitView>(R.id.spinKitView), false)
                        // On a network failure the spinner is hidden and the error logged; neither
                        // the mine tab nor the login is shown.
                        Logger.e(e.message ?: e.toString())
                    }
                )
        } else {
            // No session cookie at all: not logged in, so the login opens without asking the server
            showLoading(this, findViewById<SpinKitView>(R.id.spinKitView), false)
            openLogin()
        }
    }

    /**
     * Opens the login for the mine tab; a login there comes back to request 100 with 202.
     */
    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("isMine", true)
        animStartActivityForResult(intent, 100)
    }

    /**
     * 清除缓存
     *
     * @param context The context.
     */
    fun clearAllCache(context: Context) {
        // Deletes the internal cache directory and, only when external storage is mounted, the
        // external one; deleteDir's result is ignored, so a partial failure goes unreported.
        deleteDir(context.getCacheDir())
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.getExternalCacheDir())
        }
    }

    /**
     * Deletes depth first, children before their directory, because File.delete fails on a
     * non-empty directory. It stops at the first child that can't be deleted and returns false,
     * leaving the remaining entries in place.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            for (child in dir.list()) {
                val success = deleteDir(File(dir, child))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    /**
     * Hides every tab fragment that has been created, so that only the one switchFragment then
     * shows is visible; tabs never opened are skipped.
     */
    private fun hideFragments(transaction: FragmentTransaction) {
        if (mHomeFragment != null) {
            transaction.hide(mHomeFragment!!)
        }
        if (mCategoryFragment != null) {
            transaction.hide(mCategoryFragment!!)
        }
        if (mCartFragment != null) {
            transaction.hide(mCartFragment!!)
        }
        if (mServiceFragment != null) {
            transaction.hide(mServiceFragment!!)
        }
        if (mMineFragment != null) {
            transaction.hide(mMineFragment!!)
        }
    }

    /**
     * Takes a navigation item id, not a position. After all fragments are hidden, an existing
     * fragment is shown again; transaction.show returns the transaction itself, so the body runs
     * only when the field is null, creating the fragment with its page address and adding it under
     * its tag. Hidden fragments keep their web views and loaded pages.
     */
    private fun switchFragment(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragments(transaction)
        when (position) {
            R.id.navigation_home -> if (mHomeFragment == null || transaction.show(mHomeFragment!!) == null) {
                mHomeFragment = HomeFragment.newInstance(ApiService.HOME_URL)
                transaction.add(R.id.container, mHomeFragment!!, "home")
            }
            R.id.navigation_category -> if (mCategoryFragment == null || transaction.show(mCategoryFragment!!) == null) {
                mCategoryFragment = CategoryFragment.newInstance(ApiService.CATEGORY_URL)
                transaction.add(R.id.container, mCategoryFragment!!, "category")
            }
            R.id.navigation_cart -> if (mCartFragment == null || transaction.show(mCartFragment!!) == null) {
                mCartFragment = CartFragment.newInstance(ApiService.CART_URL)
                transaction.add(R.id.container, mCartFragment!!, "cart")
            }
            R.id.navigation_service -> if (mServiceFragment == null || transaction.show(mServiceFragment!!) == null) {
                mServiceFragment = ServiceFragment.newInstance(ApiService.SERVICE_URL)
                transaction.add(R.id.container, mServiceFragment!!, "service")
            }
            R.id.navigation_mine -> if (mMineFragment == null || transaction.show(mMineFragment!!) == null) {
                mMineFragment = MineFragment.newInstance(ApiService.MINE_URL)
                transaction.add(R.id.container, mMineFragment!!, "mine")
            }
        }
        // Commits even when the activity's state has already been saved, where commit would throw;
        // a change made at that point is not kept in the saved state.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Another screen can bring this activity forward with a SwitchData extra naming a tab; setting
     * selectedItemId goes through the selected listener, so the tab switches as if tapped. member
     * only checks the mine item and runs the login check, and an unknown or absent value changes
     * nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val switchData = intent!!.getStringExtra("SwitchData")
        if (switchData == index) {
            navigation.selectedItemId = R.id.navigation_home
        } else if (switchData == category) {
            navigation.selectedItemId = R.id.navigation_category
        } else if (switchData == cart) {
            navigation.selectedItemId = R.id.navigation_cart
        } else if (switchData == service) {
            navigation.selectedItemId = R.id.navigation_service
        } else if (switchData == member) {
            navigation.menu.findItem(R.id.navigation_mine).isChecked = true
            checkLogin()
        }
    }

    /**
     * mainActivity is stored in the companion before anything else so other classes can reach this
     * instance. The listeners are set before a saved tab is selected, since selectedItemId
     * switches fragments only through the listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainActivity = this
        selectNavigationListener()
        if (savedInstanceState != null) {
            // Reads the tab id written by onSaveInstanceState.
            tab_index = savedInstanceState.getInt("CurrTabIndex")
            // Shows the saved tab again; home is shown already, and reselecting it would reload a page not created yet
            if (tab_index != R.id.navigation_home) navigation.selectedItemId = tab_index
        }
        // Both the version check and the notification check run on every creation, including a
        // recreation after rotation.
        newVersionUpdate()
        checkPushSwitchStatus()
    }

    /**
     *  Bottom navigation listener of switch
     */
    private fun selectNavigationListener() {
        // Registering the listeners fires neither of them, so home is switched to directly to show
        // a page without a tap.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        navigation.setOnNavigationItemReselectedListener(mOnNavigationItemReselectedListener)
        switchFragment(R.id.navigation_home)
    }

    /**
     * 推送开关是否打开
     */
    private fun checkPushSwitchStatus() {
        // When notifications are disabled for the app, asks with a dialog on each creation;
        // agreeing opens the system settings through checkNotification, declining only closes the
        // dialog.
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val isOpened = notificationManagerCompat.areNotificationsEnabled()
        if (!isOpened) {
            val dialog = MaterialDialog(this)
                .title(R.string.notification_title)
                .message(R.string.notification_message)
                .negativeButton(R.string.disagree)
                .positiveButton(R.string.agree)
                .positiveButton(click = {
                    checkNotification()
                })
            dialog.show()
        }
    }

    /**
     * 跳转推送页面
     */
    private fun checkNotification() {
        // Picks the settings screen by API level: from Android O the app's notification settings,
        // from Lollipop the app details page with app_package and app_uid extras, and on KitKat
        // the app details page; below KitKat the intent gets no action. Any exception from
        // starting it is caught and logged, so the screen stays as it is.
        val intent = Intent()
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", applicationInfo.uid)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.parse("package:" + packageName)
                    intent.putExtra("app_package", packageName)
                    intent.putExtra("app_uid", applicationInfo.uid)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + packageName)
                }
            }
            //跳转设置页面
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e.message)
        }
    }

    /**
     * 查询新版本信息
     */
    private fun newVersionUpdate() {
        Logger.d("newVersionUpdate")
        // Fetches the version data and parses its data object on the main thread. A dialog appears
        // only when the server's versionCode is above the installed one and the version names
        // differ: installed code 5 against server "7" with a new name shows it, the same name
        // shows nothing. A non-numeric versionCode or missing data throws inside the handler,
        // which RxJava passes to the error consumer that only logs it.
        val apiService = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        apiService!!.getAppInfoData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { t ->
                run {
                    val data = t.string()
                    Log.e("版本信息", data)
                    val jsonObject = JSONObject.parseObject(data)
                    val jsonData = jsonObject.getJSONObject("data")
                    val versionCode = jsonData.getString("versionCode")
                    val versionName = jsonData.getString("versionName")
                    val appSize = jsonData.getString("appSize")
                    val apkUrl = jsonData.getString("apkUrl")
                    val appDes = jsonData.getString("appDes")
                    val internalUpdate = jsonData.getString("Internalupdate")
                    // Kept in the field because update() and onActivityResult read it long after
                    // this handler returns.
                    forcedUpdate = jsonData.getBooleanValue("forcedUpdate")
                    val jumpToBrowserLinks = jsonData.getString("JumpToBrowserLinks")
                    val version = AppUtils.getAppVersionCode()
                    if (version < Integer.parseInt(versionCode)) {
                        if (AppUtils.getAppVersionName() != versionName) {
                            Logger.d(version < Integer.parseInt(versionCode))
                            Logger.d(AppUtils.getAppVersionName() == versionName)
                            dialogUp = Dialog(this, R.style.UpdateDialog)
                            view = layoutInflater.inflate(R.layout.dialog_update, null)
                            dialogUp.setContentView(view)
                            dialogUp.window!!.run {
                                val layoutParams = attributes
                                // Dialog width is 70% of the screen width, e.g. 756 px on a 1080
                                // px screen, centred, with height wrapping its content.
                                layoutParams.width = (ScreenUtils.getScreenWidth() * 0.7f).toInt()
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                layoutParams.gravity = Gravity.CENTER
                                attributes = layoutParams
                            }
                            // Both branches hide the close button and its divider and stop back
                            // presses and outside touches from cancelling the dialog.
                            if (forcedUpdate) {
                                view.findViewById<ImageButton>(R.id.ib_close).visibility = View.GONE
                                view.findViewById<View>(R.id.lineClose).visibility = View.GONE
                                dialogUp.setCanceledOnTouchOutside(false)
                                dialogUp.setCancelable(false)
                            } else {
                                forcedUpdate = true
                                view.findViewById<ImageButton>(R.id.ib_close).visibility = View.GONE
                                view.findViewById<View>(R.id.lineClose).visibility = View.GONE
                                dialogUp.setCanceledOnTouchOutside(false)
                                dialogUp.setCancelable(false)
                            }
                            dialogUp.show()
                            // The texts are filled after show(); <br> tags in the description
                            // become line breaks.
                            view.findViewById<TextView>(R.id.tv_title).text = "是否升级到V$versionName" + "版本?"
                            view.findViewById<TextView>(R.id.tv_size).text = "新版本大小:$appSize"
                            view.findViewById<TextView>(R.id.tv_description).text = appDes.replace("<br>", "\n")
                            view.findViewById<ImageButton>(R.id.ib_close).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    dialogUp.dismiss()
                                }
                            })
                            view.findViewById<Button>(R.id.btn_update).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    // An Internalupdate value of "false" opens JumpToBrowserLinks
                                    // in the browser, and does nothing when that link doesn't
                                    // start with http; any other value, including a missing one,
                                    // downloads apkUrl in the app after the storage permission
                                    // check.
                                    if (internalUpdate != null && internalUpdate == "false") {
                                        if (jumpToBrowserLinks != null && jumpToBrowserLinks.startsWith("http")) {
                                            openBrowser(this@MainActivity, jumpToBrowserLinks)
                                        }
                                    } else {
                                        appUrl = apkUrl
                                        updateTask()
                                    }
                                }
                            })
                            // The updateNormal text sends the user to the app market instead of
                            // downloading.
                            view.findViewById<TextView>(R.id.updateNormal).setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    goToAppMarket(this@MainActivity)
                                }
                            })

                        }
                    }
                }
            }, Consumer {
                // Network and parse errors are only logged; no update dialog is shown.
                Logger.d(it.message)
                (it as java.lang.Throwable).printStackTrace()
            }, Action {

            })
    }

    /**
     * Saves the current tab index
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the tab id so onCreate can show that tab again after recreation.
        if (navigation != null) {
            Logger.d("onSaveInstanceState$tab_index")
            outState.putInt("CurrTabIndex", tab_index)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 202 for request 100 means the login opened from the mine tab succeeded, so that
        // tab is shown. Otherwise, for the install request, a set forcedUpdate shows a dialog
        // whose positive button exits the app; a 202 result never reaches the install branch.
        if (resultCode == 202) {
            if (requestCode == 100) {
                switchFragment(R.id.navigation_mine)
            }
        } else if (requestCode == INSTALL_REQUEST_CODE) {
            Logger.d(resultCode)
            if (forcedUpdate) {
                val dialog = MaterialDialog(this)
                    .title(R.string.update_title)
                    .negativeButton(R.string.disagree)
                    .positiveButton(R.string.exit)
                    .positiveButton(click = {
                        AppUtils.exitApp()
                    })
                dialog.show()
            }
        }
    }

    /**
     * 权限请求回调
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Hands the result to EasyPermissions, which calls the PermissionCallbacks and, once every
        // requested permission is granted, runs the method annotated with that request code, here
        // updateTask.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Two back presses less than 3000 ms apart close the activity; otherwise the press only shows
     * the hint and records its time. A press at 10,000 ms shows the hint, one at 12,000 ms
     * finishes, while one at 14,000 ms would show the hint again.
     */
    override fun onBackPressed() {
        try {
            if (System.currentTimeMillis() - mExitTime >= 3000) {
                ToastUtils.showLong(getString(R.string.exit_app))
                mExitTime = System.currentTimeMillis()
            } else {
                finish()
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looked up with findViewById on every access, so it is only usable after setContentView in
     * onCreate.
     */
    val navigation: BottomNavigationView
        get() = findViewById(R.id.navigation)

    /**
     * 更新版本任务
     */
    @AfterPermissionGranted(RC_STORAGE_PERM)
    fun updateTask() {
        val perms = arrayOf(
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            update()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_storage), RC_STORAGE_PERM, *perms)
            }
        }
    }

    /**
     * 更新版本
     */
    private fun update() {
        // Swaps the update button for the progress bar in the dialog view, then starts the
        // download under a name built from the current time in ms, e.g. jsd123.apk, so repeated
        // downloads get distinct names.
        try {
            val numberProgressBar = view.findViewById<ProgressBarUpdate>(R.id.number_progress_bar)
            numberProgressBar.visibility = View.VISIBLE
            val btnUpdate = view.findViewById<Button>(R.id.btn_update)
            btnUpdate.visibility = View.GONE
            val utils = DownloadUtils(applicationContext)
            val finishMills = TimeUtils.getNowMills()
            Logger.d(finishMills)
            val fileName = "jsd$finishMills.apk"
            utils.downloadAPK(this@MainActivity, appUrl, fileName, true, dialogUp, forcedUpdate)
            // The listener is set after downloadAPK starts; each fraction is scaled by 100 into
            // the bar, e.g. 0.42 gives 42.
            utils.setOnProgressListener(object : DownloadUtils.OnProgressListener {
                override fun onProgress(fraction: Float) {
                    val numberProgressBar = view.findViewById<ProgressBarUpdate>(R.id.number_progress_bar)
                    numberProgressBar.progress = (fraction * 100).toInt()
                }
            })
        } catch (e: Exception) {
            Logger.d(e.message)
            e.printStackTrace()
        }
    }

    /**
     * Clears the fragment references, including the companion's mHomeFragment, which would
     * otherwise outlive this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHomeFragment = null
        mCategoryFragment = null
        mCartFragment = null
        mServiceFragment = null
        mMineFragment = null
    }

    /**
     * State shared through the class: the latest instance, the home fragment, the SwitchData names
     * compared in onNewIntent and the current tab, stored as a navigation item id. mainActivity
     * throws if read before onCreate has set it.
     */
    companion object {
        lateinit var mainActivity:MainActivity
        var mHomeFragment: HomeFragment? = null
        var index = "index"
        var category = "category"
        var cart = "cart"
        var service = "service"
        var member = "member"
        var tab_index = R.id.navigation_home
        /**
         * Request code linking updateTask's permission request to its AfterPermissionGranted
         * annotation.
         */
        const val RC_STORAGE_PERM = 302
        const val INSTALL_REQUEST_CODE = 1111
    }
}
