package valneria.utils.http;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * Loads pictures from the web into image views through Picasso, with a memory cache of its own
 * that clearCache empties.
 */
public class ImageLoader {
    private final LruCache cache;
    private final Picasso picasso;

    public ImageLoader(Context context) {
        cache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(cache).build();
    }

    public void display(String url, ImageView imageView) {
        picasso.load(url).into(imageView);
    }

    public void clearCache() {
        cache.clear();
    }
}
