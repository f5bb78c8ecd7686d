/*
 * The shared p_2 instance a casts its two arguments to g_2 and A_2 and returns d_2.K of them.
 */
package F1;

import Y0.p_2;

class c_2 implements p_2 {
    public static final c_2 a = new c_2();
    public c_2() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return d_2.K((g_2) first, (A_2) second);
    }
}
