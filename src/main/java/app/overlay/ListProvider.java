/*
 * Supplies a raw, untyped List of items on request.
 */
package app.overlay;

import java.util.List;

public interface ListProvider {
    public List getItems();
}
