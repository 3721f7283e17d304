/*
 * Shows one image from a URL in a near full-screen popup. The constructor sizes the window from
 * the display, makes a tap on the root layout dismiss it, and starts the load through the shared
 * ImageLoader. Its listener hides the progress bar on every outcome and, on success, resizes the
 * image view to the bitmap's pixel size. showPopupWindow toggles the popup, and dismiss clears the
 * shared record of displayed images before closing.
 */
package com.garsatro.kusan.shankupersonal.usercenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.utils.AnimateFirstDisplayListener;

public class ImageBrowserPopWindow extends PopupWindow {
    private ImageView browserImageView;

    /**
     * Must be an Activity, since the constructor casts it to read the display size.
     */
    private Context mContext;

    private View contentView;

    private ImageLoader imageLoader;

    private ImageLoadingListener animateFirstListener;

    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

    public ImageBrowserPopWindow(Context mContext, String imgUrl) {
        this.mContext = mContext;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_image_browser, null);
        // Height is the display height minus 50 pixels, so a 1920-pixel-high display gives a
        // 1870-pixel window.
        int h = ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getHeight() - 50;
        int w = ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getWidth();
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(w);
        // 设置弹出窗体的高
        this.setHeight(h);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new BitmapDrawable());
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimTools);
        contentView.findViewById(R.id.pop_image_browser_rl).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        imageLoader = ImageLoader.getInstance();// 实例化一个图片加载工具
        animateFirstListener = new AnimateFirstDisplayListener();// 图片加载监听
        initDisplayImagePotions();// 初始化图片显示设置
        final ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.pop_image_browser_progress);
        browserImageView = (ImageView) contentView.findViewById(R.id.pop_image_browser_img);
        imageLoader.displayImage(imgUrl, browserImageView, options,
                new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        pb.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        pb.setVisibility(View.GONE);
                        // Makes the view exactly as large as the bitmap, e.g. 640 by 480 pixels,
                        // whatever the window size.
                        ViewGroup.LayoutParams params = browserImageView.getLayoutParams();
                        params.width = loadedImage.getWidth();
                        params.height = loadedImage.getHeight();
                        browserImageView.setLayoutParams(params);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        pb.setVisibility(View.GONE);
                        // showImageOnFail already sets the same icon as the image; this also puts
                        // it behind as the background.
                        browserImageView.setBackgroundResource(R.mipmap.default_head_icon);
                    }
                });
    }


    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            // The x offset is half the anchor's layout width: a 400-pixel fixed width shifts the
            // popup 200 pixels, while MATCH_PARENT (-1) gives 0 by integer division.
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void dismiss() {// 清空已显示图片的记录
        // displayedImages is static, so this also clears entries recorded by other
        // AnimateFirstDisplayListener users such as ProfileActivity.
        AnimateFirstDisplayListener.displayedImages.clear();
        super.dismiss();
    }

    private void initDisplayImagePotions() {
        // Memory and disk caching are on, and a corner radius of 0 leaves the corners square.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_head_icon)
                .showImageForEmptyUri(R.mipmap.default_head_icon)
                .showImageOnFail(R.mipmap.default_head_icon).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build(); // 创建配置过得DisplayImageOption对象
    }

}
