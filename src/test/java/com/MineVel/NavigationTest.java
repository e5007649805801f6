/*
 * Covers MainActivity's screen switching: drawer items, toolbar option menus, share, pressing back
 * twice to exit, and hiding the ad area while the keyboard is up. screen reads the fragment in the
 * R.id.main container and title reads the toolbar. Each step checks both after AppHost.idle has
 * let the fragment transaction commit. Each test gets a fresh activity from launch, and within a
 * test the screens are visited in sequence.
 */
package com.MineVel;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.MineVel.browse.AboutFragment;
import com.MineVel.browse.BrowseFragment;
import com.MineVel.browse.ConvertFragment;
import com.MineVel.browse.DownloadsFragment;
import com.MineVel.browse.HtmlEditorFragment;
import com.MineVel.browse.MoreAppsFragment;
import com.MineVel.browse.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MainActivity main;

    @Before
    public void launch() {
        main = AppHost.launchMain();
    }

    private Class<?> screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main).getClass();
    }

    private Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
    }

    private CharSequence title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // Each row holds a drawer item id, the fragment class it must show and the toolbar title
        // it must set.
        Object[][] items = {{R.id.browser, BrowseFragment.class, "Browse & Convert"}, {R.id.html, HtmlEditorFragment.class, "HTML To PDF"},
                {R.id.downloads, DownloadsFragment.class, "Downloads"}, {R.id.settings, SettingsFragment.class, "Settings"},
                {R.id.about, AboutFragment.class, "About"}, {R.id.moreapps, MoreAppsFragment.class, "More Apps"},
                {R.id.convert, ConvertFragment.class, "URL(S) to PDF"}};
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer);
        for (Object[] item : items) {
            // The drawer is opened without animation before each item, so the test can check that
            // choosing an item closes it.
            drawerLayout.openDrawer(GravityCompat.START, false);
            drawer().performIdentifierAction((Integer) item[0], 0);
            AppHost.idle();
            assertEquals(item[1], screen());
            assertEquals(item[2], title());
            assertTrue(drawer().findItem((Integer) item[0]).isChecked());
            assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
            // The banner is hidden only on the More Apps screen. It uses INVISIBLE rather than
            // GONE, so it keeps its space in the layout.
            assertEquals(item[1] == MoreAppsFragment.class ? View.INVISIBLE : View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void shareSendsStoreLinkThroughChooser() {
        // Share is not a screen: it starts a chooser and leaves the Convert start screen in place.
        drawer().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.MineVel", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ConvertFragment.class, screen());
    }

    @Test
    public void backClosesDrawerThenNeedsSecondPressWithinTwoSeconds() {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer);
        drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        // With the drawer open, back only starts closing it and shows no exit warning.
        main.onBackPressed();
        // computeScroll stands in for the draw frames that move the closing drawer
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        // The second press warns and arms the exit, but does not finish.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms is past the two-second window, so the next press only warns again and restarts
        // the window.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // 1900 ms is inside the window restarted by the previous press, so this press finishes the
        // activity.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerHidesWhileKeyboardIsUp() {
        LinearLayout root = main.findViewById(R.id.rootlayout);
        View decor = root.getRootView();
        View ads = main.findViewById(R.id.layoutAds);
        int w = decor.getWidth(), h = decor.getHeight();
        // the keyboard shows as a root view taller than the visible frame by over 15%
        decor.layout(0, 0, w, h * 11 / 10);
        // A root only 10% taller than the frame is under the 15% threshold, so the ads stay
        // visible.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, ads.getVisibility());
        // Twice the height is well over 15%, so the ad layout is removed with GONE.
        decor.layout(0, 0, w, h * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, ads.getVisibility());
        decor.layout(0, 0, w, h);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, ads.getVisibility());
    }

    @Test
    public void optionsMenusOpenTheScreensTheirIdsSay() {
        // Each case lists the screen to open, the toolbar item to press and the fragment that must
        // follow. The HTML screen reuses the drawer's settings and downloads ids as its menu ids.
        Object[][] cases = {
                {R.id.convert, R.id.setting_convert, SettingsFragment.class}, {R.id.convert, R.id.download_convert, DownloadsFragment.class},
                {R.id.convert, R.id.browse_convert, BrowseFragment.class}, {R.id.settings, R.id.settings_convert, ConvertFragment.class},
                {R.id.settings, R.id.settings_browser, BrowseFragment.class}, {R.id.settings, R.id.settings_download, DownloadsFragment.class},
                {R.id.downloads, R.id.down_browser, BrowseFragment.class}, {R.id.downloads, R.id.down_convert, ConvertFragment.class},
                {R.id.html, R.id.settings, SettingsFragment.class}, {R.id.html, R.id.downloads, DownloadsFragment.class}};
        for (Object[] c : cases) {
            AppHost.open(main, (Integer) c[0]);
            Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
            // The item must be visible in this screen's menu, so an item shown on the wrong screen
            // fails here.
            assertTrue(menu.findItem((Integer) c[1]).isVisible());
            menu.performIdentifierAction((Integer) c[1], 0);
            AppHost.idle();
            assertEquals(c[2], screen());
        }
    }
}
