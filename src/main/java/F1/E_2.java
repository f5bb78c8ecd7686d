/*
 * The shared l_2 instance a casts its argument to String and returns F_2.k of it.
 */
package F1;

import Y0.l_2;

class E_2 implements l_2 {
    public static final E_2 a = new E_2();
    public E_2() {
    }

    @Override
    public final Object invoke(Object arg) {
        return F_2.k((String) arg);
    }
}
