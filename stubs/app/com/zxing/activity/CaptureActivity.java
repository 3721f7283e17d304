/*
 * Stand-in for the outside scanner library's CaptureActivity, which cannot be had here. It is
 * compiled into the app: it previews with android.hardware.Camera (the device), decodes each
 * preview frame with zxing core and acts on the text by the extra "mode" (CommonValue.ZXING_MODE).
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.deliverylist.QrcodeDeliveryListActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.CommonValue;
import com.garsatro.kusan.shankupersonal.frame.widget.WebViewActivity;
import com.garsatro.kusan.shankupersonal.home.logisitcs.ExpCompanyListActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private Camera camera;
    private int mode;
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mode = getIntent().getIntExtra(CommonValue.ZXING_MODE, CommonValue.MODE_ALL);
        ((SurfaceView) findViewById(R.id.capture_preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            handleResult(text);
        } catch (NotFoundException e) {
            // 这一帧没有二维码，继续预览
        } finally {
            reader.reset();
        }
    }

    private void handleResult(String text) {
        boolean isBox = text.startsWith(CommonValue.BOX_QRCODE);
        boolean isLink = text.startsWith("http://") || text.startsWith("https://");
        Intent intent;
        if (isBox && mode != CommonValue.MODE_QUERY_KD) {
            ShanKuApplication.getInstance().setCabinetId(text.substring(CommonValue.BOX_QRCODE.length()));
            intent = new Intent(this, QrcodeDeliveryListActivity.class);
        } else if (mode == CommonValue.MODE_DELIVERY_GET_ALL) {
            Toast.makeText(this, "请扫描快递柜上的二维码", Toast.LENGTH_SHORT).show();
            return;
        } else if (isLink && mode == CommonValue.MODE_ALL) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.URL, text);
            intent.putExtra(WebViewActivity.TITLE, "扫描结果");
        } else {
            intent = new Intent(this, ExpCompanyListActivity.class);
            intent.putExtra(CommonValue.KD_POSTID, text);
        }
        startActivity(intent);
        finish();
    }
}
