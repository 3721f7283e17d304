/*
 * Shows the user's profile and updates the nickname and avatar. Tapping the name row starts
 * ModifyEditActivity for result NAME, and onActivityResult puts the returned value into nameTxt. A
 * new avatar arrives from the camera or album, goes through the system crop activity, is saved and
 * displayed from a local file, and uplaodData posts it; analysisJson then stores the returned logo
 * URL. headImgPath is the state shared across these steps and holds the local file to upload.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;
import com.garsatro.kusan.shankupersonal.frame.utils.AnimateFirstDisplayListener;
import com.garsatro.kusan.shankupersonal.frame.utils.HttpClient;
import com.garsatro.kusan.shankupersonal.frame.utils.PhotoLoaderHelper;
import com.garsatro.kusan.shankupersonal.login.GestureEditActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes: NAME for the nickname editor, ALBUM and CAMERA for the image sources, and
     * CROP for the crop activity; onActivityResult tells them apart.
     */
    private static final int NAME = 10;
    private static final int ALBUM = 1;
    private static final int CAMERA = 2;
    private static final int CROP = 3;
    private static final int SCALE = 2;
    /**
     * Extra key under which ModifyEditActivity's done returns the new nickname.
     */
    public static final String VALUE = "new_value";

    private RelativeLayout photoRL;
    private ImageView photoImg;
    private RelativeLayout nameRL;
    private RelativeLayout redrawRL;
    private TextView nameTxt;
    private TextView numTxt;
    private TakePhotosPopWindow setImgPop;
    private PhotoLoaderHelper imageLoaderHelper;
    private ImageLoadingListener animateFirstListener;
    private ImageLoader imageLoader;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    private ProgressBar progressBar;

    /**
     * File name shared by the camera path under DCIM and the cropped copy at the storage root.
     */
    private String headImgName = "head.png";
    private String headImgPath;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initData() {
        imageLoaderHelper = PhotoLoaderHelper.getInstance(this);
        imageLoader = ImageLoader.getInstance();// 实例化一个图片加载工具
        animateFirstListener = new AnimateFirstDisplayListener();// 图片加载监听
        initDisplayImagePotions();// 初始化图片显示设置
    }

    private void initDisplayImagePotions() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_head_icon)
                .showImageForEmptyUri(R.mipmap.default_head_icon)
                .showImageOnFail(R.mipmap.default_head_icon).cacheInMemory(false)
                .cacheOnDisc(false).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.photo_size))) // 设置成圆角图片同时定义圆角大小
                .build(); // 创建配置过得DisplayImageOption对象
    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_profile);
        setTitle("个人信息");
        photoRL = (RelativeLayout) findViewById(R.id.profile_photo_rl);
        photoImg = (ImageView) findViewById(R.id.profile_photo_img);
        nameRL = (RelativeLayout) findViewById(R.id.profile_name_rl);
        redrawRL = (RelativeLayout) findViewById(R.id.profile_redrawpass_rl);
        nameTxt = (TextView) findViewById(R.id.profile_name_txt);
        numTxt = (TextView) findViewById(R.id.profile_num_txt);
        progressBar = (ProgressBar) findViewById(R.id.profile_photo_progress);

        photoRL.setOnClickListener(this);
        nameRL.setOnClickListener(this);
        photoImg.setOnClickListener(this);
        redrawRL.setOnClickListener(this);
        // The first avatar comes from the stored photo URL through PhotoLoaderHelper, not from the
        // ImageLoader options built in initData.
        imageLoaderHelper.display(sp.getUserPhoto(), photoImg);
        nameTxt.setText(getIntent().getStringExtra("nickname") + "");
        numTxt.setText(sp.getPhoneNum()+"");
    }

    @Override
    public void onClick(View v) {
        if (v == nameRL) {
            Intent intent = new Intent(this, ModifyEditActivity.class);
            intent.putExtra(ModifyEditActivity.TITLE, "昵称");
            // The name shown on screen is passed as the old value, so ModifyEditActivity can skip
            // the request when it is unchanged.
            intent.putExtra(ModifyEditActivity.OLD_VALUE, nameTxt.getText()
                    .toString());
            startActivityForResult(intent, NAME);
        } else if (v == photoRL) {
            if (setImgPop == null)
                setImgPop = new TakePhotosPopWindow(this);
            setImgPop.showAtLocation(photoRL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if (v == photoImg) {
            // The browser opens only when a stored photo URL exists, and it drops down from the
            // title view.
            if (!TextUtils.isEmpty(sp.getUserPhoto())){
                ImageBrowserPopWindow pop = new ImageBrowserPopWindow(this,sp.getUserPhoto());
                pop.showPopupWindow(findViewById(R.id.profile_common_title));
            }
        }else if (v == redrawRL){
            gotoActivity(GestureEditActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the code set by ModifyEditActivity.done; it cannot clash with RESULT_OK, which is
        // -1, so the photo branches below only see the standard codes.
        if (resultCode == 200) {
            switch (requestCode) {
                case NAME:
                    nameTxt.setText(data.getStringExtra(VALUE));
                    break;
            }
        } else {
            if (requestCode == CAMERA && resultCode == RESULT_OK) {
                // The camera result is read from a fixed path, external storage plus
                // /DCIM/head.png, rather than from data, and is cropped to 300 by 300.
                headImgPath = Environment.getExternalStorageDirectory() + "/DCIM/" + headImgName;
                File file = new File(headImgPath);
                startPhotoZoom(Uri.fromFile(file), 300);
            } else {
                if (requestCode == ALBUM && resultCode == RESULT_OK) {
                    if (data == null) {// 没有返回数据，直接失败
                        return;
                    }
                    Uri originalUri = data.getData();
                    try {// 根据URI获取路径
                        String[] proj = {MediaStore.Images.Media.DATA};
                        // Resolves the content URI to a file path; this stays the upload path only
                        // if the crop returns no data or its image cannot be saved.
                        Cursor cursor = managedQuery(originalUri, proj, null,
                                null, null);
                        int actual_image_column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // The first row of the query holds the file path of the picked image.
                        cursor.moveToFirst();
                        headImgPath = cursor.getString(actual_image_column_index);
                        // The crop receives the original content URI, not the resolved path.
                        startPhotoZoom(data.getData(), 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A cancelled crop leaves the photo as it was and uploads nothing.
                if (requestCode == CROP && resultCode == RESULT_OK) {
                    // 利用固定路径，直接实现裁剪显示
                    if (data != null)
                        setPicToView(data);
                    imageLoader.displayImage("file://" + headImgPath, photoImg, options, animateFirstListener);
                    uplaodData();
                }
            }
        }
    }

    @Override
    protected void reloadData() {

    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    private void startPhotoZoom(Uri uri, int size) {
        // Asks the system crop activity for a 1:1 aspect and a size-by-size output, 300 by 300
        // here, with the bitmap returned in the result extras under data, which setPicToView
        // reads; the reply arrives as CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP);
    }

    /**
     * 保存裁剪之后的图片数据
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            try {
                // Overwrites head.png at the external storage root and, once it is written, points
                // headImgPath at it for the upload.
                String path = Environment.getExternalStorageDirectory() + "/" + headImgName;
                FileOutputStream out = new FileOutputStream(path);

                try {
                    // PNG is lossless, so the quality of 90 has no effect.
                    photo.compress(Bitmap.CompressFormat.PNG, 90, out);
                } finally {
                    // Closing in finally releases the stream even when compress throws; the
                    // exception then skips the headImgPath update.
                    out.close();
                }
                headImgPath = path;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void uplaodData() {
        RequestParams params = new RequestParams();
        params.put("phone", sp.getPhoneNum());
        params.put("token", ShanKuApplication.getInstance().getToken());
        params.put("meid", ShanKuApplication.getInstance().getDeviceId_2());
        try {
            // If the file is missing, the toast shows and the post below still goes out without
            // the logo part.
            params.put("logo", new File(headImgPath));
        } catch (FileNotFoundException e) {
            showToast("文件不存在");
        }
        // The progress bar stays visible until analysisJson, handleNull or handleError hides it.
        progressBar.setVisibility(View.VISIBLE);
        HttpClient.getInstance().post("editpersonalimage", params,this,0);
    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {
        showToast("头像已上传");
        progressBar.setVisibility(View.INVISIBLE);
        // The reply carries the uploaded image URL as logo; storing it makes later taps on the
        // avatar browse that URL.
        String logo = obj.getString("logo");
        sp.setUserPhoto(logo);
    }

    @Override
    protected void handleNull(String errorMessage, int action) {
        showToast(errorMessage);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {
        showToast(obj.get("message")+"");
        progressBar.setVisibility(View.INVISIBLE);
    }
}
