package tasks;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import webcache.ResourceCacheManager;

/** Posted work by kind: 10 trims the web cache to its limit, oldest first; 11 ends the overlay's fade as GONE. */
public final class IndexedTask implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 11) {
            ((View) target).setVisibility(View.GONE);
            return;
        }
        ResourceCacheManager cache = (ResourceCacheManager) target;
        long size = cache.getSize();
        File[] files = cache.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > ResourceCacheManager.LIMIT_BYTES; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
