/*
 * Follows the logo helper's pattern, but for user photos. One lazily built instance holds options
 * that show default_head_icon while loading, for an empty URI and on failure. They cache in memory
 * and on disk, honor EXIF orientation and round the corners by the photo_size dimension. No scale
 * type is set, so the library default applies. The context is kept in a static field set by the
 * first getInstance call.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garsatro.kusan.shankupersonal.R;

public class PhotoLoaderHelper {
    private static Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;

    private static PhotoLoaderHelper instance=null;

    private PhotoLoaderHelper(Context context) {
        mContext=context;
        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new AnimateFirstDisplayListener();
        initDisplayImagePotions();
    }

    /**
     * Synchronized, so concurrent first calls share one instance; the context argument matters
     * only on the first call.
     */
    public static synchronized PhotoLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoLoaderHelper(context);
        }
        return instance;
    }

    private void initDisplayImagePotions() {

        // The photo_size dimension is truncated to whole pixels to give the corner radius.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_head_icon)
                .showImageForEmptyUri(R.mipmap.default_head_icon)
                .showImageOnFail(R.mipmap.default_head_icon)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer((int)mContext.getResources().getDimension(R.dimen.photo_size)))    //圆角图片
                .build();
    }


    public void display(String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView, options, animateFirstListener);
    }

    public void display(String url, ImageView imageView, ImageLoadingListener listener) {
        imageLoader.displayImage(url, imageView, options, listener);
    }

    public void display(String url, ImageView imageView, ImageLoadingProgressListener listener) {
        // An empty SimpleImageLoadingListener is passed so that the overload taking a progress
        // listener can be used.
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener(), listener);
    }
}
