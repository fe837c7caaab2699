/*
 * A fixed grid of six icon buttons with captions, filled in order with addItem, that reports taps
 * through one listener. Each added item takes the next free slot, whose button stores the slot
 * number as its tag. The shared click handler reads that tag back, looks the item up in the list
 * and passes the caller's own index to the listener. Slots start invisible after inflation and
 * become visible as they are filled, so addItem must only be called after onFinishInflate.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;

public class PanelGridMenu extends LinearLayout {

    /**
     * Pairs the caller's own id with an icon. index is what the listener receives, not the slot
     * position.
     */
    private static class MenuItem {
        public int index;
        public int iconResId;

        public MenuItem(int index, int iconResId) {
            this.index = index;
            this.iconResId = iconResId;
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Added items in slot order; list position equals slot number and button tag.
     */
    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    private ImageButton itemButton1;
    private ImageButton itemButton2;
    private ImageButton itemButton3;
    private ImageButton itemButton4;
    private ImageButton itemButton5;
    private ImageButton itemButton6;

    private TextView itemText1;
    private TextView itemText2;
    private TextView itemText3;
    private TextView itemText4;
    private TextView itemText5;
    private TextView itemText6;

    private OnItemClickListener itemClickListener = null;

    /**
     * Unfilled buttons are invisible and untagged, so the null check covers a tag-less view.
     * Example: if the first addItem call passed index 7, button 1 has tag 0, items.get(0).index is
     * 7, and the listener gets onItemClick(7). With no listener set, the tap is ignored.
     */
    private OnClickListener buttonClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer indexObj = (Integer) v.getTag();
            if (null != indexObj) {
                int index = indexObj;
                MenuItem item = items.get(index);
                if (null != item && null != itemClickListener) {
                    itemClickListener.onItemClick(item.index);
                }
            }
        }
    };

    public PanelGridMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelGridMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The slot is the new list size minus one, not the index argument. Only slots 0 to 5 have a
     * case, so a seventh or later item is kept in the list but no button displays it or can report
     * it.
     */
    public void addItem(int index, int iconResId,String text) {
        MenuItem item = new MenuItem(index, iconResId);

        this.items.add(item);
        int itemIndex = this.items.size() - 1;

        switch (itemIndex) {
            case 0:
                itemButton1.setVisibility(View.VISIBLE);
                itemButton1.setImageResource(item.iconResId);
                itemButton1.setTag(itemIndex);
                itemText1.setVisibility(View.VISIBLE);
                itemText1.setText(text);
                break;
            case 1:
                itemButton2.setVisibility(View.VISIBLE);
                itemButton2.setImageResource(item.iconResId);
                itemButton2.setTag(itemIndex);
                itemText2.setVisibility(View.VISIBLE);
                itemText2.setText(text);
                break;
            case 2:
                itemButton3.setVisibility(View.VISIBLE);
                itemButton3.setImageResource(item.iconResId);
                itemButton3.setTag(itemIndex);
                itemText3.setVisibility(View.VISIBLE);
                itemText3.setText(text);
                break;
            case 3:
                itemButton4.setVisibility(View.VISIBLE);
                itemButton4.setImageResource(item.iconResId);
                itemButton4.setTag(itemIndex);
                itemText4.setVisibility(View.VISIBLE);
                itemText4.setText(text);
                break;
            case 4:
                itemButton5.setVisibility(View.VISIBLE);
                itemButton5.setImageResource(item.iconResId);
                itemButton5.setTag(itemIndex);
                itemText5.setVisibility(View.VISIBLE);
                itemText5.setText(text);
                break;
            case 5:
                itemButton6.setVisibility(View.VISIBLE);
                itemButton6.setImageResource(item.iconResId);
                itemButton6.setTag(itemIndex);
                itemText6.setVisibility(View.VISIBLE);
                itemText6.setText(text);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        itemButton1 = (ImageButton) findViewById(R.id.item_button_01);
        itemButton2 = (ImageButton) findViewById(R.id.item_button_02);
        itemButton3 = (ImageButton) findViewById(R.id.item_button_03);
        itemButton4 = (ImageButton) findViewById(R.id.item_button_04);
        itemButton5 = (ImageButton) findViewById(R.id.item_button_05);
        itemButton6 = (ImageButton) findViewById(R.id.item_button_06);

        itemText1 = (TextView) findViewById(R.id.item_text_01);
        itemText2 = (TextView) findViewById(R.id.item_text_02);
        itemText3 = (TextView) findViewById(R.id.item_text_03);
        itemText4 = (TextView) findViewById(R.id.item_text_04);
        itemText5 = (TextView) findViewById(R.id.item_text_05);
        itemText6 = (TextView) findViewById(R.id.item_text_06);

        // INVISIBLE rather than GONE keeps the empty slots' space, so filled buttons stay at their
        // grid positions.
        itemButton1.setVisibility(View.INVISIBLE);
        itemButton2.setVisibility(View.INVISIBLE);
        itemButton3.setVisibility(View.INVISIBLE);
        itemButton4.setVisibility(View.INVISIBLE);
        itemButton5.setVisibility(View.INVISIBLE);
        itemButton6.setVisibility(View.INVISIBLE);

        itemText1.setVisibility(View.INVISIBLE);
        itemText2.setVisibility(View.INVISIBLE);
        itemText3.setVisibility(View.INVISIBLE);
        itemText4.setVisibility(View.INVISIBLE);
        itemText5.setVisibility(View.INVISIBLE);
        itemText6.setVisibility(View.INVISIBLE);

        // One handler serves all six buttons and tells them apart by tag, not by view id.
        itemButton1.setOnClickListener(buttonClickHandler);
        itemButton2.setOnClickListener(buttonClickHandler);
        itemButton3.setOnClickListener(buttonClickHandler);
        itemButton4.setOnClickListener(buttonClickHandler);
        itemButton5.setOnClickListener(buttonClickHandler);
        itemButton6.setOnClickListener(buttonClickHandler);
    }

    /**
     * Replaces any earlier listener; passing null turns click reporting off.
     */
    public void setOnItemClickListener(PanelGridMenu.OnItemClickListener toolbarItemClickListener) {
        this.itemClickListener = toolbarItemClickListener;
    }

}
