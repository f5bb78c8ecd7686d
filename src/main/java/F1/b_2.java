/*
 * The shared p_2 instance a casts its two arguments to g_2 and A_2 and returns d_2.G of them.
 */
package F1;

import Y0.p_2;

class b_2 implements p_2 {
    public static final b_2 a = new b_2();
    public b_2() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return d_2.G((g_2) first, (A_2) second);
    }
}
