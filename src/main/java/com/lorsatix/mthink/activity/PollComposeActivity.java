/*
 * Drives a poll composition screen: the user picks recipients, enters a title, a description and a
 * start and end time, and adds question cards of three kinds into contentLayout. Recipient search
 * runs through a cursor adapter whose results replace the form while they are shown, and a picker
 * page can be pushed on the SlidingPageStack instead. The title bar's right button offers preview
 * or send; both serialize the form with buildPollJson and post it through ServerApis.createPoll,
 * and httpListener shows a loading dialog and closes the screen on success. startTime and endTime
 * are shared state that pickDate and pickTime rewrite, shifting the other bound by one hour to
 * keep the range ordered. onCreate assigns the views, hostActivity and the static inflater that
 * every listener depends on.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollInfo;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextRecipient;
import com.lorsatix.mthink.ui.view.EditTextRecipient.RecipientListener;
import com.lorsatix.mthink.ui.view.ItemPollComposeObjective;
import com.lorsatix.mthink.ui.view.ItemPollComposeOptChoice;
import com.lorsatix.mthink.ui.view.ItemPollComposeSubjective;
import com.lorsatix.mthink.ui.view.ItemPollComposeVS;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.app.DialogDatePicker;
import com.lorsatix.mthink.ui.view.material.app.TimePickerDialog;

import app.profile.ChatConnection;
import app.http.HttpRequests.HttpTaskAsync;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.MyPollDetailResponse;
import app.response.PollDetailResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import app.util.AppUtils.ByteLengthFilter;
import app.util.DisplayUtils;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import debug.Logger;
import ui.adapter.DataCursorAdapter;
import ui.adapter.DataCursorAdapter.DataCursorAdapterListener;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewCompat;
import app.ui.popup.ActionMenu;
import app.ui.popup.ActionMenu.ActionMenuItem;
import app.ui.popup.ActionMenu.ActionMenuListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollComposeActivity extends TTTalkActivity {
	/**
	 * Epoch milliseconds of the poll window, set in onCreate to now and now plus one hour,
	 * rewritten by pickDate and pickTime, and sent as startDatetime and endDatetime.
	 */
	public long startTime;
	public long endTime;

	/**
	 * Holds pages pushed over the form (the preview and the recipient picker); onBackPressed pops
	 * it before it closes the activity.
	 */
	SlidingPageStack navigator = null;

	private SoftKeyboardHandle keyboardHandle = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	/**
	 * Shown in place of pollLayout and addQuestionLayout while a recipient search has matches; see
	 * showSearchResults.
	 */
	private UiListView searchList = null;
	private DataCursorAdapter recipientAdapter = null;
	ScrollView scrollView = null;

	private View pollLayout = null;
	private View addQuestionLayout = null;
	ViewGroup contentLayout = null;
	EditTextRecipient recipientField = null;
	EditText titleEdit = null;
	private EditText descriptionEdit = null;

	TextView startDateText = null;
	TextView startTimeText = null;
	TextView endDateText = null;
	TextView endTimeText   = null;
	private ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	/**
	 * Read once when the activity object is built and sent as the poll author's "userId".
	 */
	private final String userId = AppConfig.DeviceInfo.getEmail();


	/**
	 * Set to this activity in onCreate and used as the context for menus, dialogs and pickers.
	 */
	TTTalkActivity hostActivity = null;
	
	private RequestManager requestManager = null;
	private BaseDialog loadingDialog = null;
	
	/**
	 * The last create-poll request; isHttpTaskRunning checks it so a second send or preview submit
	 * is dropped while one is pending.
	 */
	HttpTaskAsync httpTask = null;

	/**
	 * Vertical offset in pixels used by animateIn and animateOut; computed in onCreate from the
	 * screen width.
	 */
	private int itemMargin = 0;
	/**
	 * Taken from the intent extra written by start(); when it resolves to a stored group, the
	 * recipient is fixed to that group.
	 */
	String groupId = null;

	/**
	 * One listener serves both title buttons, the four date and time texts and the add-question
	 * row, dispatching on view id. Each picker or menu case first collapses the recipient field to
	 * short mode and moves focus to titleEdit, so the recipient field stops taking input before
	 * the dialog or menu opens.
	 */
	private OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// The left title button closes the screen through onInit.
			case R.id.title_left_button:
				onInit();
				break;

			case R.id.title_right_button:
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				hideKeyboard();
				showActionMenu(v);
				break;

			case R.id.poll_header_date_end_text:
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				// Passes the current endTime to seed the picker and endDateText as the text to
				// refresh; false selects the end-bound rules.
				pickDate(hostActivity, endTime, endDateText, false);
				break;

			case R.id.poll_header_time_end_text:
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				pickTime(hostActivity, endTime, endTimeText, false);
				break;

			case R.id.poll_header_date_start_text:
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				pickDate(hostActivity, startTime, startDateText, true);
				break;

			case R.id.poll_header_time_start_text:
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				pickTime(hostActivity, startTime, startTimeText, true);
				break;

			case R.id.layout_add_question:
				hideKeyboard();
				recipientField.setShortDisplayMode(true);
				titleEdit.requestFocus();
				selectQuestion(v);
				break;
			}
		}};
		
		/**
		 * Each menu choice inflates its card with the static inflater and no parent, appends it to
		 * contentLayout, fades it in and wires its delete button to animateOut. The scroll is
		 * posted with a 100 ms delay so the new card has been laid out and its getTop and
		 * getBottom are meaningful. Cards keep their order in contentLayout, and buildPollJson
		 * numbers questions in that order.
		 */
		private void selectQuestion(View anchor){

			ActionMenu menu = new ActionMenu(hostActivity);
			menu.addItem(new ActionMenuItem(R.string.poll_compose_type_objective));
			menu.addItem(new ActionMenuItem(R.string.poll_compose_type_subjective));
			menu.addItem(new ActionMenuItem(R.string.poll_compose_type_vs));
			menu.setListener(new ActionMenuListener(){

				@Override
				public void onItemSelected(ActionMenu menu, ActionMenuItem item) {
					switch (item.id) {
					case R.string.poll_compose_type_objective:
						// An objective card starts with one option row, added below without
						// animation; its footer adds further rows.
						final ItemPollComposeObjective objective = (ItemPollComposeObjective)inflater.inflate(R.layout.item_poll_compose_objective, null);
						objective.addFooter.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								// Each row added from the footer animates in and removes itself
								// through animateOut when its delete button is pressed.
								final ItemPollComposeOptChoice optChoice = (ItemPollComposeOptChoice)inflater.inflate(R.layout.item_poll_compose_opt_choice, null);
								objective.optChoiceLayout.addView(optChoice);
								animateIn(optChoice);
								optChoice.deleteButton.setOnClickListener(new OnClickListener(){

									@Override
									public void onClick(View v) {
										animateOut(objective.optChoiceLayout, optChoice);
									}});
								
								// Scrolling to the footer rather than the new row keeps the add
								// button on screen after the card grows.
								scrollView.postDelayed(new Runnable(){
									@Override
									public void run() {
										scrollToView(objective.addFooter);
									}}, 100);
							}});
						
						final ItemPollComposeOptChoice optChoice = (ItemPollComposeOptChoice)inflater.inflate(R.layout.item_poll_compose_opt_choice, null);
						optChoice.deleteButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								animateOut(objective.optChoiceLayout, optChoice);
							}});
						objective.optChoiceLayout.addView(optChoice);

						contentLayout.addView(objective);
						animateIn(objective);
						
						objective.deleteButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								animateOut(contentLayout, objective);
							}
						});
						
						
						scrollView.postDelayed(new Runnable(){
							@Override
							public void run() {
								scrollToView(objective);
							}}, 100);


						
						break;

					case R.string.poll_compose_type_subjective:
						final ItemPollComposeSubjective subjective = (ItemPollComposeSubjective)inflater.inflate(R.layout.item_poll_compose_subjective, null);
						
						contentLayout.addView(subjective);

						animateIn(subjective);
						
						subjective.deleteButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								animateOut(contentLayout, subjective);
							}
						});
						
						
						scrollView.postDelayed(new Runnable(){
							@Override
							public void run() {
								scrollToView(subjective);
							}}, 100);
						
						break;

					case R.string.poll_compose_type_vs:
						final ItemPollComposeVS vs = (ItemPollComposeVS)inflater.inflate(R.layout.item_poll_compose_vs, null);
						
						contentLayout.addView(vs);
						
						animateIn(vs);
						
						vs.deleteButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								animateOut(contentLayout, vs);
							}
						});

						scrollView.postDelayed(new Runnable(){
							@Override
							public void run() {
								scrollToView(vs);
							}}, 100);
						break;
					}

				}});
			menu.show(anchor);
		} // selectQuestion

		/**
		 * Preview and send both call buildPollJson first; a null result means validation failed
		 * and a dialog has already been shown. The cancel item has no branch, so choosing it only
		 * closes the menu.
		 */
		private void showActionMenu(View anchor) {
		    ActionMenu menu = new ActionMenu(hostActivity);
		    menu.addItem(new ActionMenuItem(R.string.action_poll_preview));
		    menu.addItem(new ActionMenuItem(R.string.action_poll_send));
		    menu.addItem(new ActionMenuItem(R.string.action_cancel));

		    menu.setListener(new ActionMenuListener(){

		       @Override
		       public void onItemSelected(ActionMenu menu, ActionMenuItem item) {
		    	   if(item.id == R.string.action_poll_preview){
		    		   final String json = buildPollJson();
		    		   if(!TextUtils.isEmpty(json)){
			    	   // The preview fragment and its submit handler share the json string
			    	   // captured here, so submitting from the preview posts this snapshot, not
			    	   // the form's current values.
			    	   PollDetailFragment fragment = PollDetailFragment.newPreviewInstance(groupId, json);
			    	   fragment.setListener(new PollDetailFragment.OnPollActionListener(){

			    		   @Override
		    				   public void onShowDetail(String groupId, Poll poll, PollInfo mode) {}

			    		   @Override
		    				   public void onClose(PollDetailFragment fragment) {
		    					   // Closing the preview goes through onBackPressed, which pops it
		    					   // off the navigator.
		    					   onBackPressed();
		    				   }

			    		   @Override
		    				   public void onSubmitPreview(PollDetailFragment fragment) {
			    			   if(isHttpTaskRunning())
				    				   return;
			    					   // The preview path passes 1 as the second createPoll
			    					   // argument, whereas the direct send below passes 0.
			    					   httpTask = ServerApis.createPoll(hostActivity, 1, json, httpListener);
		    				   }});
		    				   navigator.pushPage(fragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
		    			   }

		    		   } else if(item.id == R.string.action_poll_send){
		    			   String json = buildPollJson();
						// buildPollJson has already shown the matching error dialog, so this
						// branch only logs.
						if (json == null) {
							Logger.debug("PollComposeFragment", "json is empty");
							
						} else {
							if (Logger.debugEnabled) {
								Logger.debug("PollComposeFragment", "json=" + json);
							}
							
							if (isHttpTaskRunning())
							return;
							
							httpTask = ServerApis.createPoll(hostActivity, 0, json, httpListener);
						}
		    	   }
		       }
		    });
		    
		    menu.show(anchor, 5);
		}
		
		/**
		 * Non-empty text starts an asynchronous filter on recipientAdapter, whose result arrives
		 * in adapterListener.onQueryResult, which decides whether the list is shown. Empty text
		 * hides the results at once. Exceptions are logged rather than thrown, so typing is never
		 * interrupted.
		 */
		private TextWatcher searchTextWatcher = new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	            try {
	                if (s.length() > 0) {
	                    recipientAdapter.getFilter().filter(s.toString());
	                } else {
	                    showSearchResults(false);
	                }
	            } catch (Exception e) {
	                Logger.error("PollComposeFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
	            }
			}

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}};
					
					private RecipientListener recipientListener = new RecipientListener(){

						@Override
						public void onEditorDone(EditTextRecipient editor) {
							editor.setShortDisplayMode(true);
							titleEdit.requestFocus();
						}

						@Override
						public void onOpenContacts(final EditTextRecipient editor) {
							hideKeyboard();
							final RecipientPickerFragment dialog = RecipientPickerFragment.newInstanceAll(editor.getRecipients(), true);
							dialog.setPickerListener(new RecipientPickerFragment.PickerListener(){

								@Override
								public void onConfirm(RecipientPickerFragment dialog,
										final ArrayList<FeedRecipient> selected) {

									onBackPressed();

									if(editor.isShortDisplayMode()){
										editor.setShortDisplayMode(false);
									}

									editor.postDelayed(new Runnable(){

										@Override
										public void run() {
											for(FeedRecipient recipient : selected){
												editor.addRecipient(recipient);
												editor.requestLayout();
											}

										}}, 350);
								}

								@Override
								public void onCancel(RecipientPickerFragment dialog) {
									onBackPressed();
								}});
							navigator.pushPage(dialog, R.anim.slide_from_bottom, R.anim.hold);
						}

						// When search results are visible and the keyboard is hidden, back clears
						// the typed input and is consumed; returning false leaves the key to the
						// default handling.
						@Override
						public boolean onBackKey(EditTextRecipient editor) {
							if(isSearchVisible() && !PollComposeActivity.this.keyboardHandle.isKeyboardShown()){
								recipientField.clearInput();
								return true;
							}
							return false;
						}};

						private OnItemClickListener searchItemClickListener = new OnItemClickListener(){

							// The holder was attached as the view tag in newView2; a tapped match
							// is added as a recipient, the query is cleared and the form is shown
							// again.
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								RecipientViewHolder holder = (RecipientViewHolder) view.getTag();
								if (holder != null) {
									FeedRecipient recipient = holder.recipient;
									if (recipient != null) {
										recipientField.addRecipient(recipient);
										recipientField.clearInput();
										showSearchResults(false);
									}
								}
							}
						};

						private DataCursorAdapterListener adapterListener = new DataCursorAdapterListener(){

							@Override
							public void newView2(Context context, View view, ViewGroup parent) {
								view.setTag(new RecipientViewHolder(view));
							}

							@Override
							public void bindView2(View view, Context context, Cursor cursor) {
								// Recipient types 10 and 20 show a section label from
								// SettingsStore in place of a department; buildPollJson maps those
								// two types to "G" and type 0 to "P".
								FeedRecipient recipient = TTTalkContent.fromCursor(cursor, FeedRecipient.class);
								RecipientViewHolder holder = (RecipientViewHolder) view.getTag();
								if (holder != null) {
									holder.recipient = recipient;
									holder.nameText.setText(recipient.name);
									switch (recipient.type) {
									case 10:
										holder.deptText.setText(SettingsStore.getInstance(hostActivity).getSectionBaseGroup());
										break;
							
									case 20:
										holder.deptText.setText(SettingsStore.getInstance(hostActivity).getSectionWorkGroup());
										break;
									default:
										holder.deptText.setText(recipient.department);
										break;
									}
									// Type 0 loads a user thumbnail and every other type a group
									// thumbnail.
									if (recipient.type == 0) {
										ImageLoader.displayUserThumb(requestManager, ServerApis.resolveUrl(recipient.thumbUrl), holder.photoImage);
									} else {
										ImageLoader.displayGroupThumb(requestManager, ServerApis.resolveUrl(recipient.thumbUrl), holder.photoImage);
									}
								}
							}

							@Override
							public void onQueryResult(DataCursorAdapter adapter, int result) {
								if(Logger.debugEnabled) {
									Logger.debug("PollComposeFragment", "onDataSetChanged - result=" + result);
								}
								showSearchResults((result>0));
								recipientAdapter.notifyDataSetChanged();
								if (searchList.isAtTop() == false) {
									searchList.setSelection(0);
								}
				
							};
						};

		/**
		 * onStart creates the loading dialog only when none exists, and its dismiss listener
		 * clears the field, so each request after a dismissal gets a fresh dialog.
		 */
		UploadCallback httpListener = new UploadCallback() {
				
				@Override
				public void onSuccess(int requestId, String path, ResponseBase response) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}

				    // The cast to MyPollDetailResponse relies on parseResponse below producing
				    // that class. On success the poll is handed to ChatConnection and the screen
				    // closes.
				    if (!response.isFailed()) {
				    	PollDetailResponse res = (MyPollDetailResponse) response;
					    ChatConnection.getInstance(hostActivity).setPoll(res.getPoll());
					    onInit();
				    } else {
				    	DialogHelper.create(hostActivity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
				    }
				}
				
				@Override
				public void onStart(int requestId, String request) {
					if (loadingDialog == null) {
						loadingDialog = LoadingDialogFactory.create(hostActivity);
						loadingDialog.setContentView(R.layout.layout_loading);
						loadingDialog.setCancelable(false);
						loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface d) {
								loadingDialog = null;
							}
						});
						loadingDialog.show();
					}
				}
				
				@Override
				public void onFailure(int requestId, int statusCode, ErrorResponse response) {
					// Any exception raised while dismissing or showing the failure dialog is
					// logged, not rethrown.
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}								
						DialogHelper.create(hostActivity, 4278190080L, response.message, null).show();
					} catch (Exception ex) {
						Logger.warn("PollComposeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + ex.getMessage());
					}
				}
				
				@Override
				public ResponseBase parseResponse(int requestId, String path, String input) {
					return ResponseBase.create(MyPollDetailResponse.class, input);
				}
			};

		/**
		 * After each call exactly one side is visible: either the search list, or the poll form
		 * together with the add-question row.
		 */
		private void showSearchResults(boolean show){
			if(show){
				if(searchList.getVisibility() != View.VISIBLE){
					searchList.setVisibility(View.VISIBLE);
				}
				pollLayout.setVisibility(View.GONE);
				addQuestionLayout.setVisibility(View.GONE);
			} else {
				if(pollLayout.getVisibility() != View.VISIBLE){
					pollLayout.setVisibility(View.VISIBLE);
					addQuestionLayout.setVisibility(View.VISIBLE);
				}
				searchList.setVisibility(View.GONE);
			}
		}

		/**
		 * On OK, only the hour and minute of the chosen bound are replaced and its date is kept;
		 * cancel just dismisses. For the start: a start in the past becomes the current moment
		 * with end one hour later, and a start after the end pushes the end to start plus one
		 * hour. For the end: an end in the past resets start to now and end to now plus one hour,
		 * and an end before the start pulls the start to end minus one hour.
		 */
		final void pickTime(final Context context, long now, final TextView target, final boolean isStart) {
			TimePickerDialog.createDialog(
					context, 
					now, 
					R.string.action_ok, 
					R.string.action_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final TimePickerDialog dialog2 = (TimePickerDialog)dialog;
							if (which == R.string.action_ok) {
								Calendar calendar = Calendar.getInstance();
								if(isStart){
									calendar.setTimeInMillis(startTime);
									calendar.set(Calendar.HOUR_OF_DAY, dialog2.getHour());
									calendar.set(Calendar.MINUTE, dialog2.getMinute());
									startTime = calendar.getTimeInMillis();
									if(startTime < System.currentTimeMillis()){
										calendar.setTimeInMillis(System.currentTimeMillis());
										startTime = calendar.getTimeInMillis();
										calendar.add(Calendar.HOUR_OF_DAY, 1);
										endDateText.setText(AppUtils.formatDate(context, calendar.getTime()));
										endTime = calendar.getTimeInMillis();
										endTimeText.setText(AppUtils.formatTimeMillis(context, endTime));
									} else if(startTime > endTime) {
										calendar.add(Calendar.HOUR_OF_DAY, 1);
										endDateText.setText(AppUtils.formatDate(context, calendar.getTime()));
										endTime = calendar.getTimeInMillis();
										endTimeText.setText(AppUtils.formatTimeMillis(context, endTime));
									}
									target.setText(AppUtils.formatTimeMillis(context, startTime));
								}else{
									calendar.setTimeInMillis(endTime);
									calendar.set(Calendar.HOUR_OF_DAY, dialog2.getHour());
									calendar.set(Calendar.MINUTE, dialog2.getMinute());
									endTime = calendar.getTimeInMillis();
									// An end in the past resets start to now and end to
									// now plus one hour.
									if(endTime < System.currentTimeMillis()){
										calendar.setTimeInMillis(System.currentTimeMillis());
										startTime = calendar.getTimeInMillis();
										startDateText.setText(AppUtils.formatDate(context, calendar.getTime()));
										startTimeText.setText(AppUtils.formatTime(context, calendar.getTime()));
										
										calendar.add(Calendar.HOUR_OF_DAY, 1);
										endTime = calendar.getTimeInMillis();
									}else if(startTime > endTime) {
										calendar.add(Calendar.HOUR_OF_DAY, -1);
										startDateText.setText(AppUtils.formatDate(context, calendar.getTime()));
										startTime = calendar.getTimeInMillis();
										startTimeText.setText(AppUtils.formatTimeMillis(context, startTime));
									}
									target.setText(AppUtils.formatTimeMillis(context, endTime));
								}
	
							}

							dialog.dismiss();

						}}).show();
		}

		/**
		 * Launches the composer for an optional group id, read back in onCreate. It reuses an
		 * existing instance through FLAG_ACTIVITY_CLEAR_TOP and slides up from the bottom,
		 * mirroring the slide down in onInit.
		 */
		public static void start(Activity activity, String groupId) {
			Intent intent = new Intent(activity, PollComposeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tttalk_fragment_group_id", groupId);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
		}

		/**
		 * Returns the poll as a JSON string, or null once a check fails. Checks run in order:
		 * recipients present, title, description, end not in the past, each question card, and at
		 * least one question. Every failure shows a dialog except a JSONException, which only
		 * prints a stack trace. The result holds a shares array, header fields and an items array.
		 */
		final String buildPollJson(){
			JSONObject json = null;
			JSONObject item = null;
			JSONObject opt = null;
			JSONArray shares = null;
			JSONArray items = null;
			JSONArray opts = null;
			JSONObject shareObj = null;

			String title = null;
			String discription = null;
			try {
				json = new JSONObject();
				item = new JSONObject();
				opt = new JSONObject();
				shares = new JSONArray();
				items = new JSONArray();
				opts = new JSONArray();
				shareObj = new JSONObject();

				FeedRecipient[] recipeints = recipientField.getRecipients();
				if (recipeints.length == 0) {
					String message = getResources().getString(R.string.error_empty_recipient);
					DialogHelper.create(hostActivity, 4278190080L, message, null).show();
					return null;
				}
				for (FeedRecipient reci : recipeints) {
					JSONObject share = new JSONObject();
					String shareType = null;
					// Types other than 0, 10 and 20 leave shareType null; org.json's put with a
					// null value stores no "shareType" key for that share.
					switch(reci.type){
					case 10:
						shareType = "G";
						break;
					case 20:
						shareType = "G";
						break;
					case 0:
						shareType = "P";
						break;
					}
					share.put("shareType", shareType);
					share.put("userGrpId", reci.userGroupId);
					shares.put(share);
				}

				title = titleEdit.getText().toString();
				discription = descriptionEdit.getText().toString();

				if (recipeints.length == 0) {
					String message = getResources().getString(R.string.error_empty_recipient);
					DialogHelper.create(hostActivity, 4278190080L, message , null).show();
					return null;
				}
				else if (TextUtils.isEmpty(title)) {
					showEmptyValueError();
					return null;
				}
				else if (TextUtils.isEmpty(discription)) {
					showEmptyValueError();
					return null;
				}
				else if(endTime < System.currentTimeMillis()){
					DialogHelper.create(hostActivity, 4278190080L, "설문기간이 잘못됐습니다.", null).show();
					return null;
				}

				json.put("shares", shares);
				json.put("userId", userId);		//	작성자 아이디
				json.put("pollTitle", title);		//	설문제목
				json.put("pollContent", discription);		//	설문내용
				// The two flags are sent as the strings "0" and "1", while both times go out as
				// numeric milliseconds.
				json.put("secretYn", Integer.toString(0));		//	비밀설문 여부
				json.put("startDatetime", startTime);		//	설문시작일시
				json.put("endDatetime", endTime);		//	설문종료일시
				json.put("pollShareYn", Integer.toString(1));		//	설문공유여부

				ItemPollComposeSubjective itemSubjective = null;
				ItemPollComposeObjective itemObjective = null;
				ItemPollComposeVS itemVs = null;
				// Children are read in display order, and pollItemNo is items.length()+1, giving
				// consecutive 1-based strings among the recognised cards. For example, subjective,
				// objective and VS cards become "1", "2" and "3". Children of any other type are
				// skipped without taking a number.
				for(int i = 0; i<contentLayout.getChildCount(); i++){
					View view = contentLayout.getChildAt(i);
					if(view instanceof ItemPollComposeSubjective){
						itemSubjective = (ItemPollComposeSubjective)view;
						String question = itemSubjective.getSectionTitle();
						if(TextUtils.isEmpty(question)){
							scrollToView(itemSubjective);
							showEmptyValueError();
							return null;
						}else{
							item = new JSONObject();
							item.put("pollItemNo", Integer.toString(items.length()+1));		//	설문문항번호
							item.put("pollItemType", "SB");		//	설문문항유형 : 주관식(SB)
							item.put("pollItemName", question);		//	설문문항명

							items.put(item);
						}
					}else if(view instanceof ItemPollComposeObjective){
						itemObjective = (ItemPollComposeObjective)view;
						String question = itemObjective.getSectionTitle();
						// Options come pre-built from the card; a null or empty array is rejected
						// like an empty title, but without scrolling to the card.
						JSONArray choice = itemObjective.getJsonObjItem();
						if(TextUtils.isEmpty(question)){
							scrollToView(itemObjective);
							showEmptyValueError();
							return null;
						}else if(choice == null || choice.length()<1){
							showEmptyValueError();
							return null;
						}else{
							item = new JSONObject();
							item.put("pollItemNo", Integer.toString(items.length()+1));		//	설문문항번호
							item.put("pollItemType", "CS");		//	설문문항유형	:객관식(CS)
							item.put("pollItemName", question);		//	설문문항명
							item.put("opts", choice);

							items.put(item);
						}
					}else if(view instanceof ItemPollComposeVS){
						itemVs = (ItemPollComposeVS)view; 
						String question = itemVs.getSectionText();
						String left = itemVs.getLeftText();
						String right = itemVs.getRightText();
						if(TextUtils.isEmpty(question) || TextUtils.isEmpty(left) || TextUtils.isEmpty(right)){
							scrollToView(itemVs);
							showEmptyValueError();
							return null;
						}else {
							item = new JSONObject();
							item.put("pollItemNo", Integer.toString(items.length()+1));		//	설문문항번호
							item.put("pollItemType", "VS");		//	설문문항유형
							item.put("pollItemName", question);		//	설문문항명

							// A fresh opts array per VS card numbers the left text "1" and the
							// right text "2".
							opt = new JSONObject();
							opts = new JSONArray();
							opt.put("pollOptNo", Integer.toString(opts.length()+1));		//	설문항목번호
							opt.put("pollOptContent", left);		//	설문항목내용
							opts.put(opt);
							opt = new JSONObject();
							opt.put("pollOptNo", Integer.toString(opts.length()+1));		//	설문항목번호
							opt.put("pollOptContent", right);		//	설문항목내용
							opts.put(opt);

							item.put("opts", opts);
							items.put(item);
						}

					}
				}
				// A poll with recipients and a title but no question cards is rejected here.
				if(items.length() < 1){
					showEmptyValueError();
					return null;
				}
				json.put("items", items);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			return json.toString();
		}

		/**
		 * Delegates to TaskUtils on the last stored task and logs when it is still busy, so
		 * callers can return without starting another request.
		 */
		final boolean isHttpTaskRunning() {
			boolean isRunning = TaskUtils.isRunning(httpTask);
			if (isRunning) {
				Logger.warn("PollComposeFragment", "isHttpTaskRunning - HttpTask is running !!!!");
			}
			return isRunning;
		}

		/**
		 * The view starts half transparent and itemMargin pixels above its place, then fades to
		 * full opacity and slides down to a translation of 1 pixel over 300 ms.
		 */
		final void animateIn(View v){
			ViewCompat.setAlpha(v, 0.5F);
			ViewCompat.setTranslationY(v, -itemMargin);
			ViewCompat.animate(v)
			.alpha(1f)
			.translationY(1.0F)
			.setDuration(300L)
			.start();
		}

		/**
		 * The view is removed from parent only in onAnimationEnd, so for about 300 ms a deleted
		 * card stays in contentLayout and buildPollJson still counts it. A cancelled animation
		 * does nothing, which leaves the view in place.
		 */
		final void animateOut(final ViewGroup parent, final View v){
			ViewCompat.animate(v)
			.translationY(-itemMargin)
			.alpha(0.5F)
			.setDuration(300L)
			.setListener(new ViewPropertyAnimatorListener(){
				@Override
				public void onAnimationStart(View view) {}
				@Override
				public void onAnimationEnd(View view) {
					parent.removeView(v);
				}
				@Override
				public void onAnimationCancel(View view) {}
			})
			.start();
		}

		/**
		 * This method computes the relative top and bottom position of the specified view
		 * and scrolls the enclosing ScrollView so that the view comes into sight. If the
		 * specified view is taller than the ScrollView, only one of its edges is brought
		 * into view.
		 *
		 * @param descendant The view to scroll to
		 */
		final void scrollToView(View descendant) {
			// The loop walks up the parents, adding each ancestor's top minus its scrollY, until
			// it reaches a ScrollView. top and bottom then lie in that ScrollView's content
			// coordinates. Without a ScrollView ancestor the method returns and nothing scrolls.
			try {
				int top = descendant.getTop();
				int bottom = descendant.getBottom();
				ViewParent parent = null;
				ScrollView scrollView = null;
				while (true) {
					parent = descendant.getParent();
					if (parent != null && parent instanceof ViewGroup) {
						ViewGroup group = (ViewGroup) parent;
						if (group instanceof ScrollView) {
							scrollView = (ScrollView) group;
							break;
						} else {
							int offset = group.getTop() - group.getScrollY();
							top += offset;
							bottom += offset;
							descendant = group;
						}
					} else {
						break;
					}
				}

				if (scrollView == null) {
					return;
				}

				final int screenHeight = scrollView.getHeight();
				int viewStart = scrollView.getScrollY();
				int viewEnd = viewStart + screenHeight;
				int scrollDistance = 0;
				final int fadingEdge = scrollView.getVerticalFadingEdgeLength();

				// leave room for the fading edges
				if (top > 0) {
					viewStart += fadingEdge;
				}

				if (bottom < scrollView.getChildAt(0).getHeight()) {
					viewEnd -= fadingEdge;
				}

				// Example: height 800, scrollY 0, no fading edge, view from 700 to 900. viewEnd is
				// 800, spaceBelow is 100, so the scroll is down 100, capped at the distance left
				// to the bottom of the content.
				if (bottom > viewEnd && top > viewStart) {
					int spaceBelow = bottom - viewEnd;
					if (bottom - top > screenHeight) {
						scrollDistance += top - viewStart;
					} else {
						scrollDistance += spaceBelow;
					}
					scrollDistance = Math.min(scrollDistance, scrollView.getChildAt(0).getBottom() - viewEnd);
				} else if (top < viewStart && bottom < viewEnd) {
					int spaceAbove = viewStart - top;
					if (bottom - top > screenHeight) {
						scrollDistance -= viewEnd - bottom;
					} else {
						scrollDistance -= spaceAbove;
					}
					scrollDistance = Math.max(scrollDistance, -scrollView.getScrollY());
				}

				scrollView.smoothScrollBy(0, scrollDistance);
			} catch (Exception ex) {
				Logger.error("PollComposeFragment", "Exception - scrollToView Exception=" + ex.getMessage(), ex);
			}
		}

		/**
		 * On OK, only the year, month and day of the chosen bound are replaced and its time of day
		 * is kept; cancel just dismisses. Start: a past start resets start to now and end to now
		 * plus one hour; a start after the end moves the end to start plus one hour and returns
		 * early after setting the target text. End: a past end resets start to now and end one
		 * hour later, then an end still before the start pulls the start to end minus one hour.
		 */
		final void pickDate(final Context context, long now, final TextView target, final boolean isStart) {
			DialogDatePicker.createDialog(
					context, 
					System.currentTimeMillis(), 
					R.string.action_ok, 
					R.string.action_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final DialogDatePicker dialog2 = (DialogDatePicker)dialog;
							if (which == R.string.action_ok) {
								Calendar cal = Calendar.getInstance();
								if(isStart){
									cal.setTimeInMillis(startTime);
									cal.set(Calendar.YEAR, dialog2.getYear());
									cal.set(Calendar.MONTH, dialog2.getMonth());
									cal.set(Calendar.DAY_OF_MONTH, dialog2.getDay());
									startTime = cal.getTimeInMillis();
									if(startTime < System.currentTimeMillis()){
										cal.setTimeInMillis(System.currentTimeMillis());
										startTime = cal.getTimeInMillis();
										startTimeText.setText(AppUtils.formatTimeMillis(context, startTime));
										cal.add(Calendar.HOUR_OF_DAY, 1);
										endDateText.setText(AppUtils.formatDate(context, cal.getTime()));
										endTime = cal.getTimeInMillis();
										endTimeText.setText(AppUtils.formatTimeMillis(context, endTime));
									}else if(startTime > endTime){
										cal.add(Calendar.HOUR, 1);
										endDateText.setText(AppUtils.formatDate(context, cal.getTime()));
										endTime = cal.getTimeInMillis();
										endTimeText.setText(AppUtils.formatTime(context, cal.getTime()));
										target.setText(AppUtils.formatDate(context, new Date(startTime)));
										dialog.dismiss();
										return;
									}
									
									target.setText(AppUtils.formatDate(context, cal.getTime()));
								}else{
									cal.setTimeInMillis(endTime);
									cal.set(Calendar.YEAR, dialog2.getYear());
									cal.set(Calendar.MONTH, dialog2.getMonth());
									cal.set(Calendar.DAY_OF_MONTH, dialog2.getDay());
									endTime = cal.getTimeInMillis();
									if(endTime < System.currentTimeMillis()){
										cal.setTimeInMillis(System.currentTimeMillis());
										startTime = cal.getTimeInMillis();
										startDateText.setText(AppUtils.formatDate(context, cal.getTime()));
										startTimeText.setText(AppUtils.formatTime(context, cal.getTime()));
										
										cal.add(Calendar.HOUR_OF_DAY, 1);
										endTime = cal.getTimeInMillis();
										endTimeText.setText(AppUtils.formatTimeMillis(context, endTime));
									}
									if(startTime > endTime){
										cal.add(Calendar.HOUR, -1);
										startDateText.setText(AppUtils.formatDate(context, cal.getTime()));
										startTime = cal.getTimeInMillis();
										startTimeText.setText(AppUtils.formatTime(context, cal.getTime()));
										target.setText(AppUtils.formatDate(context, new Date(endTime)));
										dialog.dismiss();
										return;
									}
									
									target.setText(AppUtils.formatDate(context, cal.getTime()));
								}

							}

							dialog.dismiss();

						}}).show();
		}

		/**
		 * One shared message covers an empty title, an empty description, incomplete question
		 * cards and a poll with no questions.
		 */
		private void showEmptyValueError(){
			String message = getResources().getString(R.string.poll_compose_empty_value);
			DialogHelper.create(hostActivity, 4278190080L, message, null).show();
		}



		@Override
		public void onInit() {
			hideKeyboard();
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
		}

		/**
		 * @see android.app.Activity#onBackPressed()
		 */
		@Override
		public void onBackPressed() {
			// With pages pushed, back pops one. If the first page reports isLoadMoreEnabled false,
			// the key is ignored. Otherwise the soft-input mode is reset, and the pop is posted to
			// the UI thread when that page has auto refresh enabled and a page index other than 2,
			// or is run at once in any other case.
			if(!navigator.isEmpty()){
				ChatBaseFragment md = navigator.getFirstPage();
				if(!md.isLoadMoreEnabled()){
					return;
				}

				adjustSoftInput();

				if(md.isAutoRefreshEnabled() && md.getPageIndex() != 2){
					TTTalkApplication.UiThreadPoster.post(new Runnable(){
						public void run() {
							navigator.popWithDefaultAnimation();
						}});
				}else{
					navigator.popWithDefaultAnimation();
				}

			} else { 			
				onInit();
			}
		}

		/**
		 * Static so the anonymous listeners can reach it; each onCreate overwrites it with that
		 * activity's inflater.
		 */
		static LayoutInflater inflater;

		/**
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			// Null when started without the extra; the group lookup below is then skipped.
			groupId = intent.getStringExtra("tttalk_fragment_group_id");
			hostActivity = PollComposeActivity.this;
			requestManager = ImageLoader.requestManagerFor(hostActivity);	
			inflater = getLayoutInflater();
			
			if (Logger.debugEnabled) {
				Logger.debug("PollComposeFragment", "onCreateView - create view of NoticeListFragment");
			}

			// compute margins ahead of time
			itemMargin = DisplayUtils.getScreenWidthPixels(getResources()) / 100 * 60;

			// find controls
			keyboardHandle = (SoftKeyboardHandle) ViewFinder.findActivityView(hostActivity, R.id.kayboar_handler);
			View onePanel = ViewFinder.findActivityView(hostActivity, R.id.one_pane);
			navigator = new SlidingPageStack(hostActivity, onePanel, keyboardHandle);

			contentLayout = (ViewGroup)ViewFinder.findChildView(keyboardHandle, R.id.layout_content);

			View layoutTitle = ViewFinder.findChildView(keyboardHandle, R.id.layout_title);

			titleText = (TextView) ViewFinder.findChildView(layoutTitle, R.id.title_title_text);
			leftButton = (Button) ViewFinder.findChildView(layoutTitle, R.id.title_left_button);
			rightButton = (Button) ViewFinder.findChildView(layoutTitle, R.id.title_right_button);
			rightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(clickListener);
			leftButton.setOnClickListener(clickListener);

			titleText.setText(R.string.poll_title);


			scrollView = (ScrollView)ViewFinder.findChildView(keyboardHandle, R.id.scroll_view);
			recipientField = (EditTextRecipient)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_edit_to_recipient);
			titleEdit = (EditText)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_edt_title);
			descriptionEdit = (EditText)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_edt_discription);

			startDateText = (TextView)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_date_start_text);   
			startTimeText = (TextView)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_time_start_text);         
			endDateText = (TextView)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_date_end_text);
			endTimeText   = (TextView)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_time_end_text);          
			searchList = (UiListView)ViewFinder.findChildView(keyboardHandle, R.id.poll_header_list_search);    

			// The title is capped at 90 and the description at 4000 bytes of their UTF-8 encoding,
			// not characters.
			titleEdit.setFilters(new InputFilter[] {new ByteLengthFilter(90, "UTF-8")});
			descriptionEdit.setFilters(new InputFilter[] {new ByteLengthFilter(4000, "UTF-8")});

			// start time setting
			long now = System.currentTimeMillis();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// startTime is the raw current milliseconds; endTime is one hour after it, giving the
			// default range shown in the four texts.
			startTime = now;
			startTimeText.setText(AppUtils.formatTimeMillis(hostActivity, now));
			startDateText.setText(AppUtils.formatDate(hostActivity, new Date(startTime)));
			calendar.setTimeInMillis(startTime);
			calendar.add(Calendar.HOUR, 1);
			endTime = calendar.getTimeInMillis();
			endTimeText.setText(AppUtils.formatTimeMillis(hostActivity, endTime));
			endDateText.setText(AppUtils.formatDate(hostActivity, new Date(endTime)));

			// startTime
			startDateText.setOnClickListener(clickListener);
			startTimeText.setOnClickListener(clickListener);

			// endTime
			endDateText.setOnClickListener(clickListener);
			endTimeText.setOnClickListener(clickListener);


			recipientField.setVisibilityBtnAddRecipient(View.VISIBLE);
			recipientField.setHintText(R.string.feed_compose_recipient_hint);
			recipientField.setTextWatcher(searchTextWatcher);
			recipientField.setOnClickRecipientListener(recipientListener);

			pollLayout = ViewFinder.findChildView(keyboardHandle, R.id.layout_poll);
			addQuestionLayout = ViewFinder.findChildView(keyboardHandle, R.id.layout_add_question);

			searchList.setVisibility(View.GONE);
			searchList.setOnItemClickListener(searchItemClickListener);
			recipientAdapter = new DataCursorAdapter(hostActivity, R.layout.item_list_feed_recipient, null, true);
			recipientAdapter.setListener(adapterListener);

			searchList.setAdapter(recipientAdapter);
	
			addQuestionLayout.setOnClickListener(clickListener);
			
            GroupInfo group = null; 
            if (TextUtils.isEmpty(groupId) == false) {
            	group = contentStore.findGroupById(groupId);
            }
            // A known group becomes the only recipient, the recipient field is disabled and
            // hidden, the title bar takes the group's colour, and focus starts on the title.
            // Without a group, focus starts in the recipient input.
            if (group != null) {
            	ViewFinder.findChildView(layoutTitle, R.id.title_background).setBackgroundColor(AppConfig.paletteColor(group.color));
            	FeedRecipient recipient = new FeedRecipient();
            	recipient.userGroupId = group.id;
            	recipient.name = group.name;
            	recipient.type = group.type;
            	recipientField.addRecipient(recipient);
            	recipientField.setEnabled(false);
            	recipientField.setVisibility(View.GONE);
            	recipientField.setShortDisplayMode(true);
            	titleEdit.requestFocus();
            } else {
            	recipientField.requestInputFocus();
            }
		}

		@Override
		protected int getLayoutId() {
			return R.layout.poll_compose_activity;
		}

		@Override
		public int getInvalidId() {
			return 132;
		}

		@Override
		public String getScreenName() {
			// Returns the group id, which is null when none was passed.
			return groupId;
		}

		@Override
		public void onPause() {
			super.onPause();
			if (Logger.debugEnabled) {
				Logger.debug("PollComposeFragment", "opPause - pause PollComposeActivity");
			}

			// Collapses the recipient field so the screen resumes in short display mode.
			recipientField.setShortDisplayMode(true);
		}

		/**
		 * Returns true only when the keyboard is reported shown and the focused view has a window
		 * token to hide it from.
		 */
		public boolean hideKeyboard() {
			if (keyboardHandle.isKeyboardShown()) {
				InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = hostActivity.getCurrentFocus();
				if (view.getWindowToken() != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					return true;
				}
			}
			return false;
		}

		private boolean isSearchVisible() {
			return (searchList.getVisibility() == View.VISIBLE);
		}

		private void adjustSoftInput() {
			// Makes the window resize for the keyboard and keeps it hidden; onBackPressed calls
			// this before popping a page.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		/**
		 * @see android.app.Activity#onDestroy()
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
		}



		/**
		 * Used as a list row tag, not by a RecyclerView; it caches the row's three views and the
		 * bound recipient that the item click handler reads back.
		 */
		private static class RecipientViewHolder extends RecyclerView.ViewHolder {
			public TextView nameText;
			public TextView deptText;
			public ImageView photoImage;
			public FeedRecipient recipient;

			public RecipientViewHolder(View view) {
				super(view);
				photoImage = (ImageView) ViewFinder.findChildView(view, R.id.recpt_photo_image);
				nameText = (TextView) ViewFinder.findChildView(view, R.id.recpt_name_text);
				deptText = (TextView) ViewFinder.findChildView(view, R.id.recpt_dept_text);
			}
		}
	}
