/*
 * Declares storing and fetching Bitmap values under String keys, plus two int queries.
 */
package F0;

import android.graphics.Bitmap;

public interface a_2 {
    int a();
    int size();
    void b(String key, Bitmap bitmap);
    Bitmap get(String key);
}
