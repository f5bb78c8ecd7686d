/*
 * Declares one call that turns a z_2 request into a B_2 and may throw IOException.
 */
package F0;

import K2.B_2;
import K2.z_2;

import java.io.IOException;

public interface c_2 {
    B_2 a(z_2 request) throws IOException;
}
