package com.brilerio.qtecg.server;

import java.io.Serializable;

/**
 * The login response (user and token). The static fields hold who is signed in now.
 */
public class LoginObject implements Serializable {

    public static String sId;
    public static String sName;
    public static boolean sIsPatient;

    private User user;
    private Token token;

    public User getUser() {
        return user;
    }

    public Token getToken() {
        return token;
    }
}
