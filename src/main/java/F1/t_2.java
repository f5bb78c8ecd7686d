/*
 * Declares mapping Objects to and from Strings, a no-argument value, and a k1.l_2 lookup.
 */
package F1;

import k1.l_2;

public interface t_2 {
    Object c(Object value);

    Object a(String text);

    Object e(String text);

    String d(Object value);

    Object f();

    Object b(l_2 query);
}
