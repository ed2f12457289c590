/*
 * Checks, under Robolectric, that Users refuses a second user with an existing username and keeps
 * the first user's PIN and cloud id.
 */
package users.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @Test
    public void createUserRefusesSecondUserOfSameName() {
        Users users = new Users(RuntimeEnvironment.getApplication());

        assertTrue(users.createUser(new User(0, "kalle", "", "1234", "", Users.ROLE_USER, "Kalle K", true, "D-17")));
        // The refused user has another PIN and an empty cloud id, so the asserts below would fail
        // had it overwritten the first.
        assertFalse(users.createUser(new User(0, "kalle", "", "9999", "", Users.ROLE_ADMIN, "Other", false, "")));

        assertEquals("1234", users.userPinCode("kalle"));
        // drivernum sent to the servers is the cloud ident id, not the local row id
        assertEquals("D-17", users.getUserCloudId("kalle"));
    }
}
