/*
 * Stand-in for the camera's QR code screen: the camera is a device and is not rebuilt. The picture
 * is taken from the image file qr.png in the app's external files folder
 * (Context.getExternalFilesDir(null)); the QR code in it is decoded with zxing and its text
 * returned as extra "result" with RESULT_OK, or RESULT_CANCELED when nothing decodes.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

public class ScanQRActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Bitmap picture = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), "qr.png").getPath());
        if (picture != null) {
            int[] pixels = new int[picture.getWidth() * picture.getHeight()];
            picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("result", text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
