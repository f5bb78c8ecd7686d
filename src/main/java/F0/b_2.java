package F0;

/**
 * Callback told whether an operation succeeded or failed with an exception.
 */
public interface b_2 {
    void a();
    void b(Exception e);
}
