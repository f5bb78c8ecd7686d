/*
 * Abstract class with no members, so it cannot be instantiated directly.
 */
package F1;

public abstract class q {
}
