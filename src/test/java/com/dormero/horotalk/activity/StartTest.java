/*
 * Checks the start from the launcher under Robolectric, following each screen change through the
 * intent the previous screen started. On a first launch, SplashScreenActivity leads to
 * HowToStartActivity, whose button goes back through the splash to MainActivity logged in as the
 * guest "-1". The second launch goes from the splash straight to MainActivity. The next helper
 * asserts the started intent's target class before it is launched.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from the launcher: the first launch shows the how-to, later ones go straight in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void boot() {
        Device.boot();
        // Resetting makes the fortune count compared against below the default one.
        BackendServer.state().reset();
    }

    @Test
    public void firstLaunchShowsHowToThenTheGuestsLiveTabAndTheNextLaunchGoesStraightIn() {
        Device.launch(new Intent(Device.app(), SplashScreenActivity.class));
        HowToStartActivity howTo = Device.launch(next(HowToStartActivity.class));
        howTo.findViewById(R.id.howToStartBtn).performClick();
        Device.launch(next(SplashScreenActivity.class));
        assertLiveTabListsTheFortuneTellers(Device.launch(next(MainActivity.class)));
        // Finishing the how-to has logged the app in as the guest, id "-1".
        assertEquals("-1", Device.app().getSharedPreferences("LoginPref", 0).getString("memberId", null));

        Device.launch(new Intent(Device.app(), SplashScreenActivity.class));
        assertLiveTabListsTheFortuneTellers(Device.launch(next(MainActivity.class)));
    }

    private static Intent next(Class<?> expected) {
        Intent next = Device.nextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertLiveTabListsTheFortuneTellers(MainActivity hub) {
        RecyclerView list = hub.findViewById(R.id.recycler_view);
        // The adapter is null until the list is set up, hence the null check before comparing its
        // count with the number of fortunes in the backend state.
        Device.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == BackendServer.state().fortunes.size(), 10000);
    }
}
