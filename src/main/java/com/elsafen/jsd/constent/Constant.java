/*
 * String constants that name shared keys for first-launch, login, current-tab, cached-version and
 * switch-data flags, and for the URL, page style and extra data used when opening pages.
 */
package com.elsafen.jsd.constent;

public class Constant {

    public static final String IS_FIRST = "IsFirstOpen"; //是否是首次打开 app

    public static final String SENSORS_LOGIN = "SensorsLogin"; //神策埋点用，判断用户是否登录过。

    public static final String SCANNER_OPEN_URL_INFO = "ScannerOpenUrlInfo"; //扫一扫相关

    public static final String OPEN_URL_INFO = "url"; //跳转相关的地址信息

    public static final String OPEN_WEBVIEW_EXTRA = "OpenWebViewExtra"; //跳转相关的额外信息

    public static final String OPEN_URL_PAGE_STYLE = "style"; //页面样式标记

    public static final String CURR_TAB_INDEX = "CurrTabIndex"; //当前所在的 tab 下标

    public static final String IS_START_SUCCESS_X5_CORE = "is_start_success_x5_core"; //是否已成功启动腾讯内核

    public static final String CACHE_APP_VERSION = "cacheAppVersion"; //标记缓存的版本号

    public static final String IS_MINE = "isMine";  //是否是个人中心

    public static final String SWITCH_DATA = "SwitchData";  //开关接口数据


    /**
     * Not final, unlike the rest, so any code can reassign it at runtime.
     */
    public static String JPUSH_REGISTRATION_ID = "RegistrationId";


}
