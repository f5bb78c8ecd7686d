/*
 * Declares two entry points, c and a, that each take a byte array with a callback object. The
 * nested interfaces receive M1.f paths, M1.b_2 nodes and values, and several of their methods
 * return other nested callback types, so one callback can hand off to another.
 */
package F1;

import n1.h0_2;

public interface x_2 {
    void c(d_2 opener, byte[] bytes);

    void a(c_2 itemWriter, byte[] bytes);
    /**
     * Inside this interface the nested names d_2, a_2, b_2 and c_2 shadow the F1 classes of the
     * same names, so c and a take these nested types.
     */
    interface d_2{
        c_2 a(M1.f path,String id,Object value);
        e b(M1.f path,String key);
    }
    interface a_2{
        a_2 c(M1.f path,M1.b_2 node);
        void a();
        void e(M1.f path,Object value);
        void d(M1.f path, S1.f value);
        b_2 b(M1.f path);
        void f(M1.f path,M1.b_2 node,M1.f parent);
    }
    interface c_2{
        void a();
        a_2 b(M1.b_2 node,h0_2 leafFormatter);
    }
    interface b_2{
        void e(M1.b_2 node, M1.f relativePath);
        void d(S1.f value);
        void b(Object index);
        a_2 c(M1.b_2 node);
        void a();
    }
    M1.b_2 f();

    String getLocation();
    /**
     * e extends c_2 with an overload of its own that also takes an int index.
     */
    interface e extends c_2{
        a_2 c(int index,M1.b_2 node,h0_2 leaf);
    }
    G1.a_2 b();
}
