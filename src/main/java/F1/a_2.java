/*
 * Holds a d_2 owner so that invoke passes it, with the argument cast to x_2, to d_2.L.
 */
package F1;

import Y0.l_2;

class a_2 implements l_2 {
    private final d_2 a;

    public a_2(d_2 owner) {
        this.a = owner;
    }

    @Override
    public final Object invoke(Object arg) {
        return d_2.L(this.a, (x_2) arg);
    }
}
