/*
 * Tests CampaignsMixRecyclerAdapter, which mixes inbox campaigns into an app's own RecyclerView
 * adapter. Campaigns take positions set by a start and a frequency, repeat when the set is
 * repeatable, and follow inbox updates, changes to the app's data and new bounds. mix builds a
 * fresh RecyclerView around a Rows adapter of text rows and waits for the inbox answer. shown lays
 * the list out tall enough to bind every row and reads each row back, and expected builds the
 * order the test wants. View and click tracking is checked through the analytics events posted to
 * the device, after pending microapp data has been flushed.
 */
package ly.warp.sdk.views;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.adapters.mix.CampaignsMixRecyclerAdapter;

import static ly.warp.sdk.views.CampaignViewTest.campaign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignsMixTest extends WarplyTestBase {

    /** The app's own adapter: text rows "row N". */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Mutable so that a test can shrink or grow the app's data and then notify the mix.
         */
        int count = 12;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Rows have match-parent width and a height of 20 px, so the tall layout in shown
            // binds all of them.
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, 20));
            // ViewHolder is abstract, which is why an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private RecyclerView recycler;
    private Rows rows;

    /** Mixes the inbox into 12 app rows and waits for the inbox answer. */
    private CampaignsMixRecyclerAdapter mix(int start, int frequency, boolean repeatable) {
        // A new RecyclerView and a new Rows each time, so an earlier mix leaves no state behind.
        recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        rows = new Rows();
        // For example, bounds (1, 5) over 12 rows put campaigns at positions 1 and 7, then at 13
        // if the set is repeatable.
        CampaignsMixRecyclerAdapter adapter = new CampaignsMixRecyclerAdapter.Builder(recycler, new WarplyInboxRequest(), rows)
                .setMixBounds(start, frequency).setRepeatableSet(repeatable).adapt();
        List<CampaignList> answers = new ArrayList<>();
        adapter.setCampaignsListener(CampaignViewTest.recorder(answers));
        // Waits for the first inbox answer, so the slots are known before shown lays out the list.
        await(() -> !answers.isEmpty());
        return adapter;
    }

    /** Lays the list out and reads each row: its text, or the session UUID its campaign view loads. */
    private List<String> shown() {
        // An exact 480 by 8000 size is tall enough that every row, whether app row or campaign, is
        // laid out and becomes a child.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 8000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // App rows are TextViews. Any other row is a campaign, read through its WarpView's
            // session UUID.
            shown.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : CampaignViewTest.find(row, WarpView.class).get(0).getLastSessionUUID());
        }
        return shown;
    }

    /** n app rows with the campaigns inserted as "position:uuid", in ascending order. */
    private static List<String> expected(int n, String... slots) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add("row " + i);
        }
        // Slots are inserted in ascending order, so each position already counts the earlier
        // campaigns. For example, (12, "1:c-a", "7:c-b") puts row 5 at 6, c-b at 7 and row 6 at 8.
        for (String slot : slots) {
            String[] parts = slot.split(":");
            list.add(Integer.parseInt(parts[0]), parts[1]);
        }
        return list;
    }

    /** The views of a campaign logged so far; sends what waits first. */
    private int views(String uuid) {
        // Pending data is flushed first, because view events are not sent urgently.
        Warply.sendPendingMicroappData();
        // Counts the native_campaign_view events for this uuid among the device's events.
        return Collections.frequency(InAppDialogTest.events(device()), "native_campaign_view:" + uuid);
    }

    @Test
    public void campaignsShowAtBoundsAndViewsAndClicksAreLogged() throws Exception {
        // c-a is new and c-b is not, which gives one unread message below.
        backend.addInboxCampaign(campaign("c-a", "A", "e", true));
        backend.addInboxCampaign(campaign("c-b", "B", "e", false));
        initWarply();
        // A list on screen logs the campaigns that each answer shows there, without scrolling.
        RecyclerView onScreen = new RecyclerView(app);
        onScreen.setLayoutManager(new LinearLayoutManager(app));
        ((ViewGroup) CampaignViewTest.host().findViewById(CampaignViewTest.CONTAINER))
                .addView(onScreen, new FrameLayout.LayoutParams(-1, 100));
        CampaignsMixRecyclerAdapter shownOnScreen = new CampaignsMixRecyclerAdapter.Builder(onScreen,
                new WarplyInboxRequest(), new Rows(), 480, 20).adapt();
        // The first answer logs a view of c-a without any scrolling.
        await(() -> views("c-a") == 1);
        shownOnScreen.updateCampaigns(new WarplyInboxRequest());
        // A second answer logs c-a again, so views are logged per answer.
        await(() -> views("c-a") == 2);

        // Not repeatable: after c-a at 1 and c-b at 7 there is no campaign at 13.
        CampaignsMixRecyclerAdapter once = mix(1, 5, false);
        assertEquals(expected(12, "1:c-a", "7:c-b"), shown());
        assertEquals(2, once.getCampaigns().size());
        // Only c-a is new, so there is one unread message.
        assertEquals(1, once.getCurrentUnreadMessages());

        // Child 7 is c-b's row. Clicking it starts WarpViewActivity with c-b's session UUID.
        recycler.getChildAt(7).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c-b", opened.getStringExtra("session_uuid"));
        // Tracking is not urgent: it goes with the next send.
        await(() -> {
            Warply.sendPendingMicroappData();
            return InAppDialogTest.events(device()).contains("native_campaign_click:c-b");
        });
        // Laying out the list also logged views of both campaigns.
        assertTrue(InAppDialogTest.events(device()).containsAll(List.of("native_campaign_view:c-a", "native_campaign_view:c-b")));

        // Repeatable: the slot at 13 starts over with c-a.
        mix(1, 5, true);
        assertEquals(expected(12, "1:c-a", "7:c-b", "13:c-a"), shown());
    }

    @Test
    public void slotsFollowInboxUpdatesAppDataAndBounds() throws Exception {
        initWarply();
        CampaignsMixRecyclerAdapter adapter = mix(1, 5, true);
        // The inbox is empty, so only the app rows show.
        assertEquals(expected(12), shown());

        backend.addInboxCampaign(campaign("c-a", "A", "e", true));
        backend.addInboxCampaign(campaign("c-b", "B", "e", true));
        adapter.updateCampaigns(new WarplyInboxRequest());
        // Waits for the new answer, which carries both campaigns.
        await(() -> adapter.getCampaigns().size() == 2);
        assertEquals(expected(12, "1:c-a", "7:c-b", "13:c-a"), shown());
        // Both campaigns are new, so there are two unread messages.
        assertEquals(2, adapter.getCurrentUnreadMessages());

        rows.count = 3;
        rows.notifyDataSetChanged();
        // With 3 rows only the slot at 1 fits; the slot at 7 lies beyond the mixed list.
        assertEquals(expected(3, "1:c-a"), shown());
        rows.count = 5;
        rows.notifyItemRangeInserted(3, 2);
        // With 5 rows the mixed list ends at position 5, so the slot at 7 is still left out.
        assertEquals(expected(5, "1:c-a"), shown());

        // Start 13 lies past the 12 rows, so no campaign shows.
        mix(13, 5, true);
        assertEquals(expected(12), shown());
        mix(12, 5, true);
        // Start 12 falls right after the last row, so c-a is added at the end.
        assertEquals(expected(12, "12:c-a"), shown());
        // A frequency below 1 counts as 1: a campaign before each row and after the last.
        mix(0, 0, true);
        assertEquals(25, shown().size());
    }
}
