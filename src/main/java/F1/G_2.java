/*
 * Declares building an S_2 from a Collection, deriving one S_2 from another, and reading or
 * applying values through an n1.e object.
 */
package F1;

import e2.S_2;
import n1.e;

import java.util.Collection;

public interface G_2 {
    S_2 e(Collection collection);
    S_2 f(S_2 entryTable);
    String b(e iViewportObserver);
    Object a(e iViewportObserver);
    void d(S_2 entryTable, e iViewportObserver);
    String c(e iViewportObserver);
}
