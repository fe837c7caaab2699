/*
 * Abstract BaseAdapter base whose subclasses must accept a new item list and report its count. It
 * also declares callbacks for building row views and for reporting view type count and
 * per-position type.
 */
package ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

/**
 * ListAdapter 구현하기 위해 기본 클래스.
 * BaseAdapter 상속하고, 필요 작업들을 좀 더 추가함.
 */
public abstract class ListAdapterBase extends BaseAdapter {

	public static interface ViewProvider {
		View createView(ListAdapter listAdapter, int position, View convertView, ViewGroup parent);
	}

	public static interface ItemTypeSource { 
        int getTypeCount();
        
		int getItemType(int position);
	}
	
	public abstract void setItems(List<?> items);

    @Override
    public abstract int getCount();
}
