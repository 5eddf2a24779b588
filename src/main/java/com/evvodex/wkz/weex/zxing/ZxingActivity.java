/*
 * Extends CaptureActivity with an optional album button, so a QR code can be read from a stored
 * picture. When the static showAlbum flag is set, onCreate adds the button over the capture
 * screen. The picker returns to onActivityResult, which decodes the image and, on a hit, finishes
 * with a result intent shaped like a camera scan. A miss or a cancelled pick leaves the camera
 * scanner running.
 */
package com.evvodex.wkz.weex.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner started through IntentIntegrator (AppModuleLogic.qrCodeScan). When showAlbum is set
 * it also offers a picture from the album, decoded here and returned in the same form as a camera
 * scan, so IntentIntegrator.parseActivityResult reads both alike.
 */
public class ZxingActivity extends CaptureActivity {

    /**
     * Static and read only in onCreate, so it must be set before the activity starts, and it stays
     * set for later launches until changed.
     */
    public static boolean showAlbum = false;

    private static final int REQUEST_ALBUM = 0x99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showAlbum) {
            TextView album = new TextView(this);
            album.setText("相册");
            album.setTextColor(Color.WHITE);
            album.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            album.setPadding(padding, padding, padding, padding);
            // ACTION_PICK on the images collection opens a chooser of stored images, and the
            // chosen one returns as a content uri.
            album.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_ALBUM);
            });
            // Added last to the content frame, so it sits above the capture layout in the top end
            // corner, which is the right side in left-to-right layouts.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            ((ViewGroup) findViewById(android.R.id.content)).addView(album, params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent gets every result first; only album picks go on from here.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a uri, just returns to scanning.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Result result = decode(data.getData());
        if (result == null) {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intents.Scan.ACTION);
        intent.putExtra(Intents.Scan.RESULT, result.getText());
        // The format goes out as the enum name, such as QR_CODE.
        intent.putExtra(Intents.Scan.RESULT_FORMAT, result.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private Result decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Decoded at full size: a 4000x3000 photo needs an int array of 12 million pixels, 48
            // MB, on top of the bitmap itself.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // HybridBinarizer turns each pixel's luminance into black or white with local
            // thresholds, which copes with uneven light.
            BinaryBitmap binaryBitmap = new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER spends more time searching the image, which a single still decoded once
            // can afford.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // MultiFormatReader tries each supported format and throws NotFoundException when none
            // matches.
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (Exception e) {
            // Any failure, from an unreadable uri to no code found, comes back as null.
            return null;
        }
    }
}
