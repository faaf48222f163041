/*
 * Keeps the token for one retry run as an attribute of the retry context, so a run can go on only
 * while a token is held.
 */
package com.syratec.foundation.oauth2.support;

import com.syratec.foundation.oauth2.model.Token;

import org.springframework.retry.RetryContext;
import org.springframework.retry.context.RetryContextSupport;

class TokenRetryContext extends RetryContextSupport {

    private static final long serialVersionUID = -2569378457139576499L;
    private static final String TOKEN_ATTRIBUTE = TokenRetryContext.class.getName() + ":token";

    public TokenRetryContext(RetryContext parent) {
        super(parent);
    }

    public boolean canRetry() {
        // A null token, set after a failed refresh, ends the retries.
        return getToken() != null;
    }

    public Token getToken() {
        return (Token) getAttribute(TOKEN_ATTRIBUTE);
    }

    public void setToken(Token token) {
        setAttribute(TOKEN_ATTRIBUTE, token);
    }
}
