/*
 * Stores users through DatabaseHelper and checks DAOUser's static queries: which user is active,
 * lookup by user id, and a car-state update that reaches only the active user.
 */
package com.brivaza.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivaza.packet.data.EnumCarState;
import com.teltatra.incheonjavataxi.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DAOUserTest {

    private static DAOUser user(Context ctx, int userId, boolean active) throws Exception {
        DAOUser u = new DAOUser(ctx);
        u.setUserId(userId);
        // The driver id is userId + 1, e.g. user 10 gets driver 11.
        u.setDriverId(userId + 1);
        u.setActive(active);
        DatabaseHelper.getHelper(ctx).getDaoUser().create(u);
        return u;
    }

    @After
    public void tearDown() {
        Harness.reset();
    }

    @Test
    public void theActiveUserIsFoundAndItsCarStateChanges() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // With an empty table there is no active user, and the query gives null.
        assertNull(DAOUser.queryActivateUser(ctx));
        user(ctx, 10, false);
        user(ctx, 20, true);

        assertEquals(20, DAOUser.queryActivateUser(ctx).getUserId());
        // The lookup by id finds user 10 although it is inactive.
        assertEquals(10, DAOUser.queryActivateUserByID(ctx, 10).getUserId());

        DAOUser updated = DAOUser.queryUpdateCarState(ctx, EnumCarState.CAR_STATE_ONDRIVE);
        assertEquals(EnumCarState.CAR_STATE_ONDRIVE.getCode(), updated.getCarState());
        assertEquals(EnumCarState.CAR_STATE_ONDRIVE.getCode(), DAOUser.queryActivateUser(ctx).getCarState());
        // User 10, being inactive, keeps car state 0 after the update.
        assertEquals(0, DAOUser.queryActivateUserByID(ctx, 10).getCarState());
    }
}
