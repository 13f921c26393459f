package com.elsafen.jsd.ui.activity

/**
 * Scans a QR code with the camera (zxing-android-embedded) and returns the decoded text as its
 * result, under com.google.zxing.client.android.Intents.Scan.RESULT.
 */
class CaptureActivity : com.journeyapps.barcodescanner.CaptureActivity()
