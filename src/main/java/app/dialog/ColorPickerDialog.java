/*
 * Shows the configured palette as a grid of circles in a BaseDialog built from the colors layout,
 * and closes after one pick. create runs setup, which sizes the cells, sets an adapter over the
 * palette list and reports the tapped grid position to the listener. The caller shows the returned
 * BaseDialog; tapping outside closes it with no report.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.view.CircleView;

import java.util.List;

import app.settings.AppConfig;
import app.util.DisplayUtils;

public class ColorPickerDialog {
    /**
     * Raw pixel defaults. setup replaces all three with 50 dp, 50 dp and 10 dp converted to
     * pixels, before the adapter is created.
     */
    private int itemHeight = 50;
    private int itemWidth = 50;
    private int padding = 10;
    private Context context = null;
    private BaseDialog dialog = null;
    private ColorListener listener = null;

    public static interface ColorListener {
        void onColorSelected(int color);
    }

    private class ColorAdapter extends BaseAdapter {
        private List<Integer> colors;

        public ColorAdapter(List<Integer> colors) {
            this.colors = colors;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int color = colors.get(position);

            CircleView circleView = null;

            // A new CircleView gets the fixed cell size and padding once; a recycled one keeps
            // them and only its color changes.
            if (convertView == null) {
                circleView = new CircleView(context);
                convertView = circleView;

                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                convertView.setPadding(padding, padding, padding, padding);
            } else {
                circleView = (CircleView) convertView;
            }
            circleView.setCircleColor(color);
            return convertView;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so item ids do not tell colors apart and clicks rely on the position
            // instead.
            return 0;
        }
    }

    private BaseDialog setup(Context context, ColorListener listener) {
        this.context = context;
        this.listener = listener;

        itemHeight = DisplayUtils.dpToPx(50);
        itemWidth = DisplayUtils.dpToPx(50);
        padding = DisplayUtils.dpToPx(10);

        dialog = new BaseDialog.Builder(context, R.layout.dialog_colors).build();
        dialog.setCanceledOnTouchOutside(true);

        ColorAdapter adapter = new ColorAdapter(AppConfig.getPaletteColors());

        GridView gridView = (GridView) dialog.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(ColorPickerDialog.this.listener != null) {
                    // The argument is the clicked position in the palette list.
                    ColorPickerDialog.this.listener.onColorSelected(position);
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static BaseDialog create(Context context, ColorListener listener) {
        return (new ColorPickerDialog()).setup(context, listener);
    }
}
