/*
 * Covers the pager tabs, the Serial tab's list of active SIMs with raw and corrected serials, and
 * its ad banner. It also covers the no-SIM dialog, the read button's step-by-step permission
 * requests, and the Contacts page's banner and location request. Pages are found by the tag
 * FragmentPagerAdapter gives them. Each serial row is flattened into pipe-separated text so it can
 * be checked in one comparison.
 */
package com.brabedor.marco.serialesimv2;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs MainActivity hosts, the Serial tab and the About tab. */
@RunWith(RobolectricTestRunner.class)
public class SerialFragmentTest extends AppTestSupport {

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each page as android:switcher, the pager id and the position,
        // so this finds the instance the adapter created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    private String row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.serialRecycler);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        // The order follows the card: slot, SIM name, carrier, raw serial, corrected serial. Each
        // field is followed by '|', so empty fields show as adjacent pipes.
        int[] ids = {R.id.tvSimSlot, R.id.tvSimName, R.id.tvCarrierName, R.id.tvSerialNumber, R.id.tvCorrectedSerialNumber};
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(((TextView) item.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void eachTabOpensItsFragment() {
        grant(ALL_PERMISSIONS);
        startApp();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        Class<?>[] fragments = {SerialFragment.class, ContactsFragment.class, AboutFragment.class};
        int[] titles = {R.string.tab_serial, R.string.tab_contacts, R.string.tab_about};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            assertEquals(fragments[i], page(i).getClass());
            // The selected page must also be the one told it is visible to the user.
            assertTrue(page(i).getUserVisibleHint());
        }
        // The About page's root view is itself the TextView.
        assertEquals(activity.getString(R.string.about_text), ((TextView) page(2).getView()).getText().toString());
    }

    @Test
    public void listsEveryActiveSimWithRawAndCorrectedSerialAndShowsTheBanner() {
        // The third SIM reports no serial.
        setActiveSims(sim(0, "89390100001234567890"), sim(1, "8944100000000000001"), sim(2, null));
        grant(ALL_PERMISSIONS);
        startApp();
        // There is one row per active subscription, including the one with no serial.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.serialRecycler)).getAdapter().getItemCount());
        // The slot label shows the slot index, not the id: sim(0, …) reads "Slot 0" but "SIM 1".
        // The 20-character serial is corrected as on the main screen, and the 19-character one is
        // kept.
        assertEquals("Slot 0|SIM 1|Carrier 1|89390100001234567890|8939010001234567890|", row(0));
        assertEquals("Slot 1|SIM 2|Carrier 2|8944100000000000001|8944100000000000001|", row(1));
        // A null ICC id leaves both serial fields empty.
        assertEquals("Slot 2|SIM 3|Carrier 3|||", row(2));
        ViewGroup banner = activity.findViewById(R.id.Admob_Layout_Serial);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void noSimShowsTheDialog() {
        // The cast selects the varargs call with a null array, so the shadow gets a null list.
        setActiveSims((android.telephony.SubscriptionInfo[]) null);
        grant(ALL_PERMISSIONS);
        startApp();
        assertEquals(activity.getString(R.string.no_sim_card_found), dialogMessage().toString());
    }

    @Test
    public void readButtonAsksPhoneStateThenLocationThenLists() {
        setActiveSims(sim(0, "8944100000000000001"));
        startApp();
        ViewGroup banner = activity.findViewById(R.id.Admob_Layout_Serial);
        assertEquals(0, banner.getChildCount());

        // Each click requests only the next missing permission: phone state first, then coarse
        // location. The SIMs are listed only once both are held.
        click(R.id.readSerialButton);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        grant(Manifest.permission.READ_PHONE_STATE);
        click(R.id.readSerialButton);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.readSerialButton);
        assertEquals("Slot 0|SIM 1|Carrier 1|8944100000000000001|8944100000000000001|", row(0));
    }

    @Test
    public void contactsPageHoldsTheBannerAndAsksLocationWhenItBecomesVisible() {
        startApp();
        ViewGroup banner = activity.findViewById(R.id.Admob_Layout_Contacts);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Captured so the check below proves that selecting the tab made a new request, rather
        // than finding an older one.
        PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, request);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }
}
