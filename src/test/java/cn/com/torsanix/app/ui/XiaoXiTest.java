/*
 * Drives the message list end to end against the test server: after login the home screen's unread
 * marker must appear, the message screen is opened with the exact intent home started, and its
 * five rows are checked. Each row is clicked in turn, and the screen it starts and the extra it
 * carries are compared with the expected table. The test then waits for the server to report the
 * messages as looked at and for the home marker to hide on resume. Finally it stops the inherited
 * server so that reloading the message screen shows the load-error toast.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.GengDuoYingYongActivity;
import cn.com.torsanix.app.ui.activities.PaiSongActivity;
import cn.com.torsanix.app.ui.activities.ShouYeActivity;
import cn.com.torsanix.app.ui.activities.TiHuoActivity;
import cn.com.torsanix.app.ui.activities.XiaoXiActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongActivity;
import cn.com.torsanix.app.ui.activities.YunDanLuRuActivity;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class XiaoXiTest extends AppTest {

    @Test
    public void messagesOpenWhatTheyNameAndAreMarkedRead() {
        loggedIn();
        ActivityController<ShouYeActivity> homeController = Robolectric.buildActivity(ShouYeActivity.class).setup();
        ShouYeActivity home = homeController.get();
        View unread = home.findViewById(R.id.new_message);
        // The marker has to be visible first, so that the later check for GONE shows that reading
        // the messages changed it.
        idleUntil(() -> unread.getVisibility() == View.VISIBLE);
        home.findViewById(R.id.xiaoxi).performClick();
        ActivityController<XiaoXiActivity> controller =
                Robolectric.buildActivity(XiaoXiActivity.class, nextStarted(home)).setup();
        XiaoXiActivity xiaoXi = controller.get();
        ListView list = xiaoXi.findViewById(R.id.tvpa);
        // The rows arrive asynchronously, so the test waits for the count before reading any row.
        idleUntil(() -> list.getCount() == 5);
        // A null convertView makes the adapter inflate a fresh row, so no laid-out list is needed.
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.message_textView);
        assertEquals("运单SL10000029待补录信息", text.getText().toString());

        // Newest first: PushType 6, 5, 4, 2, 1.
        String[][] opens = {{YunDanLuRuActivity.class.getName(), "search", "SL10000029"},
                {YunDanGenZongActivity.class.getName(), "wbcode", "SL10000030"},
                {GengDuoYingYongActivity.class.getName(), "id", null},
                {PaiSongActivity.class.getName(), "id", "S0001"},
                {TiHuoActivity.class.getName(), "id", "P0001"}};
        // Row i must start the class in column 0 and carry the extra named in column 1 with the
        // value in column 2; for the GengDuoYingYong row the expected value is null.
        for (int i = 0; i < opens.length; i++) {
            list.performItemClick(null, i, 0);
            Intent next = nextStarted(xiaoXi);
            assertEquals(opens[i][0], next.getComponent().getClassName());
            assertEquals(opens[i][2], next.getStringExtra(opens[i][1]));
        }
        // Polls the server directly until its look-list reply contains the quoted false value that
        // the clicks should have produced.
        idleUntil(() -> serverSays("AppGetPushMessageLookList?UserName=zhangsan").contains("\"false\""));
        // Pausing and resuming home makes it look at the unread state again; it was built once, so
        // it would not refresh otherwise.
        homeController.pause().resume();
        idleUntil(() -> unread.getVisibility() == View.GONE);
        assertNoPasswordInAddress();

        // With the server down, resuming the message screen reloads the list, and the request has
        // to fail.
        server.stop();
        controller.pause().resume();
        waitToast("加载数据出错,请重试");
    }

    /** Asks the stand-in server directly, through the proxy. */
    private String serverSays(String call) {
        try {
            // With the handler set to null, the result is not posted to the main looper, so the
            // blocking get() can finish while the test thread waits.
            return Ion.with(app).load("http://edi.example/WebService/Public/EdiAppService.asmx/" + call)
                    .setHandler(null).asString().get();
        } catch (Exception e) {
            // get() throws checked exceptions, and wrapping them lets this be called inside the
            // idleUntil lambda.
            throw new RuntimeException(e);
        }
    }
}
