/*
 * Shares one Universal Image Loader setup for logos, and every display call uses the same options.
 * The options show the ic_empty image while loading, for an empty URI and on failure. They cache
 * in memory and on disk, honor EXIF orientation, use exact stretched scaling and round the corners
 * by the big_logo_size dimension. The instance and its options are built on the first getInstance
 * call with that call's context, and later contexts are ignored.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garsatro.kusan.shankupersonal.R;

public class LogoLoaderHelper {
    private static LogoLoaderHelper instance = null;
    private Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    private LogoLoaderHelper(Context context) {
        mContext=context;
        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new AnimateFirstDisplayListener();
        initDisplayImagePotions();
    }

    /**
     * Synchronized, so simultaneous first calls build only one instance.
     */
    public static synchronized LogoLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogoLoaderHelper(context);
        }
        return instance;
    }

    private void initDisplayImagePotions() {

        // The radius dimension is read in pixels and truncated to an int, so 40.8 becomes 40.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_empty)
                .showImageForEmptyUri(R.mipmap.ic_empty)
                .showImageOnFail(R.mipmap.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	.displayer(new RoundedBitmapDisplayer((int)mContext.getResources().getDimension(R.dimen.big_logo_size)))    //圆角图片
                .build();
    }

    /**
     * ImageLoader must have been initialized with a configuration before any display call.
     */
    public void display(String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView, options, animateFirstListener);
    }

    public void display(String url, ImageView imageView, ImageLoadingListener listener) {
        imageLoader.displayImage(url, imageView, options, listener);
    }

    public void display(String url, ImageView imageView, ImageLoadingProgressListener listener) {
        // A no-op SimpleImageLoadingListener fills the listener slot so that only the progress
        // listener is supplied.
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener(), listener);
    }
}
