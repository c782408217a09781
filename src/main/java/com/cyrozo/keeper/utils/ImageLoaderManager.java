package com.cyrozo.keeper.utils;

import android.content.Context;

import com.cyrozo.keeper.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the Universal Image Loader and the display options every screen uses: the placeholder
 * while an image loads and when it fails, with caching in memory and on disk.
 */
public class ImageLoaderManager {
    private static ImageLoaderManager instance = null;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private ImageLoaderManager(Context context) {
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // Built once and shared by every screen, so a change here changes every image.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.placeholder)
                .showImageOnFail(R.mipmap.placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public synchronized static ImageLoaderManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept; contexts passed later are ignored.
            instance = new ImageLoaderManager(context);
        }
        return instance;
    }

    /**
     * Callers run this before every use, so only the first call configures the loader.
     */
    public void init() {
        // ImageLoader.getInstance() is one loader for the whole process, so a configuration set
        // anywhere else also makes this skip.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public DisplayImageOptions getOptions() {
        return options;
    }
}
