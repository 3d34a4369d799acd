/*
 * Robolectric tests that drive MainActivity's home screen against the in-process BackendServer,
 * checking dashboard tiles, the banner carousel, side-menu navigation, access-control hiding,
 * sign-out, quit and the About page. Each test opens the screen with home() or homeController()
 * and then waits with waitUntil for the asynchronous server responses before asserting. Tests that
 * need different data edit BackendServer.state() first, because the edited banner or property
 * record has to be in place before the home screen fetches it.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galvitia.c2c.Fragment.Announcement_Fragment;
import com.galvitia.c2c.Fragment.Timeline_Fragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its side menu, banners and tiles, sign out, About. */
public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsDashboardTilesAndBanners() throws Exception {
        MainActivity main = home();
        assertTrue(shown(main) instanceof Timeline_Fragment);
        for (int tile : new int[]{R.id.ll_SkyChat, R.id.ll_SkyProperties, R.id.ll_SkyRewards, R.id.ll_my_property,
                R.id.ll_announcements, R.id.ll_inbox, R.id.ll_visitors, R.id.ll_facility}) {
            assertEquals(View.VISIBLE, main.findViewById(tile).getVisibility());
        }
        // The banner fetch is asynchronous, so the test waits until the stored BANNER data holds
        // the banners list before reading the carousel.
        waitUntil("banners", () -> app.function.getData("BANNER").contains("banners"));
        // Banners run by seq, highest first; the last (seq 1) is a link: it opens in AboutActivity.
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager)
                ((android.view.ViewGroup) main.findViewById(R.id.img_carousel)).getChildAt(0);
        // Four banners give four pages, so index 3 below is the last page, the seq 1 link banner.
        assertEquals(4, pager.getAdapter().getCount());
        ((View) pager.getAdapter().instantiateItem(pager, 3)).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), page.getComponent().getClassName());
        // The link reaches AboutActivity as the "url" extra, which is the server's base URL plus
        // the page path.
        assertEquals(BackendServer.state().baseUrl() + "/pages/about.html", page.getStringExtra("url"));

        click(main, R.id.ll_announcements);
        idle();
        assertTrue(shown(main) instanceof Announcement_Fragment);
    }

    @Test
    public void returningHomeShowsEachBannerOnce() throws Exception {
        ActivityController<MainActivity> main = homeController();
        ViewPager pager = (ViewPager) ((ViewGroup) main.get().findViewById(R.id.img_carousel)).getChildAt(0);
        // Waiting for all four pages first means the check after the lifecycle cycle compares
        // against a fully loaded carousel, not a partial one.
        waitUntil("banners", () -> pager.getAdapter().getCount() == 4);

        // Another screen in front, then back home: the dashboard rebuilds its header.
        main.pause().stop();
        // restart, start and resume replay the return path, so the header rebuild runs again with
        // the banners already present.
        main.restart().start().resume();
        idle();
        // The count stays 4, so rebuilding the header must not add the same banners a second time.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void bannerStartingInTheAfternoonKeepsTheCarouselPages() throws Exception {
        // The server sends its periods in 24-hour form.
        BackendServer.state().find("banners", "id", "1").put("period_start", "2026-12-01 14:30:00");
        MainActivity main = home();
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.img_carousel)).getChildAt(0);
        // Waiting for the edited time in the raw data proves the changed record was fetched before
        // the page count is checked.
        waitUntil("banners", () -> app.function.getData("BANNER").contains("14:30:00"));
        idle();
        // A start time after noon must still leave all four pages in place.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void aBannerStartGivenAsADateAloneKeepsTheCarouselPages() throws Exception {
        // The start has no time part here, and the test passes only once the carousel reaches all
        // four pages.
        BackendServer.state().find("banners", "id", "1").put("period_start", "2026-12-01");
        MainActivity main = home();
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.img_carousel)).getChildAt(0);
        waitUntil("banners", () -> pager.getAdapter().getCount() == 4);
    }

    @Test
    public void sideMenuOpensRowsAllowedForTheProperty() throws Exception {
        MainActivity main = home();
        SlidingMenu menu = app.menu;
        click(main, R.id.img_Menu);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_Announcement).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_Tenant).getVisibility());

        click(main, R.id.rl_Announcement);
        idle();
        // Choosing a row also closes the sliding menu before the fragment is swapped in.
        assertFalse(menu.isMenuShowing());
        assertTrue(shown(main) instanceof Announcement_Fragment);
        assertEquals("Announcement", MainActivity.tv_Title.getText().toString());
        // The page's own request ends (its loading overlay goes) before the user leaves it.
        View loading = shown(main).getView().findViewById(R.id.rl_Loading);
        waitUntil("announcements", () -> loading.getVisibility() == View.GONE);

        click(main, R.id.rl_Dashboard);
        idle();
        assertTrue(shown(main) instanceof Timeline_Fragment);
    }

    @Test
    public void moduleDeniedByTheAclIsHiddenAndItsTileShowsTheBlockAlert() throws Exception {
        // Property 1 without announcements: the side menu hides the row, the tile refuses.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu").remove("ANNC_MGMT");
        MainActivity main = home();
        assertEquals(View.GONE, main.findViewById(R.id.rl_Announcement).getVisibility());
        click(main, R.id.ll_announcements);
        // Tapping the tile raises the block alert instead of navigating, so the shown fragment is
        // still the timeline.
        assertEquals(app.getString(R.string.block), dialogMessage());
        assertTrue(shown(main) instanceof Timeline_Fragment);
        // Actions are matched whatever their case, as the screens pass "Create" and "create".
        assertTrue(app.ResidentACLsChecking(main, "CASE_MGMT", "Create"));
    }

    @Test
    public void signOutAsksThenReturnsToLogin() throws Exception {
        MainActivity main = home();
        // The token is read before signing out so the server check at the end can still look it
        // up.
        String token = app.TOKEN;
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Signout);
        assertEquals("Log out now?", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        // The server-side logout runs asynchronously, so the test polls until the token no longer
        // maps to a user.
        waitUntil("server logout", () -> BackendServer.state().userForToken(token) == null);
    }

    @Test
    public void backOnHomeAsksToQuit() throws Exception {
        MainActivity main = home();
        // Pressing back on the home screen shows a confirm dialog rather than finishing at once.
        main.onBackPressed();
        assertEquals("Are you sure you want to quit?", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutFetchesTheConfiguredPage() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_About);
        Activity about = follow(main);
        assertTrue(about instanceof AboutActivity);
        // The About page URL is loaded asynchronously, so the test waits until the WebView reports
        // a loaded URL before comparing it.
        waitUntil("about page", () -> shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals(BackendServer.state().baseUrl() + "/pages/about.html",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("About", ((TextView) about.findViewById(R.id.tv_Title)).getText().toString());
    }
}
