package com.lorsatix.mthink.ui.view.recycler.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParallaxRecyclerAdapterTest {

    private Activity activity;
    private RecyclerView recyclerView;
    private final List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
    private ParallaxRecyclerAdapter<String> adapter;

    private final ParallaxRecyclerAdapter.AdapterDelegate delegate = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recyclerView);
        adapter = new ParallaxRecyclerAdapter<>(recyclerView, items);
        adapter.setAdapterDelegate(delegate);
    }

    private void layout() {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 320, 470);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(int position) {
        return ((TextView) recyclerView.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void itemsSitBetweenHeaderAndFooterAndKeepTheirListIndex() {
        TextView header = new TextView(activity);
        View footer = new View(activity);
        adapter.setHeaderView(header);
        adapter.setFooterView(footer);
        recyclerView.setAdapter(adapter);

        adapter.addItem("z", 0);
        adapter.removeItem("b");
        adapter.addItem("c");
        layout();

        assertEquals(Arrays.asList("z", "a", "c"), items);
        assertEquals(5, adapter.getItemCount());
        assertSame(header, ((ViewGroup) recyclerView.findViewHolderForAdapterPosition(0).itemView).getChildAt(0));
        assertEquals("z", rowText(1));
        assertEquals("c", rowText(3));
        assertSame(footer, ((ViewGroup) recyclerView.findViewHolderForAdapterPosition(4).itemView).getChildAt(0));

        adapter.setHeaderEnabled(false);
        layout();
        assertEquals(4, adapter.getItemCount());
        assertEquals("z", rowText(0));
    }

    @Test
    public void shownLoadMoreRowAsksOnceUntilTheLoadCompletes() {
        final int[] asked = new int[1];
        View loadState = new View(activity);
        adapter.setLoadMoreEnabled(false);
        adapter.setLoadMoreView(loadState, new ParallaxRecyclerAdapter.LoadMoreListener() {
            @Override
            public boolean onLoadMore(RecyclerView rv) {
                asked[0]++;
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
        layout();
        assertEquals(1, asked[0]);

        adapter.notifyDataSetChanged();
        layout();
        assertEquals(1, asked[0]);

        adapter.completeLoadMore();
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(2, asked[0]);

        adapter.setLoadMoreEnabled(false);
        adapter.completeLoadMore();
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(2, asked[0]);
    }

    @Test
    public void rowTapsAndLongPressesReachTheListenersWithTheRowHolder() {
        final List<Object> told = new ArrayList<>();
        adapter.setOnItemClickListener(new ParallaxRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                told.add("click " + holder.getAdapterPosition());
            }
        });
        adapter.setItemBoundListener(new ParallaxRecyclerAdapter.ItemBoundListener() {
            @Override
            public void onItemBound(RecyclerView.ViewHolder holder) {
                told.add("bound " + holder.getAdapterPosition());
            }
        });
        adapter.setRemoveCallback(new ParallaxRecyclerAdapter.RemoveCallback() {
            @Override
            public void onRemove(RecyclerView.ViewHolder holder) {
                told.add("remove " + holder.getAdapterPosition());
            }
        });
        adapter.setLongClickListener(new ParallaxRecyclerAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder) {
                told.add("long " + holder.getAdapterPosition());
            }
        });
        recyclerView.setAdapter(adapter);
        layout();

        recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();

        assertEquals(Arrays.asList("click 1", "bound 1", "remove 1", "long 0"), told);
    }
}
