/*
 * Robolectric tests start MainActivity in an 800x400dp landscape configuration and check which
 * fragment is visible after each tab click, and what the camera list and about page display. Each
 * test starts the activity through Host.start(). After any click that swaps pages, it calls
 * Host.idle() so fragment transactions finish before shown() inspects the fragment manager.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.melmelor.activity.AboutFragment;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.file.FileFragment;
import com.melmelor.toupview.BuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs: start, tabs, about. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartTest {
    /**
     * Scans every fragment the manager holds and returns the one that is added and not hidden, or
     * null if none. The inner assertion fails as soon as a second visible fragment turns up, so a
     * page switch that leaves the previous page showing is caught here.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertTrue("only one page shows", visible == null);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void startsOnTheCameraListWithTheDemoItem() {
        MainActivity activity = Host.start().get();
        assertTrue(shown(activity) instanceof CameraListFragment);
        GridView grid = activity.findViewById(R.id.grid_camlist);
        // A fresh start lists exactly one camera. The tile built for position 0, requested with no
        // recycled cell, must show that item's name.
        assertEquals(1, grid.getAdapter().getCount());
        CameraItem demo = (CameraItem) grid.getAdapter().getItem(0);
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals(demo.getName(), ((TextView) tile.findViewById(R.id.txt_camName)).getText().toString());
        assertFalse("the viewer tab waits for a camera", activity.findViewById(R.id.btn_mainview).isEnabled());
    }

    @Test
    public void eachTabShowsItsPage() {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.btn_filelist).performClick();
        Host.idle();
        assertTrue(shown(activity) instanceof FileFragment);
        assertTrue(activity.findViewById(R.id.btn_filelist).isActivated());
        // On the files page the info button is GONE, not merely disabled, so the about page is
        // reached only after returning to the camera list, which the next click does.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_info).getVisibility());
        activity.findViewById(R.id.btn_camlist).performClick();
        Host.idle();
        assertTrue(shown(activity) instanceof CameraListFragment);
        activity.findViewById(R.id.btn_info).performClick();
        Host.idle();
        assertTrue(shown(activity) instanceof AboutFragment);
        // Activated state follows the shown page: once the about page opens, the camera-list tab
        // is no longer activated.
        assertFalse(activity.findViewById(R.id.btn_camlist).isActivated());
    }

    @Test
    public void aboutShowsTheVersionAndBuildDate() {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.btn_info).performClick();
        Host.idle();
        String text = ((TextView) activity.findViewById(R.id.copyRight)).getText().toString();
        assertTrue(text, text.startsWith("Version: V" + activity.getString(R.string.str_app_version) + "_" + BuildInfo.buildDate));
        assertTrue(text, text.endsWith(activity.getString(R.string.str_app_copyright)));
    }
}
