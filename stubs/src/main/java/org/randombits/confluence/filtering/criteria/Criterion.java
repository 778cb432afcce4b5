// Stand-in for the randombits filtering API (older generation, used by the Reporting plugin's filter macros): a test
// an item of a report passes or not.
package org.randombits.confluence.filtering.criteria;

public interface Criterion {
    boolean matches(Object object);
}
