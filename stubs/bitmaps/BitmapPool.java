/*
 * Declaration-only stand-in: Glide's bitmap pool as merged code names it (its pool-less adapter), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package bitmaps;

import android.graphics.Bitmap;

public interface BitmapPool {
    void putBitmap(Bitmap bitmap);

    Bitmap getBitmap(int width, int height, Bitmap.Config config);

    Bitmap getDirtyBitmap(int width, int height, Bitmap.Config config);

    void clearMemory();

    void trimMemory(int level);
}
