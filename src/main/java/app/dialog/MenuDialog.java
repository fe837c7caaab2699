/*
 * Lists menu entries as text rows in a BaseDialog built from the menu layout and reports the
 * tapped entry. create runs setup, which takes the dialog's inflater for the adapter and binds the
 * given list. It also installs a click handler that notifies the listener and always closes the
 * dialog. Tapping outside closes it with no report.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;

public class MenuDialog {
    public static class MenuItem {
        public int textRes;

        public MenuItem(int textRes) {
            this.textRes = textRes;
        }
    }

    public static interface MenuListener {
        void onItemSelected(DialogInterface dialog, MenuItem item);
    }

    private class MenuAdapter extends BaseAdapter {
        private ArrayList<MenuItem> items;

        public MenuAdapter(ArrayList<MenuItem> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Goes through getItem. A null entry in the list leaves the row text as inflated, or
            // as a recycled row left it.
            MenuItem item = (MenuItem)getItem(position);

            if (convertView == null) {
                // inflater is set in setup before the adapter is attached, so it is ready by the
                // first getView.
                convertView = inflater.inflate(R.layout.item_list_dialog_menu, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.menu_item_text);

            if (item != null) {
                textView.setText(item.textRes);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, unlike ColorPickerDialog, which returns 0 for every
            // item.
            return position;
        }
    }

    private LayoutInflater inflater = null;
    private BaseDialog dialog = null;
    private MenuListener listener = null;

    private BaseDialog setup(Context context, ArrayList<MenuItem> items, MenuListener listener) {
        dialog = new BaseDialog.Builder(context, R.layout.dialog_menu).build();
        dialog.setCanceledOnTouchOutside(true);
        this.inflater = dialog.getLayoutInflater();
        this.listener = listener;

        ListView listView = (ListView)dialog.findViewById(R.id.list_view);
        listView.setAdapter(new MenuAdapter(items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition asks the adapter's getItem and returns the MenuItem itself. A
                // null entry skips the listener but still closes the dialog.
                MenuItem item = (MenuItem) parent.getItemAtPosition(position);
                if (item != null && MenuDialog.this.listener != null) {
                    MenuDialog.this.listener.onItemSelected(dialog, item);
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public static BaseDialog create(Context context, ArrayList<MenuItem> items, MenuListener listener) {
        return (new MenuDialog()).setup(context, items, listener);
    }
}
