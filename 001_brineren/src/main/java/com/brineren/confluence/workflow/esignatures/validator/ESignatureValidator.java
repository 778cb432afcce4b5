package com.brineren.confluence.workflow.esignatures.validator;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Checks the input of the e-signature admin calls. A failed check keeps its message, which
 * getJSONError returns as the JSON body of the 400 answer.
 */
public class ESignatureValidator {

    private final TOTPHelper totpHelper;
    private final UserAccessor userAccessor;
    private final ComalaI18nBean comalaI18nBean;

    private String errorMessage;

    public ESignatureValidator(TOTPHelper totpHelper, UserAccessor userAccessor, ComalaI18nBean comalaI18nBean) {
        this.totpHelper = totpHelper;
        this.userAccessor = userAccessor;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * True when the key is not blank and names a user of the site.
     */
    public boolean isUserValid(String userKey) {
        if (StringUtils.isBlank(userKey)) {
            errorMessage = comalaI18nBean.getText("brineren.esignatures.validation.user.blank");
            return false;
        }
        if (userAccessor.getUserByKey(new UserKey(userKey)) == null) {
            errorMessage = comalaI18nBean.getText("brineren.esignatures.validation.user.unknown", userKey);
            return false;
        }
        return true;
    }

    /**
     * True when the request is missing, lacks a user key or a positive expiry date, or names no
     * user of the site.
     */
    public boolean isInvalidUpdateRequest(TokenExpiryDateUpdateRequest request) {
        if (request == null || !request.isValidRequest()) {
            errorMessage = comalaI18nBean.getText("brineren.esignatures.validation.request.invalid");
            return true;
        }
        return !isUserValid(request.getUserKey());
    }

    public String getJSONError() {
        JSONObject error = new JSONObject();
        error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
        error.put("message", errorMessage);
        return error.toString();
    }
}
