/*
 * Checks the modes that SessionManager derives from the account type, and which server endpoint a
 * login uses.
 */
package app.session;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void accountTypeDecidesPatientAndGuestModes() {
        // With no account type set, neither patient nor guest mode holds. The patient type turns
        // patient mode on. The EMS type turns guest mode on and patient mode off.
        assertFalse(session.isPatient() || session.isGuestMode());
        session.setAccountType(User.ACCOUNT_TYPE_PATIENT);
        assertTrue(session.isPatient() && session.isPatientMode());
        assertFalse(session.isGuestMode());
        session.setAccountType(User.ACCOUNT_TYPE_EMS);
        assertTrue(session.isGuestMode());
        assertFalse(session.isPatientMode());
    }

    @Test
    public void loginEndpointIsWhereTheRememberedEmailSignedIn() {
        // The email is remembered while the domain points to the first server, and then the domain
        // moves. The login endpoint stays at the first server, while the general endpoint follows
        // the current domain.
        AppApplication.instance.setAppDomain("http://localhost:1/", ServerEnvironment.LOCAL_DEV);
        session.setEmail("ann@example.com");
        AppApplication.instance.setAppDomain("http://localhost:2/", ServerEnvironment.ON_PREM);
        assertEquals("http://localhost:1/", session.getLoginEndpoint());
        assertEquals("http://localhost:2/", session.getEndpoint());

        // With no remembered email, the login endpoint falls back to the current domain.
        session.setEmail(null);
        assertEquals("http://localhost:2/", session.getLoginEndpoint());
    }
}
