/*
 * Declares a Bitmap-to-Bitmap transformation paired with a String key.
 */
package F0;

import android.graphics.Bitmap;

public interface e {
    Bitmap a(Bitmap src);
    String key();
}
