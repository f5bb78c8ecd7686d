package app.search;

import android.content.Context;
import android.location.Location;

import java.util.List;

import geo.BoundingBox;

/**
 * A source of search results (places, coordinates, the app's own items ...).
 */
public interface SearchProvider {

    /** True if the provider can be asked now; by default the same as {@link #getEnabled()}. */
    default boolean isAvailable() {
        return getEnabled();
    }

    /** True if the provider is switched on. */
    default boolean getEnabled() {
        return true;
    }

    /**
     * Searches for the given term.
     *
     * @param mapViewBounds the area shown on the map.
     * @param location the device location, may be null.
     * @return the results, null or empty if none.
     */
    List<SearchResult> search(Context ctx, String searchTerm, BoundingBox mapViewBounds, Location location);

    /** Same as {@link #search(Context, String, BoundingBox, Location)} without a location. */
    default List<SearchResult> search(Context ctx, String searchTerm, BoundingBox mapViewBounds) {
        return search(ctx, searchTerm, mapViewBounds, null);
    }

    /** Searches for the given term near {@code location}. */
    default List<SearchResult> searchByLocation(Context ctx, String searchTerm, BoundingBox mapViewBounds, Location location) {
        return search(ctx, searchTerm, mapViewBounds, location);
    }
}
