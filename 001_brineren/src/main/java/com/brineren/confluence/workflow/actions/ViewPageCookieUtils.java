/*
 * Remembers, per page and browser, that the viewer chose to see the draft, using a cookie named
 * after the page id. setViewDraft writes the flag, isViewDraft reads it from the current request
 * and setViewPublished expires it again. Each reaches the request and response through the Struts
 * action context, so outside a request nothing is written and no draft is reported.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.pages.AbstractPage;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class ViewPageCookieUtils {
    private static final Logger log = LoggerFactory.getLogger(ViewPageCookieUtils.class);

    protected static final int COOKIE_TTL = 3600; // 1 Hour
    protected static final String DRAFT_FLAG = "draft";

    public static boolean isViewDraft(AbstractPage page) {
        // True only when the cookie holds exactly the draft flag; no cookie, a blank value or any
        // other text gives false.
        final String cookie = getCookieValue(makeCookieKey(page));
        if (!isNotBlank(cookie))
            return false;
        return DRAFT_FLAG.equals(cookie);
    }

    public static void setViewPublished(AbstractPage page) {
        final String key = makeCookieKey(page);
        // Skips the expiry when no cookie came in, so no needless Set-Cookie header is sent.
        if (!isNotBlank(getCookieValue(key)))
            return; // No cookie
        // We've viewed published, so remove cookie
        removeCookie(key);
    }

    public static void setViewDraft(AbstractPage page) {
        setCookie(makeCookieKey(page), DRAFT_FLAG, COOKIE_TTL);
    }

    private static String makeCookieKey(AbstractPage page) {
        // One cookie per page, e.g. page id 12345 gives brineren.awp.view.12345.
        return "brineren.awp.view." + page.getIdAsString();
    }

    private static Cookie setCookie(String key, String value, int ttl) {
        try {
            HttpServletRequest request = ServletActionContext.getRequest();
            if (request == null)  // no request context
                return null;
            HttpServletResponse response = ServletActionContext.getResponse();
            String path = request.getContextPath();
            // A root deployment has an empty context path, so "/" is used instead; removal
            // computes the same path, which the browser needs in order to match and replace the
            // cookie.
            if (isEmpty(path))
                path = "/";
            Cookie cookie = new Cookie(key, value);
            cookie.setMaxAge(ttl);
            cookie.setPath(path);
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
            return cookie;
        } catch (Exception ex) {
            log.info("There has been an error setting the cookie key {} : {}", key, ex.getMessage());
            return null;
        }
    }

    private static void removeCookie(String key) {
        // A max age of zero tells the browser to delete the cookie at once.
        setCookie(key, null, 0);
    }

    private static String getCookieValue(String key) {
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            Cookie cookie = getCookie(request, key);
            if (cookie != null)
                return cookie.getValue();
        }
        return null;
    }

    private static Cookie getCookie(HttpServletRequest request, String name) {
        if (!isEmpty(name)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    if (cookies[i].getName().equals(name))
                        return cookies[i];
                }
            }
        }
        return null;
    }
}
