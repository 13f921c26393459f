// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: the photo-taking API the
// app calls. Pictures come from the system camera and picker, then are cropped and compressed.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

public interface TakePhoto {

    /** Restores the pending request saved by onSaveInstanceState; null does nothing. */
    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    /** Handles the camera and picker results; other request codes are ignored. */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Takes a picture into outPutUri (a file Uri is handed to the camera through FileProvider). */
    void onPickFromCapture(Uri outPutUri);

    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    /** Picks up to limit pictures with the system picker. */
    void onPickMultiple(int limit);

    void onPickMultipleWithCrop(int limit, CropOptions options);

    /** Picks one picture with the system picker. */
    void onPickFromGallery();

    void setTakePhotoOptions(TakePhotoOptions options);

    /** Sets the compression applied to every result; null turns compression off. */
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    /** Receives the outcome of each pick. */
    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
