/*
 * Checks that onCreate rebuilds the server client from the endpoint stored by setAppDomain, not
 * from a domain that was set on the client in memory afterwards.
 */
package com.brilerio.qtecg;

import com.brilerio.qtecg.server.ServerClient;
import com.brilerio.qtecg.server.ServerEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    @Test
    public void theChosenEndpointIsUsedAfterARestart() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        app.setAppDomain("http://127.0.0.1:9", ServerEnvironment.ON_PREM);
        AppApplication.serverClient.setDomain("http://elsewhere/");

        app.onCreate();

        // The stored domain has no trailing slash, yet the token path is joined to it with exactly
        // one.
        assertEquals("http://127.0.0.1:9/oauth/token", ServerClient.getTokenUrl());
    }
}
