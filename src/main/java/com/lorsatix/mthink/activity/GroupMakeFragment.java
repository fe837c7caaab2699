/*
 * Runs one screen that either creates a new group or edits an existing one, picked by whether a
 * group id was passed to newInstance and found in the content store. onCreate loads the group and
 * the current user's membership, onCreateView builds a header plus member list on one shared
 * members list, and onViewCreated fills in the stored values in edit mode. Header buttons lead to
 * a color picker, a gallery pick and crop that sets pendingImage, or a member picker whose result
 * comes back through addMembers. The make button posts a create or an update, uploading
 * pendingImage first when one is set, then saves the response and reports to the listener. In edit
 * mode, tapping a member row can expand it to offer invite, drop and leader actions, each
 * confirmed with the server and mirrored into the store and the list.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.expandable.ItemExpandableLayout;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import app.dialog.BaseDialog;
import app.dialog.ColorPickerDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.profile.ChatConnection;
import app.response.ChatRoomStatusResponse;
import app.response.ErrorResponse;
import app.response.GroupMakePostResponse;
import app.response.MemberStatusResponse;
import app.response.NoticeStatusResponse;
import app.response.ResponseBase;
import app.response.ResponseFeedAttachment;
import app.response.ResponseGroupPostUpdate;
import app.settings.AppConfig;
import app.settings2.SettingsStore;
import app.util.DisplayUtils;
import app.util.InputUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;
import debug.Logger;

import java.io.File;
import java.util.ArrayList;

public class GroupMakeFragment
		extends ChatBaseFragment {

	/**
	 * Host callbacks for member picking, closing and updates; every call site checks for null, so
	 * a missing listener silently turns those actions into no-ops.
	 */
	GroupMakeListener listener = null;
	private LayoutInflater inflater = null;
	Activity activity = null;
	private RequestManager imageRequests = null;
	private LinearLayoutManager layoutManager = null;

	private TextView titleText = null;
	private View headerLayout = null;
	private ImageView headerImage = null;
	private EditText groupNameEdit = null;
	private Button colorButton = null;
	private Button photoButton = null;
	private Button memberButton = null;
	private Button makeButton = null;

	private Button cancelButton = null;
	private RecyclerView recyclerView = null;
	ParallaxRecyclerAdapter<UserInfo> adapter = null;

	/**
	 * Backing list handed to the adapter and indexed directly by both delegates. In edit mode it
	 * holds the group's GroupMember entries plus plain UserInfo entries added this session; the
	 * latter are the "non group members" that updateGroup sends as new invitees.
	 */
	private ArrayList<UserInfo> members = new ArrayList<>();
	private SettingsStore folderStore = null;
	ChatConnection groupStore = null;
	/**
	 * Set only when a cropped image file is returned in onActivityResult; when non-null, create
	 * and update upload it before posting, and updateEditButton counts it as a change.
	 */
	private FileLoader.FileImage pendingImage = null;
	/**
	 * Palette index, not a color value; AppConfig.paletteColor turns it into the color applied to
	 * the header views.
	 */
	private int groupColor = 0;
	/**
	 * Set when the name field is touched; isAutoRefreshEnabled reads and clears it to decide
	 * whether to hide the keyboard.
	 */
	private boolean inputTouched = false;

	TTTalkContent.ContentStore dataStore = TTTalkContent.ContentStore.getInstance();
	/**
	 * Read from the arguments in onCreate; group stays null when no id was passed or the store has
	 * no such group, and group being non-null is what isEditMode tests.
	 */
	private String groupId = null;
	private GroupInfo group = null;
	/**
	 * Current user's membership in the edited group, looked up by the device email; isOwner,
	 * isMemberOnly and isMyself read it.
	 */
	private TTTalkContent.GroupMembership myMember = null;

	/**
	 * Holder for one member row; onBindViewHolder stores the bound user, and the role helpers
	 * below read it, so they must only be called after binding.
	 */
	private static class MemberViewHolder
			extends RecyclerView.ViewHolder {
		public UserInfo user = null;
		public ImageView photoView;
		public TextView nameText;
		public TextView deptText;
		public Button deleteButton;

		public MemberViewHolder(View view) {
			super(view);
			photoView = (ImageView) ViewFinder.findChildView(view, R.id.user_photo_image);
			nameText = (TextView) ViewFinder.findChildView(view, R.id.user_name_text);
			deptText = (TextView) ViewFinder.findChildView(view, R.id.user_dept_text);
			deleteButton = (Button) ViewFinder.findChildView(view, R.id.btn_delete_memeber);
		}

		/**
		 * Users who are not yet group members report state 2; itemClickListener expands only
		 * states 1, 3 and 5, so such rows never expand.
		 */
		public int getMemberState() {
			if (user.isGroupMember()) {
				return ((TTTalkContent.GroupMember) user).memberState;
			} else {
				return 2;
			}
		}

		/**
		 * Member type 2 is the one memberAdapterCallbacks labels as leader.
		 */
		public boolean isLeader() {
			return (user.isGroupMember() && ((TTTalkContent.GroupMember) user).memberType == 2);
		}

		/**
		 * Member type 1 is the one memberAdapterCallbacks labels as owner.
		 */
		public boolean isOwner() {
			return (user.isGroupMember() && ((TTTalkContent.GroupMember) user).memberType == 1);
		}

		public boolean isMember() {
			return user.isGroupMember();
		}
	}

	/**
	 * Edit-mode holder whose leader and state buttons sit inside the collapsible content of an
	 * ItemExpandableLayout.
	 */
	private static class ExpandableMemberViewHolder
			extends MemberViewHolder {
		public TextView leaderText = null;
		public TextView stateText = null;
		public Button leaderButton = null;
		public Button stateButton = null;

		public ExpandableMemberViewHolder(View view) {
			super(view);
			leaderText = (TextView) ViewFinder.findChildView(view, R.id.leader_text);
			stateText = (TextView) ViewFinder.findChildView(view, R.id.state_text);
			// The expandable layout is found by a tag equal to its class name; if the inflated row
			// carries no such tag, both action buttons stay null.
			ItemExpandableLayout l = (ItemExpandableLayout) view.findViewWithTag(ItemExpandableLayout.class.getName());
			if (l != null) {
				leaderButton = (Button) ViewFinder.findChildView(l.getContentLayout(), R.id.btn_leader);
				stateButton = (Button) ViewFinder.findChildView(l.getContentLayout(), R.id.btn_state);
			}
		}
	}

	/**
	 * Visits only the rows currently attached to the RecyclerView, collapsing any open one either
	 * animated or at once, and always clears itemExpanded so the scroll and button handlers stop
	 * calling it.
	 */
	final void collapseExpandedItems(boolean animated) {
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			ItemExpandableLayout l = (ItemExpandableLayout) child.findViewWithTag(ItemExpandableLayout.class.getName());
			if (l != null && l.isExpanded()) {
				if (animated) {
					l.collapse();
				} else {
					l.collapseImmediately();
				}
			}
		}
		itemExpanded = false;
	}

	/**
	 * Linear scan returning the first entry whose userId matches; userId must be non-null because
	 * equals is called on it, and null is returned when nothing matches.
	 */
	final UserInfo findMemberById(String userId) {
		for (UserInfo user : members) {
			if (userId.equals(user.userId)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Collects ids of users added this session (entries that are not GroupMember), which
	 * updateGroup sends so only new invitees are posted; returns an empty array when there are
	 * none.
	 */
	private String[] getNonGroupMemberIds() {
		ArrayList<String> results = new ArrayList<>();
		for (UserInfo user : members) {
			if (!user.isGroupMember()) {
				results.add(user.userId);
			}
		}
		return results.toArray(new String[0]);
	}

	private boolean hasNonGroupMembers() {
		for (UserInfo user : members) {
			if (!user.isGroupMember()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False in create mode, where myMember is null, and for a null user; otherwise compares user
	 * ids.
	 */
	private boolean isMyself(TTTalkContent.UserInfo user) {
		if (myMember != null && user != null) {
			return myMember.userId.equals(user.userId);
		} else {
			return false;
		}
	}

	/**
	 * Reads the target member from the button tag, which onBindViewHolder sets only for group
	 * members. States 5 and 3 re-invite a member who refused or was dropped; state 1 asks to
	 * confirm and then drops an active member.
	 */
	private View.OnClickListener inviteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set to the row's GroupMember in memberAdapterCallbacks, which the cast
			// relies on.
			final TTTalkContent.GroupMember user = (TTTalkContent.GroupMember) v.getTag();
			switch (user.memberState) {
			case 3:
			case 5: {
				if (Logger.debugEnabled) {
					Logger.debug("GroupMakeFragment",
							"mOnClickStateListener [MEMBER_STATE_REFUSED] - invite member");
				}

				// The non-cancelable progress dialog blocks further taps until onSuccess or
				// onFailure dismisses it.
				final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
				progressDialog.setCancelable(false);
				progressDialog.show();
				// pendingRequest keeps only the most recent request handle; each new member action
				// overwrites it.
				pendingRequest = ServerApis.blockMember(activity, 1, user.userId, user.groupId, new UploadCallback() {
					@Override
					public void onStart(int requestId, String baseUrl) {

					}

					@Override
					public ResponseBase parseResponse(int requestId, String url, String jsonString) {
						// parseResponse updates the stored membership before onSuccess runs,
						// moving it to state 4, which the row binds as the request label; a failed
						// or unsuccessful response leaves the store untouched.
						final ChatRoomStatusResponse response = ResponseBase.create(ChatRoomStatusResponse.class, jsonString);
						if (!response.isFailed() && response.isSuccess()) {
							TTTalkContent.GroupMembership groupMember = dataStore.findMembership(user.userId, user.groupId);
							if (groupMember != null) {
								groupMember.status = 1;
								groupMember.updateState(activity, 4);
							}
						}
						return response;
					}

					@Override
					public void onSuccess(int requestId, String url, ResponseBase response) {
						progressDialog.dismiss();
						try {
							if (response.isFailed()) {
								DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
							} else {
								final ChatRoomStatusResponse data = (ChatRoomStatusResponse) response;
								if (data.isSuccess()) {
									// Collapsing without animation before the list refresh keeps
									// the rebound row from staying open with stale buttons.
									collapseExpandedItems(false);

									// The in-memory entry is changed to match the store, so the
									// refresh shows the new state without reloading members.
									TTTalkContent.UserInfo item = findMemberById(user.userId);
									if (item != null && item.isGroupMember()) {
										((GroupMember) item).memberState = 4;
										adapter.notifyDataSetChanged();
									}

								} else {
									DialogHelper.create(activity, 0xff000000L, R.string.error_network_result_state_error, null).show();
								}
							}
						} catch (Exception e) {
							Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupInvitePost] Exception=" + e);
						}
					}

					@Override
					public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
						showResultError(errorResponse);
						progressDialog.dismiss();
					}

				});

				break;
			}
			case 1: {
				if (Logger.debugEnabled) {
					Logger.debug("GroupMakeFragment",
							"mOnClickStateListener [MEMBER_STATE_ACTIVE] - drop member");
				}

				// Nothing is sent unless the positive button is chosen; the confirm dialog is
				// dismissed on any button.
				DialogHelper.create(activity, 0xff0000ffL, R.string.member_drop_group_member, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
							progressDialog.setCancelable(false);
							progressDialog.show();
							pendingRequest = ServerApis.rejectMember(activity, 0, user.userId, user.groupId, new UploadCallback() {
								@Override
								public ResponseBase parseResponse(int requestId, String url, String jsonString) {
									// The local membership is removed only when the store reports
									// it deletable; otherwise the stored row remains even though
									// the list row is removed below.
									final NoticeStatusResponse response = ResponseBase.create(NoticeStatusResponse.class, jsonString);
									if (!response.isFailed() && response.isSuccess()) {
										TTTalkContent.GroupMembership groupMember = dataStore.findMembership(user.userId, user.groupId);
										if (groupMember != null && groupMember.isDeletable()) {
											groupMember.removeLocal(activity);
										}
									}
									return response;
								}

								@Override
								public void onSuccess(int requestId, String url, ResponseBase response) {
									try {
										if (response.isFailed()) {
											DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
										} else {
											final NoticeStatusResponse data = (NoticeStatusResponse) response;
											if (data.isSuccess()) {
												collapseExpandedItems(false);

												TTTalkContent.UserInfo item = findMemberById(user.userId);
												if (item != null) {
													// On success the row disappears from the list
													// through the adapter rather than by a state change.
													adapter.removeItem(item);
												}
											} else {
												DialogHelper.create(activity, 0xff000000L, R.string.error_network_result_state_error, null).show();
											}
										}
										progressDialog.dismiss();
									} catch (Exception e) {
										Logger.error("GroupMakeFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
									}
								}

								@Override
								public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
									showResultError(errorResponse);
									progressDialog.dismiss();
								}

								@Override
								public void onStart(int requestId, String baseUrl) {

								}

							});
						}
						dialog.dismiss();
					}
				}).show();

				break;
			}
			// No action for request states; binding hides the state button for them in any case.
			case 2:
			case 4: {
				/* do nothing */
				break;
			}
			default: {
				/* error */
				Logger.warn("GroupMakeFragment",
						"mOnClickStateListener - [NAVER GET HERE] - Unkown mState=" + user.memberState);
				break;
			}
			}
		}
	};

	/**
	 * Acts only on active members (state 1): type 0 is promoted to leader, type 2 is demoted, and
	 * any other type, such as the owner, does nothing. Each change is confirmed first, applied to
	 * the store in parseResponse, then to the list entry in onSuccess.
	 */
	private View.OnClickListener leaderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same tag contract as inviteClickListener: the button carries the row's GroupMember.
			final TTTalkContent.GroupMember user = (TTTalkContent.GroupMember) v.getTag();
			switch (user.memberState) {
			case 1: {
				switch (user.memberType) {
				case 0: {
					/* add leader */
					DialogHelper.create(activity, 0xff0000ffL, R.string.member_leader_add_group_member, new DialogHelper.DialogClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
								progressDialog.setCancelable(false);
								progressDialog.show();
								pendingRequest = ServerApis.setGroupLeader(activity, 2, user.userId, user.groupId, new UploadCallback() {
									@Override
									public void onStart(int requestId, String baseUrl) {

									}

									@Override
									public ResponseBase parseResponse(int requestId, String url, String jsonString) {
										// Setting leader type 2 in the store keeps it in line with
										// the memberType 2 written to the list entry in onSuccess.
										final MemberStatusResponse response = ResponseBase.create(MemberStatusResponse.class, jsonString);
										if (!response.isFailed() && response.isSuccess()) {
											TTTalkContent.GroupMembership groupMember = dataStore.findMembership(user.userId, user.groupId);
											if (groupMember != null) {
												groupMember.status = 1;
												groupMember.updateLeader(activity, 2);
											}
										}
										return response;
									}

									@Override
									public void onSuccess(int requestId, String url, ResponseBase response) {
										progressDialog.dismiss();
										try {
											if (response.isFailed()) {
												DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
											} else {
												final MemberStatusResponse data = (MemberStatusResponse) response;
												if (data.isSuccess()) {
													collapseExpandedItems(false);

													TTTalkContent.UserInfo item = findMemberById(user.userId);
													if (item != null && item.isGroupMember()) {
														((GroupMember) item).memberType = 2;
														adapter.notifyDataSetChanged();
													}

												} else {
													DialogHelper.create(activity, 0xff000000L, R.string.error_network_result_state_error, null).show();
												}
											}
										} catch (Exception e) {
											Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupInvitePost] Exception=" + e);
										}
									}

									@Override
									public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
										showResultError(errorResponse);
										progressDialog.dismiss();
									}

								});
							}
							dialog.dismiss();
						}
					}).show();
					break;
				}
				case 2: {
					/* delete leader */
					DialogHelper.create(activity, 0xff0000ffL, R.string.member_leader_delete_group_member, new DialogHelper.DialogClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
								progressDialog.setCancelable(false);
								progressDialog.show();
								pendingRequest = ServerApis.deleteGroupLeader(activity, 3,
										user.userId, user.groupId, new UploadCallback() {
									@Override
									public void onStart(int requestId, String baseUrl) {

									}

									@Override
									public ResponseBase parseResponse(int requestId, String url, String jsonString) {
										// Mirrors the promotion path but writes type 0 to both
										// store and list entry, which hides the leader label on
										// rebind.
										final MemberStatusResponse response = ResponseBase.create(MemberStatusResponse.class, jsonString);
										if (!response.isFailed() && response.isSuccess()) {
											TTTalkContent.GroupMembership groupMember = dataStore.findMembership(user.userId, user.groupId);
											if (groupMember != null) {
												groupMember.status = 1;
												groupMember.updateLeader(activity, 0);
											}
										}
										return response;
									}

									@Override
									public void onSuccess(int requestId, String url, ResponseBase response) {
										progressDialog.dismiss();
										try {
											if (response.isFailed()) {
												DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
											} else {
												final MemberStatusResponse data = (MemberStatusResponse) response;
												if (data.isSuccess()) {
													collapseExpandedItems(false);

													TTTalkContent.UserInfo item = findMemberById(user.userId);
													if (item != null && item.isGroupMember()) {
														((GroupMember) item).memberType = 0;
														adapter.notifyDataSetChanged();
													}

												} else {
													DialogHelper.create(activity, 0xff000000L, R.string.error_network_result_state_error, null).show();
												}
											}
										} catch (Exception e) {
											Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupInvitePost] Exception=" + e);
										}
									}

									@Override
									public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
										showResultError(errorResponse);
										progressDialog.dismiss();
									}

								});
							}
							dialog.dismiss();
						}
					}).show();
					break;
				}
				default: {
					break;
				}
				}
			}
			// No leader action outside the active state; binding keeps the leader button hidden
			// for these states.
			case 2:
			case 3:
			case 4:
			case 5: {
				/* do nothing */
				break;
			}
			default: {
				/* error */
				Logger.warn("GroupMakeFragment",
						"mOnClickStateListener - [NAVER GET HERE] - Unkown mState=" + user.memberState);
				break;
			}
			}
		}
	};

	/**
	 * Builds a GroupCreate from the customer id, name, palette index and the ids of every listed
	 * user; the make handler guarantees the name and list are non-empty. With a pending image the
	 * image is uploaded first and the returned URLs are copied into the request before posting;
	 * without one the request is posted directly.
	 */
	private void createGroup(String name) {
		final String userKey = AppConfig.DeviceInfo.getEmail();
		final ServerApis.GroupCreate request = new ServerApis.GroupCreate(activity,
				folderStore.getCustomerId());
		request.name = name;
		request.colorIndex = groupColor;
		request.normalize();
		request.setMemberIds(TTTalkContent.UserInfo.toIdArray(members));

		final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The progress dialog shown above is dismissed by whichever callback ends the chain.
		if (pendingImage != null) {
			// A false return from uploadProfileImage dismisses the dialog at once and nothing is
			// posted.
			if (!request.uploadProfileImage(activity, userKey, pendingImage, new ProgressUploadCallback() {
				@Override
				public ResponseBase parseResponse(int requestId, String url, String jsonString) {
					return ResponseBase.create(ResponseFeedAttachment.class, jsonString);
				}

				@Override
				public void onProgress(int requestId, String url, float percent) {

				}

				@Override
				public void onSuccess(int requestId, String url, ResponseBase response) {
					ResponseFeedAttachment result = (ResponseFeedAttachment) response;
					// Upload URLs must be set on the request before createGroup sends it, which is
					// why the post is nested inside this success callback.
					request.thumbnailUrl = result.thumbUrl;
					request.imageUrl = result.webUrl;

					ServerApis.createGroup(activity, 0, userKey, request, new UploadCallback() {
						@Override
						public void onStart(int requestId, String baseUrl) {

						}

						@Override
						public ResponseBase parseResponse(int requestId, String url, String jsonString) {
							// The returned batch is applied in parseResponse, before onSuccess,
							// and only when the response did not fail.
							GroupMakePostResponse response = ResponseBase.create(GroupMakePostResponse.class, jsonString);
							if (!response.isFailed()) {
								response.applyBatch(activity);
							}
							return response;
						}

						@Override
						public void onSuccess(int requestId, String url, ResponseBase response) {
							try {
								/* notify parent fragment */
								if (response.isFailed()) {
									// Throwing sends a failed response to the catch, which
									// dismisses the dialog and shows the invalid-response message.
									throw new Exception();
								} else {
									GroupMakePostResponse data = (GroupMakePostResponse) response;
									// The batch and the new group are saved through the chat
									// connection before the dialog closes and the host is told.
									groupStore.saveBatch(data.getBatch());
									groupStore.saveGroup(data.getGroup());

									progressDialog.dismiss();
									if (listener != null) {
										// Success reports through onGroupCancel, the same callback
										// the cancel button uses, so the host closes the form the
										// same way in both cases.
										listener.onGroupCancel(GroupMakeFragment.this);
									}
								}
							} catch (Exception e) {
								progressDialog.dismiss();
								Logger.error("GroupMakeFragment", "onHttpSendSuccess - Exception", e);
								DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
							}
						}

						@Override
						public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
							// The try keeps any exception while showing the server message from
							// escaping the callback.
							try {
								progressDialog.dismiss();
								DialogHelper.create(activity, 0xff000000L,
										errorResponse.message, null).show();
							} catch (Exception e) {
								Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
							}
						}

					});
				}

				@Override
				public void onStart(int requestId, String baseUrl) {
				}

				@Override
				public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
					try {
						progressDialog.dismiss();
						DialogHelper.create(activity, 0xff000000L,
								errorResponse.message, null).show();
					} catch (Exception e) {
						Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
					}
				}
			})) {
				progressDialog.dismiss();
			}
		} else {
			// Same post and handling as the nested call above, used when there is no image to
			// upload.
			ServerApis.createGroup(activity, 0, userKey, request, new UploadCallback() {
				@Override
				public void onStart(int requestId, String baseUrl) {

				}

				@Override
				public ResponseBase parseResponse(int requestId, String url, String jsonString) {
					GroupMakePostResponse response = ResponseBase.create(GroupMakePostResponse.class, jsonString);
					if (!response.isFailed()) {
						response.applyBatch(activity);
					}
					return response;
				}

				@Override
				public void onSuccess(int requestId, String url, ResponseBase response) {
					try {
						/* notify parent fragment */
						if (response.isFailed()) {
							throw new Exception();
						} else {
							GroupMakePostResponse data = (GroupMakePostResponse) response;
							groupStore.saveBatch(data.getBatch());
							groupStore.saveGroup(data.getGroup());

							progressDialog.dismiss();
							if (listener != null) {
								listener.onGroupCancel(GroupMakeFragment.this);
							}
						}
					} catch (Exception e) {
						progressDialog.dismiss();
						Logger.error("GroupMakeFragment", "onHttpSendSuccess - Exception", e);
						DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
					}
				}

				@Override
				public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
					try {
						progressDialog.dismiss();
						DialogHelper.create(activity, 0xff000000L,
								errorResponse.message, null).show();
					} catch (Exception e) {
						Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
					}
				}

			});
		}
	}

	/**
	 * Dispatches on view id for the color, photo, member, make and cancel buttons. Any branch that
	 * does not return early falls through to the collapse step at the end.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.btn_group_menu_03) {
				/* Pick group color */
				ColorPickerDialog.create(activity, new ColorPickerDialog.ColorListener() {
					@Override
					public void onColorSelected(int pickedColor) {
						// The palette index is kept for the request, and the resolved color is
						// painted on the title, header and image background.
						groupColor = pickedColor;
						final int applyColor = AppConfig.paletteColor(pickedColor);
						titleText.setBackgroundColor(applyColor);
						headerLayout.setBackgroundColor(applyColor);
						headerImage.setBackgroundColor(applyColor);
						// In edit mode a color change counts as an edit, so the edit button is
						// recomputed; in create mode color never affects the make button.
						if (isEditMode()) {
							updateEditButton();
						}
					}
				}).show();
			} else if (id == R.id.btn_group_menu_04) {
				// On Android 13 and later the image read permission is checked; when missing the
				// request dialog is shown and this tap ends, since onGranted does nothing, so the
				// user taps again after granting.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
						&& !Permissions.isGranted(getActivity(), android.Manifest.permission.READ_MEDIA_IMAGES)) {
					String[] permissions = new String[] { android.Manifest.permission.READ_MEDIA_IMAGES };
					Permissions.Options opt = new Permissions.Options();
					String content = String.format(getResources().getString(R.string.permission_content),
                            getResources().getString(R.string.permission_external_stroage));
					opt.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
					opt.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
					opt.setSettingsDialogMessage(content);
					Permissions.check(getActivity(), permissions, null, opt, new PermissionHandler() {
						@Override
						public void onGranted() {
						}
					});
					return;
				}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !Permissions.isGranted(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
					Permissions.Options opt = new Permissions.Options();
					String content = String.format(getResources().getString(R.string.permission_content),
							getResources().getString(R.string.permission_external_stroage));
					opt.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
					opt.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
					opt.setSettingsDialogMessage(content);
					Permissions.check(getActivity(), permissions, null, opt, new PermissionHandler() {
						@Override
						public void onGranted() {
						}
					});
					return;
				}
				/* Select image from gallery */
				isAutoRefreshEnabled();
				// Request code 1 is the gallery case handled in onActivityResult, which then
				// starts the crop.
				pickSinglePhoto(1);

			} else if (id == R.id.btn_group_menu_05) {
				/* Invite members to this group */
				isAutoRefreshEnabled();
				if (listener != null) {
					// Current member ids go to the host; chosen users return through addMembers.
					listener.onMembersSelected(GroupMakeFragment.this, UserInfo.toIdList(members));
				}
			} else if (id == R.id.btn_group_make) {
				/* Make a group */
				if (listener != null) {
					final String name = groupNameEdit.getText().toString();
					// An empty name or empty list silently does nothing, matching the disabled
					// make button.
					if (TextUtils.isEmpty(name) || members.isEmpty()) {
						return;
					} else if (isEditMode()) {
						// Edit mode checks duplicates with the group id, while create mode below
						// checks the name alone; a duplicate shows a dialog and sends nothing.
						if (dataStore.isDuplicateGroupName(groupId, name)) {
							DialogHelper.create(activity, 0xff000000L,
									R.string.group_duplicate_group_name, null).show();
							return;
						} else {
							updateGroup(name);
						}
					} else if (dataStore.isDuplicateName(name)) {
						DialogHelper.create(activity, 0xff000000L,
								R.string.group_duplicate_group_name, null).show();
						return;
					} else {
						createGroup(name);
					}
				}
			} else if (id == R.id.btn_group_cancel) {
				if (listener != null) {
					listener.onGroupCancel(GroupMakeFragment.this);
				}
			}

			/* collapse expanded item */
			if (itemExpanded) {
				collapseExpandedItems(false);
			}
		}
	};

	/**
	 * Each text change re-evaluates the make or edit button with the rule for the current mode; it
	 * is attached in onCreateView and removed in onDestroyView.
	 */
	private TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Logger.debug("GroupMakeFragment",
					"chaged input - length" + s.length());
			if (isEditMode()) {
				updateEditButton();
			} else {
				updateMakeButton();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			Logger.debug("GroupMakeFragment",
					"after input - length" + s.length());
		}

	};

	/**
	 * Handle of the latest member invite, drop or leader request; create and update do not store
	 * theirs here.
	 */
	HttpRequests.HttpTaskAsync pendingRequest = null;

	/**
	 * Create-mode rule: enabled only with at least one member and a non-empty name.
	 */
	private void updateMakeButton() {
		if (members.isEmpty() || groupNameEdit.getText().length() == 0) {
			makeButton.setEnabled(false);
		} else {
			makeButton.setEnabled(true);
		}
	}

	/**
	 * Delegate used when not in edit mode (see onCreateView); it binds plain rows whose delete
	 * button removes the user from the list.
	 */
	private ParallaxRecyclerAdapter.AdapterDelegate expandableAdapterCallbacks = new ParallaxRecyclerAdapter.AdapterDelegate() {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final UserInfo user = members.get(position);
			final MemberViewHolder item = (MemberViewHolder) holder;
			item.user = user;

			/* photo image */
			final String photoUrl = ServerApis.resolveUrl(user.thumbnailPath);
			ImageLoader.displayUserThumb(imageRequests, photoUrl, item.photoView);

			/* name text */
			item.nameText.setText(user.name);

			/* department text */
			item.deptText.setText(user.department);

			if (isEditMode()) {
				// Rows are recycled, so the listener is cleared for group members rather than left
				// from a previous user.
				if (user.isGroupMember()) {
					item.deleteButton.setVisibility(View.INVISIBLE);
					item.deleteButton.setOnClickListener(null);
				} else {
					item.deleteButton.setVisibility(View.VISIBLE);
					item.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							adapter.removeItem(user);
						}
					});
				}
			} else {
				item.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adapter.removeItem(user);
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Rows are inflated without a parent, so the layout's root layout params are not
			// applied.
			return new MemberViewHolder(inflater.inflate(R.layout.item_list_member_group_make, null));
		}

		@Override
		public int getItemCount() {
			return members.size();
		}
	};

	/**
	 * Edit-mode delegate. Group members get an owner or leader label, a hidden delete button and,
	 * inside the expandable area, leader and state buttons chosen by the member's state and by
	 * whether the current user is the owner. Users added this session get a delete button instead.
	 */
	private ParallaxRecyclerAdapter.AdapterDelegate memberAdapterCallbacks = new ParallaxRecyclerAdapter.AdapterDelegate() {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final UserInfo user = members.get(position);
			final ExpandableMemberViewHolder item = (ExpandableMemberViewHolder) holder;
			item.user = user;

			/* photo image */
			final String photoUrl = ServerApis.resolveUrl(user.thumbnailPath);
			ImageLoader.displayUserThumb(imageRequests, photoUrl, item.photoView);

			/* name text */
			item.nameText.setText(user.name);

			/* department text */
			item.deptText.setText(user.department);

			if (user.isGroupMember()) {
				final TTTalkContent.GroupMember member = (TTTalkContent.GroupMember) user;

				// Type 1 shows the owner label, type 2 the leader label, and any other type hides
				// the label.
				switch (member.memberType) {
				case 1: {
					item.leaderText.setVisibility(View.VISIBLE);
					item.leaderText.setText(R.string.member_owner);
					break;
				}

				case 2: {
					item.leaderText.setVisibility(View.VISIBLE);
					item.leaderText.setText(R.string.member_leader);
					break;
				}

				default: {
					item.leaderText.setVisibility(View.GONE);
					break;
				}
				}

				item.deleteButton.setVisibility(View.GONE);
				item.deleteButton.setOnClickListener(null);

				// Both action buttons carry the row's user as tag so the single shared listeners
				// can find the target.
				item.leaderButton.setTag(user);
				item.leaderButton.setOnClickListener(leaderClickListener);

				item.stateButton.setTag(user);
				item.stateButton.setOnClickListener(inviteClickListener);

				// This is the fragment's isOwner, the current user's role, not the row's type.
				if (isOwner()) {
					switch (member.memberState) {
					// For the owner, an active member offers both actions: add or delete leader by
					// type, and drop.
					case 1: {
						item.stateText.setVisibility(View.GONE);

						item.leaderButton.setVisibility(View.VISIBLE);
						item.stateButton.setVisibility(View.VISIBLE);
						if (Logger.debugEnabled) {
							Logger.debug("GroupMakeFragment",
									"onBindViewHolder - [MEMBER_STATE_ACTIVE] memberType=" + member.memberType);
						}
						switch (member.memberType) {
						case 0:
							item.leaderButton.setText(R.string.action_leader_add);
							break;
						case 2:
							item.leaderButton.setText(R.string.action_leader_delete);
							break;
						}
						item.stateButton.setText(R.string.action_member_drop);
						break;
					}
					// States 2 and 4 show the request label and no actions.
					case 2:
					case 4: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_request);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.GONE);
						break;
					}

					// Refused (5) and dropped (3) members show their label and an invite action,
					// which inviteClickListener handles.
					case 5: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_refused);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.VISIBLE);
						item.stateButton.setText(R.string.action_invite);
						break;
					}

					case 3: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_dropped);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.VISIBLE);
						item.stateButton.setText(R.string.action_invite);
						break;
					}

					default: {
						Logger.warn("GroupMakeFragment",
								"onBindView - [NAVER GET HERE] - Unkown mState=" + member.memberState);
						break;
					}
					}
				} else {
					switch (member.memberState) {
					case 1: {
						item.stateText.setVisibility(View.GONE);
						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.VISIBLE);
						item.stateButton.setText(R.string.action_member_drop);
						break;
					}
					case 2:
					case 4: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_request);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.GONE);
						break;
					}

					case 5: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_refused);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.VISIBLE);
						item.stateButton.setText(R.string.action_invite);
						break;
					}

					case 3: {
						item.stateText.setVisibility(View.VISIBLE);
						item.stateText.setText(R.string.state_dropped);

						item.leaderButton.setVisibility(View.GONE);
						item.stateButton.setVisibility(View.VISIBLE);
						item.stateButton.setText(R.string.action_invite);
						break;
					}

					default: {
						Logger.warn("GroupMakeFragment",
								"onBindView - [NAVER GET HERE] - Unkown mState=" + member.memberState);
						break;
					}
					}
				}
			} else {
				// Users added this session have no labels and can be removed before saving.
				item.leaderText.setVisibility(View.GONE);
				item.stateText.setVisibility(View.GONE);

				item.deleteButton.setVisibility(View.VISIBLE);
				item.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adapter.removeItem(user);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ExpandableMemberViewHolder(inflater.inflate(R.layout.item_list_member_group_expandable, null));
		}

		@Override
		public int getItemCount() {
			return members.size();
		}
	};

	/**
	 * Create mode: an empty Bundle keeps getArguments non-null in onCreate, and the missing id
	 * leaves group null.
	 */
	public static GroupMakeFragment newInstance() {
		GroupMakeFragment fragment = new GroupMakeFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	public static GroupMakeFragment newInstance(String groupId) {
		Bundle arguments = new Bundle();
		// The id is read back under this key in onCreate and turns on edit mode.
		arguments.putString("tttalk_fragment_group_id", groupId);

		GroupMakeFragment fragment = new GroupMakeFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Resolves the edited group and the current user's membership (by device email) from the
	 * content store, and reads the bottom bar height used when scrolling an expanded row into
	 * view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		imageRequests = ImageLoader.requestManagerFor(this);

		groupStore = ChatConnection.getInstance(activity);
		folderStore = SettingsStore.getInstance(activity);

		/* group data */
		Bundle arguments = getArguments();
		final String groupId = arguments.getString("tttalk_fragment_group_id");

		/* edit group */
		this.groupId = groupId;
		if (groupId != null) {
			// A missing group leaves group null, so the screen runs in create mode even though an
			// id was given.
			this.group = dataStore.findGroup(groupId);
			this.myMember = dataStore.findMembership(AppConfig.DeviceInfo.getEmail(), groupId);
			if (Logger.debugEnabled) {
				Logger.debug("GroupMakeFragment", "onCreate - member my state=" + myMember.state);
			}
		}

		bottomBarHeight = (int) getResources().getDimension(R.dimen.bottom_bar_height);
	}

	private void setHeaderColor(int color) {
		titleText.setBackgroundColor(color);
		headerLayout.setBackgroundColor(color);
	}

	/**
	 * Builds the title, a header inflated as the adapter's header row so it scrolls with the list,
	 * the action buttons and the member list. The adapter delegate and the item click listener
	 * depend on the mode, so rows expand only in edit mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Resources res = getResources();
		final View view = inflater.inflate(R.layout.group_make_fragment, container, false);

		this.inflater = inflater;
		this.layoutManager = new LinearLayoutManager(activity);
		if (Logger.debugEnabled) {
			Logger.debug("GroupMakeFragment", "onCreateView - create view of MemberListFragment");
		}

		/* title */
		titleText = (TextView) ViewFinder.findChildView(view, R.id.title_title_text);
		// The title is formatted with the section name for work groups from the settings store.
		titleText.setText(String.format(getResources().getString(R.string.group_make_title_work_group), SettingsStore.getInstance(activity).getSectionWorkGroup()));

		/* recycler view */
		recyclerView = (RecyclerView) ViewFinder.findChildView(view, R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.getItemAnimator().setChangeDuration(300L);

		final View headerView = inflater.inflate(R.layout.header_group_make, recyclerView, false);
		this.headerLayout = ViewFinder.findChildView(headerView, R.id.layout_header_group);
		this.headerImage = (ImageView) ViewFinder.findChildView(headerView, R.id.header_image);
		this.groupNameEdit = (EditText) ViewFinder.findChildView(headerView, R.id.edit_group_name_input);
		this.groupNameEdit.addTextChangedListener(nameWatcher);
		this.groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputTouched = true;
				// Returning false lets the EditText still handle the touch, so focus and the
				// keyboard behave normally.
				return false;
			}
		});

		View menu1 = ViewFinder.findChildView(headerView, R.id.btn_group_menu_01);
		View menu2 = ViewFinder.findChildView(headerView, R.id.btn_group_menu_02);
		// The first two header menu buttons are hidden on this screen.
		menu1.setVisibility(View.GONE);
		menu2.setVisibility(View.GONE);

		this.colorButton = (Button) ViewFinder.findChildView(headerView, R.id.btn_group_menu_03);
		this.photoButton = (Button) ViewFinder.findChildView(headerView, R.id.btn_group_menu_04);
		this.memberButton = (Button) ViewFinder.findChildView(headerView, R.id.btn_group_menu_05);

		this.colorButton.setBackgroundResource(R.drawable.btn_group_menu_color_picker_selector);
		this.photoButton.setBackgroundResource(R.drawable.btn_group_menu_photo_picker_selector);
		this.memberButton.setBackgroundResource(R.drawable.btn_group_menu_member_picker_selector);

		this.colorButton.setOnClickListener(buttonClickListener);
		this.photoButton.setOnClickListener(buttonClickListener);
		this.memberButton.setOnClickListener(buttonClickListener);

		/* header */
		setHeaderColor(res.getColor(R.color.title_bar_background_color));

		/* button */
		this.makeButton = (Button) ViewFinder.findChildView(view, R.id.btn_group_make);
		this.cancelButton = (Button) ViewFinder.findChildView(view, R.id.btn_group_cancel);
		this.makeButton.setOnClickListener(buttonClickListener);
		this.cancelButton.setOnClickListener(buttonClickListener);
		// Starts disabled; nameWatcher, addMembers and the image result enable it once inputs
		// qualify.
		this.makeButton.setEnabled(false);

		// The adapter is built on the same members list the delegates index.
		this.adapter = new ParallaxRecyclerAdapter<>(recyclerView, members);
		if (isEditMode()) {
			this.adapter.setAdapterDelegate(memberAdapterCallbacks);
			this.adapter.setOnItemClickListener(itemClickListener);
		} else {
			this.adapter.setAdapterDelegate(expandableAdapterCallbacks);
		}
		this.adapter.setLoadMoreEnabled(false);
		this.adapter.setHeaderView(headerView);
		this.recyclerView.setAdapter(adapter);
		this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Any drag or fling hides the keyboard and closes an open row, unless itemExpanded
				// is false while an expand is still scrolling itself into view.
				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					isAutoRefreshEnabled();
					if (itemExpanded) {
						collapseExpandedItems(false);
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the watcher from this view's EditText; a later onCreateView attaches it to the
		// new one.
		this.groupNameEdit.removeTextChangedListener(nameWatcher);
	}

	/**
	 * Reads group, so it must only be called in edit mode.
	 */
	private boolean isReadOnlyGroup() {
		return (group.type == 10);
	}

	private boolean isEditMode() {
		return (this.group != null);
	}

	/**
	 * Both role checks read myMember, so they need the membership lookup in onCreate to have found
	 * one.
	 */
	private boolean isMemberOnly() {
		return (this.myMember.role == 2);
	}

	private boolean isOwner() {
		return (this.myMember.role == 1);
	}

	/**
	 * Edit-mode rule: disabled for an empty name, or when nothing differs from the stored group
	 * (no new image, no added users, same name, same color index). For example, keeping the name
	 * and color but adding one user makes hasNonGroupMembers true, so the button turns on.
	 */
	private void updateEditButton() {
		final String name = groupNameEdit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			this.makeButton.setEnabled(false);
		} else if (pendingImage == null
				&& !hasNonGroupMembers()
				&& group.name.equals(name)
				&& group.colorIndex == groupColor) {
			this.makeButton.setEnabled(false);
		} else {
			this.makeButton.setEnabled(true);
		}
	}

	/**
	 * In edit mode, applies the stored group to the header, loads its members and relabels the
	 * make button as edit; create mode leaves the defaults from onCreateView.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isEditMode()) {
			if (isReadOnlyGroup()) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoButton.getLayoutParams();
				// With the member button hidden for read-only groups, the photo button's right
				// margin is removed.
				params.rightMargin = 0;
				photoButton.setLayoutParams(params);
				memberButton.setVisibility(View.GONE);
				groupNameEdit.setEnabled(false);
			} else {
				memberButton.setVisibility(View.VISIBLE);
				groupNameEdit.setEnabled(true);
			}

			// groupColor is seeded before the name is set, so the watcher's updateEditButton sees
			// no color change and keeps the button disabled for an unchanged group.
			groupColor = group.colorIndex;
			final int applyColor = AppConfig.paletteColor(group.colorIndex);
			titleText.setText(R.string.group_edit_group_title);
			titleText.setBackgroundColor(applyColor);
			headerLayout.setBackgroundColor(applyColor);
			headerImage.setBackgroundColor(applyColor);
			ImageLoader.displayImage(imageRequests, ServerApis.resolveUrl(group.imageUrl), headerImage);
			groupNameEdit.setText(group.name);
			makeButton.setText(R.string.action_edit);

			// Stored members are appended to the shared list before the first layout pass reads
			// it.
			ArrayList<GroupMember> list = this.dataStore.findMembers(true, this.groupId);
			members.addAll(list);
		}
	}

	/**
	 * Shows the server message; the try keeps a failure to show it from escaping the callback.
	 */
	final void showResultError(ErrorResponse error) {
		try {
			DialogHelper.create(activity, 0xff000000L, error.message, null).show();
		} catch (Exception e) {
			Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
		}
	}

	/**
	 * Builds a GroupEdit from the current group with the new name and palette index, adding member
	 * ids only for users added this session. With a pending image the upload runs first and its
	 * URLs go on the request before the update is posted; on success the request is saved and
	 * passed to the host as the updated group.
	 */
	private void updateGroup(String name) {
		final String userKey = AppConfig.DeviceInfo.getEmail();
		final ServerApis.GroupEdit request = new ServerApis.GroupEdit(activity, group);
		request.name = name;
		request.colorIndex = groupColor;
		request.normalize();
		request.setImage(pendingImage);
		if (hasNonGroupMembers()) {
			request.setMemberIds(getNonGroupMemberIds());
		}

		final BaseDialog progressDialog = LoadingDialogFactory.create(activity);
		progressDialog.setCancelable(false);
		progressDialog.show();
		if (pendingImage != null) {
			// A false return from uploadImage dismisses the dialog at once and nothing is posted.
			if (!request.uploadImage(activity, userKey, pendingImage, new ProgressUploadCallback() {

				@Override
				public void onStart(int requestId, String baseUrl) {
				}

				@Override
				public void onFailure(int requestId, int statusCode, ErrorResponse error) {
					try {
						progressDialog.dismiss();
						DialogHelper.create(activity, 0xff000000L,
								error.message, null).show();
					} catch (Exception e) {
						Logger.error("GroupMakeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + e.getMessage(), e);
					}
				}

				@Override
				public ResponseBase parseResponse(int requestId, String url, String jsonString) {
					return ResponseBase.create(ResponseFeedAttachment.class, jsonString);
				}

				@Override
				public void onProgress(int requestId, String url, float percent) {

				}

				@Override
				public void onSuccess(int requestId, String url, ResponseBase response) {
					ResponseFeedAttachment result = (ResponseFeedAttachment) response;
					request.thumbnailUrl = result.thumbUrl;
					request.imageUrl = result.webUrl;
					ServerApis.updateGroup(activity, 0, userKey, request, new UploadCallback() {
						@Override
						public void onStart(int requestId, String baseUrl) {
						}

						@Override
						public ResponseBase parseResponse(int requestId, String url, String jsonString) {
							// The response parser is built around the request so the parsed result
							// is tied to it, and its batch is applied only when parsing did not
							// fail.
							final ResponseGroupPostUpdate response = new ResponseGroupPostUpdate(request).parse(jsonString);
							if (!response.isFailed()) {
								response.applyBatch(activity);
							}
							return response;
						}

						@Override
						public void onSuccess(int requestId, String url, ResponseBase response) {
							try {
								progressDialog.dismiss();

								/* notify parent fragment */
								if (!response.isFailed()) {
									// The request itself, not a server copy, is what gets saved
									// and handed to onGroupUpdated.
									groupStore.saveBatch(request);
									if (listener != null) {
										listener.onGroupUpdated(GroupMakeFragment.this, request);
									}
								} else {
									DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
								}
							} catch (Exception e) {
								Logger.error("GroupMakeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + e.getMessage(), e);
								DialogHelper.create(activity, 0xff000000L, R.string.error_network_unknown_error, null).show();
							}
						}

						@Override
						public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
							try {
								progressDialog.dismiss();
								DialogHelper.create(activity, 0xff000000L,
										errorResponse.message, null).show();
							} catch (Exception e) {
								Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + e);
							}
						}

					});
				}
			})) {
				progressDialog.dismiss();
			}
		} else {
			ServerApis.updateGroup(activity, 0, userKey, request, new UploadCallback() {
				@Override
				public void onStart(int requestId, String baseUrl) {
				}

				@Override
				public ResponseBase parseResponse(int requestId, String url, String jsonString) {
					final ResponseGroupPostUpdate response = new ResponseGroupPostUpdate(request).parse(jsonString);
					if (!response.isFailed()) {
						response.applyBatch(activity);
					}
					return response;
				}

				@Override
				public void onSuccess(int requestId, String url, ResponseBase response) {
					try {
						progressDialog.dismiss();

						/* notify parent fragment */
						if (!response.isFailed()) {
							groupStore.saveBatch(request);
							if (listener != null) {
								listener.onGroupUpdated(GroupMakeFragment.this, request);
							}
						} else {
							DialogHelper.create(activity, 0xff000000L, R.string.error_network_invalid_reponse, null).show();
						}
					} catch (Exception e) {
						Logger.error("GroupMakeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + e.getMessage(), e);
						DialogHelper.create(activity, 0xff000000L, R.string.error_network_unknown_error, null).show();
					}
				}

				@Override
				public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
					try {
						progressDialog.dismiss();
						DialogHelper.create(activity, 0xff000000L,
								errorResponse.message, null).show();
					} catch (Exception e) {
						Logger.warn("GroupMakeFragment", "onHttpSendSuccess - [requestGroupUpdatePost] Exception=" + e.getMessage());
					}
				}

			});
		}
	}

	@Override
	public int getInvalidId() {
		return 10;
	}

	/**
	 * Used here as a hook to hide the keyboard once after the name field was touched; returns true
	 * only when it hid it, and does nothing once the fragment is detached.
	 */
	@Override
	public boolean isAutoRefreshEnabled() {
		if (isAdded() && inputTouched) {
			InputUtils.hideKeyboard(activity, groupNameEdit);
			inputTouched = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isLoadMoreEnabled() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setListener(GroupMakeListener listener) {
		this.listener = listener;
	}

	/**
	 * Prepends the chosen users and refreshes the list; no duplicate check is made here. It needs
	 * onCreateView to have run, since the adapter is created there.
	 */
	public void addMembers(ArrayList<UserInfo> users) {
		members.addAll(0, users);
		adapter.notifyDataSetChanged();
		if (isEditMode()) {
			updateEditButton();
		} else {
			updateMakeButton();
		}
	}

	/**
	 * Request 1 is the gallery pick, which starts the crop with request 2; request 2 delivers the
	 * cropped file, which becomes pendingImage. Any result other than OK is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 1: {
			Uri selectedImage = null;

			// With multiple items in clip data the loop keeps the last URI; otherwise the intent
			// data URI is used.
			ClipData clipData = InputUtils.getClipData(data);
			if (clipData != null) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					selectedImage = item.getUri();
				}
			} else {
				selectedImage = data.getData();
			}
			CropImageActivity.start(this, selectedImage, AppConfig.thumbnailHeight, 2);
			break;
		}
		case 2: {
			Uri imageUri = data.getData();
			if (imageUri != null) {
				// The file must exist before it is shown in the header and stored as pendingImage.
				File file = FileLoader.getFile(imageUri);
				if (file.exists()) {
					if (Logger.debugEnabled) {
						Logger.debug("GroupMakeFragment", "onActivityResult - [RESULT_CROPED_IMAGE_DATA] uri=" + imageUri.toString());
					}
					ImageLoader.displayImage(imageRequests, imageUri.toString(), headerImage);
					// The pending image is described as square, using the thumbnail height for
					// both width and height.
					this.pendingImage = new FileLoader.FileImage(file.getName(), file.getAbsolutePath(), file.length(), AppConfig.thumbnailHeight, AppConfig.thumbnailHeight);
					// A new image is a change in edit mode and can enable the make button in
					// create mode, so the matching rule is rerun.
					if (isEditMode()) {
						updateEditButton();
					} else {
						updateMakeButton();
					}
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/* Expandable State Processing */
	private boolean itemExpanded = false;
	/**
	 * Reused for each expand to hold the row's on-screen bounds.
	 */
	private Rect visibleRect = new Rect();
	/**
	 * Read in onCreate and subtracted from the screen height so an expanded row is kept above the
	 * bottom bar.
	 */
	private int bottomBarHeight = 0;
	/**
	 * Closes any open row, then toggles the tapped one. Your own row, users added this session and
	 * the owner's row never expand; others expand only when you are the owner, or when your role
	 * is 2 and the row is not a leader, and only in states 1, 3 or 5, the states with an action.
	 */
	private ParallaxRecyclerAdapter.ItemClickListener itemClickListener = new ParallaxRecyclerAdapter.ItemClickListener() {
		@Override
		public void onItemClick(RecyclerView.ViewHolder holder) {
			collapseExpandedItems(true);

			final MemberViewHolder item = (MemberViewHolder) holder;
			if (item == null) {
				Logger.warn("GroupMakeFragment", "onItemClick - holder is NULL Excepton");
			} else {
				if (Logger.debugEnabled) {
					Logger.debug("GroupMakeFragment", "onItemClick - isGroupMember="
							+ item.isMember() + ", item bottom="
							+ item.itemView.getY());
				}
				if (isMyself(item.user)) {
					/* own entry is not expandable */
				} else if (!item.isMember() || item.isOwner()) {
					/* non-members and the owner are not expandable */
				} else if (isOwner() || (isMemberOnly() && !item.isLeader())) {
					final ItemExpandableLayout l = (ItemExpandableLayout) item.itemView.findViewWithTag(ItemExpandableLayout.class.getName());
					if (l != null) {
						if (l.isExpanded()) {
							/* collapse item */
							l.collapse();
						} else {
							switch (item.getMemberState()) {
							case 1:
							case 3:
							case 5: {
								/* expand item */
								l.expand();

								/* find invisible layout */
								item.itemView.getGlobalVisibleRect(visibleRect);
								// delta is the space left below the row. Example: screen 1920, row
								// bottom 1700, bar 150 gives delta 70; a row of height 200 exceeds
								// that, so the list scrolls by its scrollY plus 130 plus the
								// status bar height.
								final int ch = item.itemView.getHeight();
								final int delta = DisplayUtils.getScreenHeightPixels(getResources())
										- (visibleRect.bottom + bottomBarHeight);
								if (delta < ch) {
									// itemExpanded stays false during this self-scroll so the
									// scroll listener does not collapse the row being revealed; it
									// turns true about 300 ms after the scroll starts, which
									// itself waits 300 ms.
									itemExpanded = false;
									recyclerView.postDelayed(new Runnable() {
										@Override
										public void run() {
											int scrollY = item.itemView.getScrollY() + ((ch - delta) + DisplayUtils.statusBarHeight);
											recyclerView.smoothScrollBy(0, scrollY);
											recyclerView.postDelayed(new Runnable() {
												@Override
												public void run() {
													itemExpanded = true;
												}
											}, 300);
										}
									}, 300);
								} else {
									itemExpanded = true;
								}
								break;
							}

							default: {

								break;
							}
							}
						}
					}
				}
			}
		}

	};

	/**
	 * Callbacks to the hosting screen: the member picker request with current ids, closing (after
	 * cancel or a successful create), and a finished update carrying the edited group.
	 */
	public interface GroupMakeListener {
		void onMembersSelected(GroupMakeFragment fragment, ArrayList<String> memberIds);

		void onGroupCancel(GroupMakeFragment fragment);

		void onGroupUpdated(GroupMakeFragment fragment, GroupInfo group);
	}
}
