// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: runtime permissions.
package org.devio.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TResult;

/**
 * Capture methods need CAMERA, pick methods READ_EXTERNAL_STORAGE. Missing ones are requested
 * with Activity.requestPermissions under REQUEST_CODE.
 */
public class PermissionManager {
    /** Request code of the permission request made by checkPermission. */
    public static final int REQUEST_CODE = 2001;

    public enum TPermissionType {
        /** Everything needed is granted. */
        GRANTED,
        /** The user refused at least one permission. */
        DENIED,
        /** A request is showing; the answer comes to onRequestPermissionsResult. */
        WAIT,
        /** Nothing to check (not a pick method, or not our request code). */
        NOT_NEED
    }

    private PermissionManager() {
    }

    /** GRANTED when the method's permission is held; otherwise requests it and returns WAIT. */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String name = method.getName();
        if (!name.startsWith("onPick")) {
            return TPermissionType.NOT_NEED;
        }
        String permission = name.contains("Capture")
                ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE;
        Activity activity = contextWrap.getActivity();
        if (Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return TPermissionType.GRANTED;
        }
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    /** GRANTED or DENIED for REQUEST_CODE; NOT_NEED for any other request code. */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return TPermissionType.NOT_NEED;
        }
        if (grantResults == null || grantResults.length == 0) {
            return TPermissionType.DENIED;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /**
     * GRANTED runs the waiting call on its TakePhoto; DENIED reports takeFail. Other types, or
     * no waiting call, do nothing.
     */
    public static void handlePermissionsResult(Activity activity, TPermissionType type,
                                               InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
        if (type == TPermissionType.GRANTED && invokeParam != null) {
            try {
                invokeParam.getMethod().invoke(invokeParam.getTarget(), invokeParam.getArgs());
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                listener.takeFail(new TResult(new ArrayList<>()), "Could not start: " + cause);
            }
        } else if (type == TPermissionType.DENIED) {
            listener.takeFail(new TResult(new ArrayList<>()), "Permission denied");
        }
    }
}
