// Stand-in for the randombits filtering API (newer generation, used by the Reporting plugin's queries): a test an
// item of a report passes or not.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

public interface Criterion {
    boolean matches(Object object);
}
