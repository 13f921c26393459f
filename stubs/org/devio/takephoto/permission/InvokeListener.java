// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: the permission hook.
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

/** Asked before each pick method runs; only GRANTED or NOT_NEED lets the call through. */
public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
