package app.filter;

import target.FilterTarget;

/**
 * Defines a matcher, i.e. if the content matches certain requirements.
 */
public interface ResultMatcher {

    /**
     * Tests if the provided filter target matches.
     *
     * @param filterTarget The filter target.
     * @return <code>true</code> if it matches, <i>"false"</i> otherwise.
     */
    public boolean matches(FilterTarget filterTarget);
}
