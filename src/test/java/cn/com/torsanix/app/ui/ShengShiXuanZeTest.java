/*
 * Checks the province, city and district picker. Each pick in one grid shows the next level, the
 * three header buttons show the picks, and confirming returns the deepest region id with its depth
 * and names. Starting the picker again with that result, or with only an id and depth, must
 * restore the buttons and show the grid of the deepest level given.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.AddressInfo;
import cn.com.torsanix.app.ui.activities.ShengShiXuanZeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShengShiXuanZeTest extends AppTest {

    @Test
    public void picksEachLevelAndShowsThePickAgain() {
        ShengShiXuanZeActivity picker = start(new Intent());
        pick(picker, R.id.gridview_province, "广东省");
        pick(picker, R.id.gridview_city, "深圳市");
        pick(picker, R.id.gridview_country, "南山区");
        assertEquals("广东省 深圳市 南山区", buttons(picker));
        picker.findViewById(R.id.button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The id is the district's, the deepest pick, and the depth of 3 counts the levels chosen.
        assertEquals(440305, result.getIntExtra("id", 0));
        assertEquals(3, result.getIntExtra("deep", 0));
        assertEquals("广东省 深圳市 南山区", result.getStringExtra("province") + " "
                + result.getStringExtra("city") + " " + result.getStringExtra("country"));

        // Feeding the result intent back restores all three levels and shows the district grid.
        picker = start(new Intent(result));
        assertEquals("广东省 深圳市 南山区", buttons(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.gridview_country).getVisibility());

        // An id at depth 2 restores the province and city, while the district button keeps its
        // placeholder until a district is picked.
        picker = start(new Intent().putExtra("id", 330100).putExtra("deep", 2));
        assertEquals("浙江省 杭州市 区县", buttons(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.gridview_city).getVisibility());
        // The district button opens its grid so that a district can be chosen.
        picker.findViewById(R.id.btn_country).performClick();
        pick(picker, R.id.gridview_country, "滨江区");
        assertEquals("浙江省 杭州市 滨江区", buttons(picker));
    }

    private ShengShiXuanZeActivity start(Intent intent) {
        return Robolectric.buildActivity(ShengShiXuanZeActivity.class,
                intent.setClass(app, ShengShiXuanZeActivity.class)).setup().get();
    }

    /** Picks the named place in the grid, which must be the one shown. */
    private static void pick(Activity picker, int gridId, String name) {
        GridView grid = picker.findViewById(gridId);
        // A pick is only valid in the grid currently showing.
        assertEquals(View.VISIBLE, grid.getVisibility());
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((AddressInfo) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(null, i, 0);
                return;
            }
        }
        // Reaching here means the name is not in the grid's adapter.
        throw new AssertionError(name + " not listed");
    }

    /**
     * Joins the three button labels with spaces for a single comparison.
     */
    private static String buttons(Activity picker) {
        return ((Button) picker.findViewById(R.id.btn_province)).getText() + " "
                + ((Button) picker.findViewById(R.id.btn_city)).getText() + " "
                + ((Button) picker.findViewById(R.id.btn_country)).getText();
    }
}
