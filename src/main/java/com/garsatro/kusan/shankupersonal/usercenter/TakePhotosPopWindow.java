/*
 * Shows a full-width popup with three buttons. Every click first dismisses the popup. The camera
 * and gallery buttons then start a system activity for a result on the host activity, which tells
 * the two apart by request code in onActivityResult. Cancel only dismisses.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garsatro.kusan.shankupersonal.R;

import java.io.File;

/**
 * 更换头像的弹窗：拍照（相机存为外部存储DCIM/head.png，请求码2）、从相册选择（请求码1）、取消
 */
public class TakePhotosPopWindow extends PopupWindow implements View.OnClickListener {
    private static final int ALBUM = 1;
    private static final int CAMERA = 2;

    private Activity activity;
    private View takeBtn, albumBtn, cancelBtn;

    public TakePhotosPopWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        // Inflated with no parent, since the popup provides its own container.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_take_photos, null);
        takeBtn = contentView.findViewById(R.id.pop_take_photo_btn);
        albumBtn = contentView.findViewById(R.id.pop_album_btn);
        cancelBtn = contentView.findViewById(R.id.pop_cancel_btn);
        takeBtn.setOnClickListener(this);
        albumBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, together with the non-null background set next, lets Back and touches
        // outside the popup dismiss it.
        setFocusable(true);
        // A colour of 0 is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.AnimTools);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before any branch runs, so cancel needs no branch of its own.
        dismiss();
        if (v == takeBtn) {
            // The same path is used each time, so a new photo replaces the previous file.
            File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/head.png");
            // Creates the DCIM folder if it is missing so the camera app has somewhere to write
            // the file.
            file.getParentFile().mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image to that file, so the host should
            // read the file rather than rely on data in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            activity.startActivityForResult(intent, CAMERA);
        } else if (v == albumBtn) {
            // The data of the result intent is the content URI of the chosen image.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, ALBUM);
        }
    }
}
