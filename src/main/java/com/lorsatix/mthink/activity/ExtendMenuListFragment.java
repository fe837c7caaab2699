/*
 * Shows a draggable list of one type of extend menu loaded from the content store, opens the
 * tapped entry, and lets the user reorder entries and save the new order. The type comes from the
 * arguments set by newInstance, and it picks the title text and how taps are handled. onCreateView
 * loads the menus, builds the DragSortListView and its adapter over that list, and wires the two
 * title buttons. The right button toggles edit mode, which enables dragging and shows the handles;
 * leaving edit mode writes each menu's position through the content provider and notifies
 * ChatConnection. The left button hands control to the ExtendMenuBackListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.adapter.ListAdapterBase;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;
import debug.Logger;

import java.util.ArrayList;

public class ExtendMenuListFragment extends ChatBaseFragment
{
	/**
	 * Set by setBackListener; while it is null, the title's left button does nothing.
	 */
	private ExtendMenuBackListener	backListener	= null;
	private LayoutInflater			layoutInflater	= null;
	private Activity				activity		= null;
	private View					titleLayout		= null;
	private View					titleBackground	= null;
	private TextView				titleText		= null;
	private Button					leftButton		= null;
	private Button					rightButton		= null;
	private DragSortListView		dragListView	= null;
	private DragSortListView.DragSortAdapter<TTTalkContent.ExtendMenu>	menuAdapter	= null;
	private TTTalkContent.ContentStore				contentStore	= TTTalkContent.ContentStore.getInstance();
	/**
	 * Rows shown by the list: filled in onCreateView, read by position in the row view provider,
	 * and written back in this order by saveMenuOrder.
	 */
	private ArrayList<TTTalkContent.ExtendMenu>		menus			= new ArrayList<TTTalkContent.ExtendMenu>();
	/**
	 * While false, drops are ignored and drag handles are hidden at bind time.
	 */
	private boolean									editMode		= false;
	private static final String	TAG	= "ExtendMenuListFragment";
	/**
	 * Read from the arguments in onCreate, falling back to 10 when the key is absent; it picks the
	 * title source and the tap handling.
	 */
	private int												menuType		= 10;
	
	public interface ExtendMenuBackListener
	{
		public void onBack(ExtendMenuListFragment frag);
	}

	/**
	 * Caches the drag handle and name views of one row; it is stored as the row view's tag so that
	 * recycled rows skip the lookups.
	 */
	private static class ExtendMenuViewHolder extends RecyclerView.ViewHolder
	{
		public TTTalkContent.ExtendMenu	menu			= null;
		public View						dragHandle		= null;
		public TextView					nameText		= null;
		
		public ExtendMenuViewHolder(View view)
		{
			super(view);
			dragHandle = ViewFinder.findChildView(view, R.id.menu_drag_handle);
			nameText = (TextView)ViewFinder.findChildView(view, R.id.menu_name_text);
		}
	}
	
	/**
	 * Saves the current list order: each menu gets an update that sets extend_menu_order to its
	 * index, and all updates go to the provider in one applyBatch call. For example, after A, B, C
	 * is dragged into C, A, B, the update gives C 0, A 1 and B 2. With no menus the batch call is
	 * skipped. Provider failures are thrown to the caller as the declared exceptions.
	 */
	private void saveMenuOrder() throws OperationApplicationException, RemoteException
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for(int i=0; i<menus.size(); i++)
		{
			TTTalkContent.ExtendMenu menu = menus.get(i);
			ContentValues values = new ContentValues();
			values.put("extend_menu_order", i);
			operations.add(ContentProviderOperation.newUpdate(TTTalkContent.ExtendMenu.contentUri(menu.id))
					.withValues(values).build());
		}
		if(!operations.isEmpty())
		{
			activity.getContentResolver().applyBatch("com.lorsatix.mthink.hywu.store.provider", operations);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Both title buttons share this listener, so it dispatches on the clicked view's id.
			int actionId = v.getId();
			if(actionId == R.id.title_left_button)
			{
				if(backListener != null)
					backListener.onBack(ExtendMenuListFragment.this);
			}
			else if(actionId == R.id.title_right_button)
			{
				// Saving happens only when leaving edit mode with a non-empty list; a failed save
				// is logged, and the mode is still toggled below either way.
				if(!menus.isEmpty())
				{
					if(editMode)
					{
						try
						{
							saveMenuOrder();
							// Reached only if the batch succeeded, because an exception in
							// saveMenuOrder jumps straight to the catch.
							ChatConnection.getInstance(activity).notifyMenuChanged(menuType);
						}
						catch(Exception e)
						{
							Logger.error(TAG, "onClick.applyChannelOrder - Exception=" + e.getMessage(), e);
						}
					}
				}
				
				setEditMode(!editMode);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
		{
			TTTalkContent.ExtendMenu menu = (TTTalkContent.ExtendMenu)parent.getItemAtPosition(position);
			// Rows without a menu or without an id are ignored.
			if(menu != null && menu.id != null)
			{
				// Type 10 menus open the notice list with the menu's title and id; other types
				// dispatch on the menu's linkType, parsed as an integer.
				if(menuType == 10)
				{
					NoticeActivity.openListWithTitle(activity, menu.title, menu.id);
				}
				else
				{
					int linkType = Integer.parseInt(menu.linkType);
					switch(linkType)
					{
						case 30:
						{
							// Link type 30 hands the link to whatever app handles ACTION_VIEW for
							// that URI.
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(menu.link));
							activity.startActivity(intent);
						}
						break;
						
						case 10:
						{
							// Links with the mthinkslo scheme are opened with a freshly requested ticket appended
							if(menu.link.startsWith("mthinkslo://"))
							{
								// The ticket request is asynchronous: onStart shows a loading
								// dialog that can't be cancelled, and both onSuccess and onFailure
								// dismiss it before going on.
								ServerApis.newTicket(activity, 0, new UploadCallback()
								{
									final BaseDialog loadingDialog = LoadingDialogFactory.create(activity);
								
									@Override
									public void onFailure(int type, int statusCode,	ErrorResponse errorResponse)
									{
										if(loadingDialog.isShowing())
										{
											loadingDialog.dismiss();
										}
										
										try
										{
											// On failure, the server's error message is shown in a
											// dialog whose button only dismisses it; errors while
											// building or showing the dialog are logged, not
											// thrown.
											Dialog dialog = DialogHelper.create(activity, 4278190080L, errorResponse.message
													, new DialogHelper.DialogClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											});
											
											dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
											{
												@Override
												public void onDismiss(DialogInterface dialog)
												{
													
												}
											});
											dialog.show();
										}
										catch(Exception e)
										{
											Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
										}
									}
								
									@Override
									public void onStart(int type, String responseBody)
									{
										loadingDialog.setCancelable(false);
										loadingDialog.show();
									}
								
									@Override
									public void onSuccess(int type, String url, ResponseBase baseResponse)
									{
										if(loadingDialog.isShowing())
										{
											loadingDialog.dismiss();
										}
										
										TicketResponse ticketResponse = (TicketResponse)baseResponse;
										url = menu.link.substring("mthinkslo://".length()) + AppUtils.queryPrefix(menu.link) + "ticket=" + ticketResponse.ticket;
										TTTalkWebview.start(activity, menu.title, url);
									}
								
									@Override
									public ResponseBase parseResponse(int type, String url, String responseBody)
									{
										// Makes the callback parse the body as a TicketResponse,
										// which onSuccess relies on when it casts baseResponse.
										return ResponseBase.create(TicketResponse.class, responseBody);
									}
								});
							}
							else
							{
								// Links without that scheme open directly in the in-app web view.
								TTTalkWebview.start(activity, menu.title, menu.link);
							}
						}
						break;
						
						case 40:
						{
							try
							{
								// Link type 40 treats the link as a package name: a leanback
								// launch intent is tried first, then the normal launch intent.
								PackageManager packageManager = activity.getPackageManager();
								
								Intent intent = null;
								try
								{
									// Where this method is missing at runtime, the
									// NoSuchMethodError is swallowed and intent stays null, so the
									// code falls through to getLaunchIntentForPackage.
									intent = packageManager.getLeanbackLaunchIntentForPackage(menu.link);
								}
								catch(NoSuchMethodError e1)
								{
									
								}
								
								if(intent == null)
								{
									intent = packageManager.getLaunchIntentForPackage(menu.link);
								}
								if(intent != null)
								{
									// These flags start the app in its own task instead of on top
									// of this one.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									startActivity(intent);
								}
								else
								{
									// When the package has no launchable activity, the menu's url
									// field is opened instead.
									Intent intent2 = new Intent(Intent.ACTION_VIEW,Uri.parse(menu.url));
									startActivity(intent2);
								}
							}
							catch(Exception e2)
							{
								// Any exception in this case, including a failed start, ends in a
								// market details URI for the package.
								Logger.error(TAG, "[LINK_TYPE_APPLICATION] - Exception=" + e2.getMessage(), e2);
								String uri = "market://details?id=" + menu.link;
								Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
								startActivity(intent3);
							}
						}
						break;
					}
				}
			}
		}
	};
	
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
	{
		
		@Override
		public void drop(int from, int to)
		{
			// Drops outside edit mode are ignored, so the list can't be reordered while browsing.
			if(!editMode)
				return;
			
			if(from != to)
			{
				// Moves the item by removing it and reinserting it at the target index, then lets
				// the list view shift its own rows; when from equals to, nothing happens.
				TTTalkContent.ExtendMenu menu = menuAdapter.getItem(from);
				if(menu != null)
				{
					menuAdapter.remove(menu);
					menuAdapter.insert(menu, to);
					dragListView.moveItem(from, to);
				}
			}
		}
	};
	
	private ListAdapterBase.ViewProvider itemViewFactory = new ListAdapterBase.ViewProvider()
	{
		
		@Override
		public View createView(ListAdapter adapterView, int position, View view, ViewGroup parent)
		{
			ExtendMenuViewHolder viewholder = null;
			// A new row is inflated only when no recycled view is passed in; otherwise the holder
			// comes from the tag set at inflation.
			if(view == null)
			{
				view = layoutInflater.inflate(R.layout.item_list_extend_menu, parent, false);
				viewholder = new ExtendMenuViewHolder(view);
				view.setTag(viewholder);
			}
			else
			{
				viewholder = (ExtendMenuViewHolder)view.getTag();
			}
			
			TTTalkContent.ExtendMenu menu = menus.get(position);
			viewholder.menu = menu;
			if(menu != null)
			{
				// Handle visibility follows editMode at bind time; setEditMode calls
				// notifyDataSetChanged so that visible rows are rebound after a toggle.
				if(editMode)
				{
					viewholder.dragHandle.setVisibility(View.VISIBLE);
				}
				else
				{
					viewholder.dragHandle.setVisibility(View.GONE);
				}
				viewholder.nameText.setText(menu.title);
			}
			return view;
		}
	};
	
	/**
	 * onCreate reads the type from these arguments, so they must be present on any instance.
	 */
	public static ExtendMenuListFragment newInstance(int type)
	{
		ExtendMenuListFragment fragment = new ExtendMenuListFragment();
		Bundle extras = new Bundle();
		extras.putInt("tttalk_fragment_extnend_menu_type", type);
		fragment.setArguments(extras);
		return fragment;
	}
	
	/**
	 * Enables or disables dragging, switches the right button's label between edit and done, and
	 * rebinds the rows so the handles appear or hide.
	 */
	private void setEditMode(boolean mode)
	{
		editMode = mode;
		dragListView.setDragEnabled(mode);
		if(!mode)
		{
			rightButton.setText(R.string.action_edit);
			menuAdapter.notifyDataSetChanged();
		}
		else
		{
			rightButton.setText(R.string.action_done);
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Kept for the listeners, which use it for the content resolver, intents and dialogs.
		activity = getActivity();
		
		Bundle arguments = getArguments();
		if(Logger.enabled)
			Logger.debug(TAG, "onCreate - ExtendMenuListFragment create");
		
		menuType = arguments.getInt("tttalk_fragment_extnend_menu_type", 10);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Builds in order: the title bar, the title text by menu type (only types 20 and 10 set
		// one), the menu data, then the drag list, and the adapter last, after menus is filled.
		View view = inflater.inflate(R.layout.extendmenu_list_fragment, container, false);
		layoutInflater = inflater;
		
		titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
		
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		styleButton(rightButton, R.string.action_edit);
		// The edit button starts invisible.
		rightButton.setVisibility(View.INVISIBLE);
		
		SettingsStore settings = SettingsStore.getInstance(activity);
		if(menuType == 20)
		{
			titleText.setText(settings.getSectionLink());
		}
		else if(menuType == 10)
		{
			titleText.setText(settings.getSectionNotice());
		}
		
		ColorDrawable dividerDrawable = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));
		// Menus are loaded once per view creation. The list is cleared first, so a second call to
		// onCreateView on this instance reloads it instead of adding duplicates.
		menus.clear();
		menus.addAll(contentStore.getExtendMenus(menuType));
		// The list is created in code with R.id.menu_drag_handle as its handle id, the same id
		// each row's holder looks up.
		dragListView = new DragSortListView(activity, R.id.menu_drag_handle);
		dragListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		dragListView.setDragEnabled(false);
		dragListView.setOnItemClickListener(itemClickListener);
		dragListView.setVerticalFadingEdgeEnabled(false);
		dragListView.setVerticalScrollBarEnabled(false);
		dragListView.setHorizontalFadingEdgeEnabled(false);
		dragListView.setHorizontalScrollBarEnabled(false);
		dragListView.setSelector(android.R.color.transparent);
		dragListView.setDragEnabled(false);
		dragListView.setDivider(dividerDrawable);
		dragListView.setDividerHeight(1);
		dragListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dragListView.setHeightCollapsed(1);
		dragListView.setDropListener(dropListener);
		
		// The adapter gets the same menus list that the row provider and saveMenuOrder read.
		menuAdapter = new DragSortListView.DragSortAdapter<TTTalkContent.ExtendMenu>(activity, menus);
		menuAdapter.setViewProvider(itemViewFactory);
		dragListView.setAdapter(menuAdapter);
		((ViewGroup)ViewFinder.findChildView(view, R.id.list_container)).addView(dragListView);
		return view;
	}
	
	public void setBackListener(ExtendMenuBackListener listener)
	{
		this.backListener = listener;
	}
	
	@Override
	public int getInvalidId()
	{
		return 32;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
