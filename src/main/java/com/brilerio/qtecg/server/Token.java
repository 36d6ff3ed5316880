package com.brilerio.qtecg.server;

import java.io.Serializable;

/**
 * The OAuth token the server returns. expires_in is kept as text, as the account stores it.
 */
public class Token implements Serializable {

    private String access_token;
    private String token_type;
    private String refresh_token;
    private String expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }
}
