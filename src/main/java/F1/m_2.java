/*
 * The shared no-argument a_2 instance returns whatever n_2.d() yields on each invoke.
 */
package F1;

import Y0.a_2;

class m_2 implements a_2 {
    public static final m_2 a = new m_2();

    public m_2() {
    }

    @Override
    public Object invoke() {
        return n_2.d();
    }
}
