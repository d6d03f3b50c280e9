/*
 * Checks MainActivity's navigation: the start screen and its fm_home tag, drawer items and home
 * quick links that check their items, and the home screen after the activity is recreated. It also
 * checks the home button, which goes back from a pushed screen and opens the drawer at the top
 * level, and the Info screen's rate, share and feedback intents. Each test begins from the
 * activity that AppTest builds.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeWithI1Checked() throws Exception {
        // On a fresh start, home is both the top screen and the fragment under the fm_home tag,
        // with i1 checked. The empty bookmarks message shows after loading.
        assertTrue(top() instanceof HomeFragment);
        assertEquals(top(), activity.getSupportFragmentManager().findFragmentByTag("fm_home"));
        assertEquals(R.id.i1, activity.nav.getCheckedItem().getItemId());
        idleUntil(() -> text(R.id.err).equals("You have no bookmarks added"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Class<?>[] screens = {BusStopsFragment.class, BusServicesFragment.class, NearbyFragment.class, InfoFragment.class, HomeFragment.class};
        // Paired by index with screens. Home comes last, so each item is opened from a different
        // screen, and the drawer is closed after each selection.
        int[] items = {R.id.i2, R.id.i3, R.id.i4, R.id.i5, R.id.i1};
        for (int i = 0; i < items.length; i++) {
            activity.drawer.openDrawer(GravityCompat.START);
            open(items[i]);
            assertEquals(screens[i], top().getClass());
            assertEquals(items[i], activity.nav.getCheckedItem().getItemId());
            assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void quickLinksOpenScreensAndCheckTheirItems() {
        Class<?>[] screens = {BusStopsFragment.class, BusServicesFragment.class, NearbyFragment.class};
        int[] links = {R.id.v1, R.id.v2, R.id.v3}, items = {R.id.i2, R.id.i3, R.id.i4};
        for (int i = 0; i < links.length; i++) {
            // Home is reopened first each time, because a quick link replaces it with another
            // screen.
            open(R.id.i1);
            click(links[i]);
            assertEquals(screens[i], top().getClass());
            assertEquals(items[i], activity.nav.getCheckedItem().getItemId());
        }
    }

    @Test
    public void quickLinkOpensItsScreenAfterTheActivityIsRecreated() {
        // After recreation, onCreate gets saved state and hands the restored home the drawer
        // through the fm_home tag. The checked i2 shows the quick link reached that drawer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        click(R.id.v1);
        assertEquals(BusStopsFragment.class, top().getClass());
        assertEquals(R.id.i2, activity.nav.getCheckedItem().getItemId());
    }

    @Test
    public void upGoesBackFromAPushedScreenAndOpensTheDrawerAtTheTop() throws Exception {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        open(R.id.i2);
        assertEquals(R.drawable.ic_menu, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        tap(list(), 0);
        assertTrue(top() instanceof BusArrivalFragment);
        // Pushing arrivals over the list swaps the menu icon for the up arrow.
        assertNotEquals(R.drawable.ic_menu, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        // With one entry on the back stack, home pops it, and the back stack listener puts the
        // menu icon back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(top() instanceof BusStopsFragment);
        assertEquals(R.drawable.ic_menu, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        // Now at the top level, the same button opens the drawer instead.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Robolectric draws nothing, so the drawer's slide is stepped here as drawing would.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.drawer.computeScroll();
        }
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void infoShowsVersionAndStartsRateShareAndFeedback() {
        open(R.id.i5);
        // Rate, share and feedback are checked in turn. Share and feedback come wrapped in a
        // chooser, so their real intent is read from EXTRA_INTENT.
        assertEquals(" v4 (1.3)", text(R.id.v));
        ShadowActivity sa = shadowOf(activity);
        click(R.id.v1);
        assertEquals("market://details?id=com.torvoria.sgbustime", sa.getNextStartedActivity().getDataString());
        click(R.id.v2);
        Intent share = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("SG Bus Time"));
        click(R.id.v3);
        Intent mail = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());

        // With no store app, the rate row falls back to the web page.
        String web = "https://play.google.com/store/apps/details?id=com.torvoria.sgbustime";
        // With activity checking on, only intents that resolve can start. Only the web page is
        // registered, so the store link fails and the web page opens instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.v1);
        assertEquals(web, sa.getNextStartedActivity().getDataString());
        // The fallback started a single activity.
        assertNull(sa.getNextStartedActivity());
    }
}
