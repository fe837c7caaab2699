/*
 * Lets the user write a feed post or edit one of their own, collecting recipients, hashtag text,
 * photos and videos, files, one place and at most one event. onCreate reads the launch extras,
 * fixes the recipient when a known group is given, and for an edit loads the stored feed into the
 * views. The attach buttons start pickers whose results come back through onActivityResult and
 * become entries in the images, files and place fields, each with its own view. Removing an
 * attachment that already has a fileId records that id in deletedFileIds. send checks the input,
 * then numbers the attachments with seq values either from zero for a new post or above the
 * original's highest index for an edit.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachVideo;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;
import com.lorsatix.mthink.ui.view.EditTextRecipient;
import com.lorsatix.mthink.ui.view.ItemComposeAttachFile;
import com.lorsatix.mthink.ui.view.ItemComposeAttachPlace;
import com.lorsatix.mthink.ui.view.ItemComposeEvent;
import com.lorsatix.mthink.ui.view.ItemFeedAttachImage;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.profile.FeedSender;
import app.response.ErrorResponse;
import app.response.FeedListParser;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings.AppConfig;
import app.tags.TagParser;
import app.ui.popup.ActionMenu;
import app.ui.popup.ActionMenu.ActionMenuItem;
import app.ui.popup.ActionMenu.ActionMenuListener;
import app.util.InputUtils;
import debug.Logger;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes a feed, optionally with an event, to recipients (fixed to the group when opened in one),
 * with photos, a video, files and a place. A new post is saved and handed to FeedSender; an edit is
 * sent as a FeedDraft through ServerApis.updateFeed, which uploads the added attachments first.
 */
public class FeedComposeActivity extends TTTalkActivity {
    private static final String TAG = "FeedComposeActivity";

    /**
     * onActivityResult matches each result to its picker by these codes, so they must be distinct
     * from one another.
     */
    private static final int REQ_CODE_GALLERY = 10;
    private static final int REQ_CODE_CAMERA = 11;
    private static final int REQ_CODE_VIDEO = 12;
    private static final int REQ_CODE_FILE = 13;
    private static final int REQ_CODE_PLACE = 14;

    // Read by ImageLoadTask and RefreshRunnable
    View sendButton = null;
    View contentView = null;

    private SlidingPageStack pageStack = null;
    private EditTextRecipient recipientField = null;
    private EditTextTagCompose contentEdit = null;
    private ViewGroup imageLayout = null;
    private ViewGroup fileLayout = null;
    private ViewGroup placeLayout = null;
    private ViewGroup eventLayout = null;
    private ItemComposeEvent eventView = null;
    private BaseDialog loadingDialog = null;
    private RequestManager requestManager = null;

    /**
     * Group id from the launch intent; it is also returned as the screen name and passed to
     * FeedSender with a new post.
     */
    private String groupId = null;
    /** The feed being edited; null for a new post. */
    private FeedItem original = null;
    /**
     * Set each time the camera is launched and read when its result returns, since the camera
     * result is taken from this Uri and not from the returned intent.
     */
    private Uri cameraUri = null;

    /** Attachments shown; those with no fileId are new and still to upload. */
    private final ArrayList<FeedAttachImage> images = new ArrayList<FeedAttachImage>();
    private final ArrayList<FeedAttachFile> files = new ArrayList<FeedAttachFile>();
    private FeedAttachPlace place = null;
    /**
     * Server ids of attachments the user removed; markDeleted adds only ids that exist, and only
     * sendEdit passes them on.
     */
    private final ArrayList<String> deletedFileIds = new ArrayList<String>();

    private final ContentStore contentStore = ContentStore.getInstance();

    public static void startCompose(Activity activity, String groupId) {
        // A zero time means no event is pre-filled, and a null feed id means a new post rather
        // than an edit.
        start(activity, groupId, 0L, null);
    }

    public static void startComposeWithGroupAndTime(Activity activity, String groupId, long timeMillis) {
        start(activity, groupId, timeMillis, null);
    }

    public static void startForEdit(Activity activity, String groupId, String feedId) {
        start(activity, groupId, 0L, feedId);
    }

    private static void start(Activity activity, String groupId, long timeMillis, String feedId) {
        Intent intent = new Intent(activity, FeedComposeActivity.class);
        // With CLEAR_TOP, any activities above an existing instance of this screen in the task are
        // cleared instead of another stacking on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_compose_time", timeMillis);
        intent.putExtra("tttalk_fragment_feed_id", feedId);
        activity.startActivity(intent);
        // Slides in from the bottom; onInit plays the matching slide out.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public int getInvalidId() {
        return 50;
    }

    /**
     * The group id is used as the screen name, so it is null when the screen is opened without a
     * group.
     */
    @Override
    public String getScreenName() {
        return groupId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feed_compose_activity;
    }

    /**
     * Closes the screen: the keyboard is hidden first so it does not stay up over the previous
     * screen, then the activity finishes with a slide to the bottom; used for cancel, back on the
     * last page and after a send.
     */
    @Override
    public void onInit() {
        InputUtils.hideKeyboardFromActivity(this);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // A pushed page such as the recipient picker is closed first; only when no page is open
        // does back close the screen.
        if (!pageStack.isEmpty()) {
            pageStack.popWithDefaultAnimation();
        } else {
            onInit();
        }
    }

    /**
     * Reads the group, optional start time and optional feed id from the launch intent, wires the
     * title and attach buttons, and then sets up either an edit of an existing feed or a new post.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("tttalk_fragment_group_id");
        long timeMillis = intent.getLongExtra("tttalk_fragment_compose_time", 0L);
        String feedId = intent.getStringExtra("tttalk_fragment_feed_id");
        requestManager = ImageLoader.requestManagerFor(this);

        View rootView = ViewFinder.findActivityView(this, R.id.layout_compose);
        pageStack = new SlidingPageStack(this, ViewFinder.findActivityView(this, R.id.one_pane), rootView);

        View titleLayout = ViewFinder.findActivityView(this, R.id.layout_title);
        TextView titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        Button leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        Button rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        leftButton.setOnClickListener(clickListener);
        setupTextButton(rightButton, R.string.action_done);
        rightButton.setOnClickListener(clickListener);
        // Kept so attachment loading and sending can disable Done while that work is in progress.
        sendButton = rightButton;

        contentView = ViewFinder.findActivityView(this, R.id.layout_content);
        recipientField = (EditTextRecipient) ViewFinder.findActivityView(this, R.id.edit_to_recipient);
        contentEdit = (EditTextTagCompose) ViewFinder.findActivityView(this, R.id.edit_feed_content);
        contentEdit.setHashTagEnable(true);
        imageLayout = (ViewGroup) ViewFinder.findActivityView(this, R.id.layout_attach_images);
        fileLayout = (ViewGroup) ViewFinder.findActivityView(this, R.id.layout_attach_files);
        placeLayout = (ViewGroup) ViewFinder.findActivityView(this, R.id.layout_attach_place);
        eventLayout = (ViewGroup) ViewFinder.findActivityView(this, R.id.layout_attach_event);

        int[] attachButtons = {R.id.btn_attach_photo, R.id.btn_attach_camera, R.id.btn_attach_video,
                R.id.btn_attach_file, R.id.btn_attach_place, R.id.btn_attach_event};
        for (int id : attachButtons) {
            ViewFinder.findActivityView(this, id).setOnClickListener(clickListener);
        }

        recipientField.setVisibilityBtnAddRecipient(View.VISIBLE);
        recipientField.setHintText(R.string.feed_compose_recipient_hint);
        recipientField.setOnClickRecipientListener(recipientListener);

        // In a group the post goes to that group only, so the recipient is fixed and hidden.
        GroupInfo group = TextUtils.isEmpty(groupId) ? null : contentStore.findGroup(groupId);
        // An unknown group id gives null here, so the recipient field then stays visible and
        // editable.
        if (group != null) {
            // The title bar takes the group's palette color.
            ViewFinder.findChildView(titleLayout, R.id.title_background).setBackgroundColor(AppConfig.paletteColor(group.color));
            FeedRecipient recipient = new FeedRecipient();
            recipient.id = group.groupId;
            recipient.name = group.name;
            recipient.type = group.groupType;
            recipientField.addRecipient(recipient);
            recipientField.setEnabled(false);
            recipientField.setVisibility(View.GONE);
        }

        // A non-empty feed id means edit mode; otherwise the screen composes a new post.
        if (!TextUtils.isEmpty(feedId)) {
            // Only the user's own feeds (type 0) can be edited.
            original = contentStore.findFeed(0, feedId);
            // A feed missing from the local store cannot be edited, so the screen closes at once;
            // the return skips the rest of setup, including focusing the text.
            if (original == null) {
                Logger.warn(TAG, "onCreate - feed to edit not found, feedId=" + feedId);
                finish();
                return;
            }
            titleText.setText(R.string.feed_compose_title_edit);
            // The feed's own recipients are shown only when no group fixed the recipient, so the
            // group recipient already added is not joined by the stored list.
            bindOriginal(group == null);
        } else {
            titleText.setText(R.string.feed_compose_title);
            // A positive time, as given by startComposeWithGroupAndTime, pre-fills a one-hour
            // event: a start of 9:00 gives an end of 10:00, 3,600,000 ms later.
            if (timeMillis > 0L) {
                addEvent(timeMillis, timeMillis + 3600000L, false);
            }
        }
        contentEdit.requestFocus();
    }

    /**
     * Shows the edited feed's text, recipients (unless fixed to a group), attachments and event.
     */
    private void bindOriginal(boolean withRecipients) {
        // The stored text is converted by TagParser into the spanned form the tag editor shows.
        contentEdit.setText(new TagParser().toBadgeSpanned(original.content));
        if (withRecipients) {
            for (FeedRecipient recipient : original.recipients) {
                recipientField.addRecipient(recipient);
            }
        }
        if (original.hasImages()) {
            for (FeedAttachImage image : original.getImages()) {
                // Goes through addImageAttachment, so kept items carry their fileId, show the
                // server thumbnail, and record that id if removed.
                addImageAttachment(image);
            }
        }
        if (original.hasFiles()) {
            for (FeedAttachFile file : original.getFiles()) {
                addFileAttachment(file);
            }
        }
        if (original.hasPlace()) {
            // place is still null at this point, so nothing is marked deleted by this call.
            setPlaceAttachment(original.getPlace());
        }
        if (original.hasCalendar()) {
            addEvent(original.startTime, original.endTime, original.allDay);
        }
    }

    /**
     * One listener serves the title buttons and every attach button, switching on the view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.title_left_button) {
                onInit();
            } else if (id == R.id.title_right_button) {
                send();
            } else if (id == R.id.btn_attach_photo) {
                pickImageFromGallery(REQ_CODE_GALLERY);
            } else if (id == R.id.btn_attach_camera) {
                // The Uri the camera will write to is stored for onActivityResult.
                cameraUri = pickPhotoFromCamera(REQ_CODE_CAMERA);
            } else if (id == R.id.btn_attach_video) {
                pickVideoFromGallery(REQ_CODE_VIDEO);
            } else if (id == R.id.btn_attach_file) {
                FilePickerActivity.startMultiPicker(FeedComposeActivity.this, REQ_CODE_FILE);
            } else if (id == R.id.btn_attach_place) {
                MapActivity.launchForResult(FeedComposeActivity.this, REQ_CODE_PLACE);
            } else if (id == R.id.btn_attach_event) {
                // Only one event per feed: the button does nothing while an event view exists;
                // otherwise a new event starts now and lasts an hour.
                if (eventView == null) {
                    long start = System.currentTimeMillis();
                    addEvent(start, start + 3600000L, false);
                }
            }
        }
    };

    /**
     * Handles the recipient field: the picker opens as a page on the stack, and when editing ends
     * the field collapses and focus moves to the text.
     */
    private final EditTextRecipient.RecipientListener recipientListener = new EditTextRecipient.RecipientListener() {
        @Override
        public void onOpenContacts(final EditTextRecipient editor) {
            InputUtils.hideKeyboardFromActivity(FeedComposeActivity.this);
            // The picker is given the recipients already in the field.
            RecipientPickerFragment picker = RecipientPickerFragment.newInstance(editor.getRecipients());
            picker.setPickerListener(new RecipientPickerFragment.PickerListener() {
                @Override
                public void onConfirm(RecipientPickerFragment sender, final ArrayList<FeedRecipient> selected) {
                    // Pops the picker page, since the stack is not empty while the picker is
                    // shown.
                    onBackPressed();
                    if (editor.isShortDisplayMode()) {
                        editor.setShortDisplayMode(false);
                    }
                    // Added once the picker page has started closing and the field is back.
                    editor.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (FeedRecipient recipient : selected) {
                                editor.addRecipient(recipient);
                            }
                            editor.requestLayout();
                        }
                    }, 350L);
                }

                @Override
                public void onCancel(RecipientPickerFragment sender) {
                    onBackPressed();
                }
            });
            // Pushed over the compose page; confirm, cancel or back pop it again.
            pageStack.pushPage(picker, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onEditorDone(EditTextRecipient editor) {
            editor.setShortDisplayMode(true);
            contentEdit.requestFocus();
        }

        @Override
        public boolean onBackKey(EditTextRecipient editor) {
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns nothing to attach; a cancelled camera leaves cameraUri set,
        // but nothing is added.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CODE_GALLERY && data != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // A multi-select gallery returns ClipData, while a single pick comes only through
            // getData, so both forms are gathered into one list.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            loadImages(uris);
        } else if (requestCode == REQ_CODE_CAMERA && cameraUri != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(cameraUri);
            loadImages(uris);
        } else if (requestCode == REQ_CODE_VIDEO && data != null && data.getData() != null) {
            loadVideo(data.getData());
        } else if (requestCode == REQ_CODE_FILE && data != null) {
            // Each picked file becomes a FeedAttachFile with no fileId, so it counts as new and is
            // included in the upload.
            ArrayList<FileItem> items = data.getParcelableArrayListExtra("filepicker_activity_attach_files");
            if (items != null) {
                for (FileItem item : items) {
                    FeedAttachFile file = new FeedAttachFile();
                    file.fileName = item.name;
                    file.filePath = item.file.getAbsolutePath();
                    file.fileSize = item.size;
                    addFileAttachment(file);
                }
            }
        } else if (requestCode == REQ_CODE_PLACE && data != null && data.getExtras() != null) {
            // The place comes back as an extra; a missing value leaves the current place
            // unchanged.
            FeedAttachPlace picked = (FeedAttachPlace) data.getExtras().get(MapActivity.EXTRA_PLACE);
            if (picked != null) {
                setPlaceAttachment(picked);
            }
        }
    }

    /**
     * Saves the picked photos off the UI thread (ImageLoadTask calls addImage for each); sending
     * waits until all are tried.
     */
    private void loadImages(ArrayList<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        sendButton.setEnabled(false);
        new ImageLoadTask(this, uris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves the video's real path and saves a frame as a temporary thumbnail on a background
     * thread, then adds the video on the UI thread; both are required, and if either fails only a
     * warning is logged. Done stays disabled for the whole run and is re-enabled either way.
     */
    private void loadVideo(final Uri uri) {
        sendButton.setEnabled(false);
        BackgroundTask.runInBackground(new Runnable() {
            @Override
            public void run() {
                String path = FileLoader.getRealPath(uri);
                FileLoader.FileImage thumb = FileLoader.saveVideoFrameToTemp(uri);
                FeedAttachVideo video = null;
                if (path != null && thumb != null) {
                    File file = new File(path);
                    video = new FeedAttachVideo();
                    video.fileName = file.getName();
                    video.filePath = path;
                    // The size comes from the file at the resolved path, while width and height
                    // are taken from the saved frame.
                    video.fileSize = file.length();
                    video.thumbPath = thumb.path;
                    video.width = thumb.width;
                    video.height = thumb.height;
                }
                final FeedAttachVideo result = video;
                // Views may be touched only on the UI thread, so the result is posted back to it.
                TTTalkApplication.UiThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        if (result != null) {
                            addImageAttachment(result);
                        } else {
                            Logger.warn(TAG, "loadVideo - video could not be read, uri=" + uri);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called on the UI thread for each photo ImageLoadTask saved.
     */
    void addImage(FileLoader.FileImage image) {
        FeedAttachImage attachment = new FeedAttachImage();
        attachment.fileName = image.name;
        attachment.filePath = image.path;
        attachment.fileSize = image.size;
        attachment.width = image.width;
        attachment.height = image.height;
        addImageAttachment(attachment);
    }

    void refreshView(View view) {
        view.requestLayout();
        view.invalidate();
    }

    /**
     * Adds a photo or video to images and shows it; a new item with no fileId previews its local
     * file, while a kept one loads the server thumbnail. Tapping the item offers Delete, and
     * confirming removes it from the list and the layout and records its fileId if it has one.
     */
    private void addImageAttachment(final FeedAttachImage image) {
        images.add(image);
        final ItemFeedAttachImage item = (ItemFeedAttachImage) View.inflate(this, R.layout.item_feed_attachment_image, null);
        imageLayout.addView(item);
        // The flag is true only for the first item in the layout, judged by the child count right
        // after adding it.
        item.setMultiSize(imageLayout.getChildCount() == 1);
        // A type of 30 is handled as a video: the play mark is shown and the item is read as a
        // FeedAttachVideo for its thumbnail path.
        boolean video = image.getType() == 30;
        item.setVideoPlayVisible(video);
        String source = image.fileId == null ? (video ? ((FeedAttachVideo) image).thumbPath : image.filePath) : image.getThumbnailUrl();
        ImageLoader.displayImageNoTransform(requestManager, source, item.attachImage);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove(v, new Runnable() {
                    @Override
                    public void run() {
                        images.remove(image);
                        markDeleted(image.fileId);
                        imageLayout.removeView(item);
                    }
                });
            }
        });
    }

    /**
     * Unlike a photo, a file is removed straight from its delete button, without a confirm menu.
     */
    private void addFileAttachment(final FeedAttachFile file) {
        files.add(file);
        final ItemComposeAttachFile item = (ItemComposeAttachFile) View.inflate(this, R.layout.item_compose_attach_file, null);
        fileLayout.addView(item);
        item.fileNameText.setText(file.fileName);
        item.fileSizeText.setText(FileLoader.formatFileSize(file.fileSize));
        item.setOnAttachFileListener(new ItemComposeAttachFile.AttachFileListener() {
            @Override
            public void onDeleteClick(ItemComposeAttachFile view) {
                files.remove(file);
                markDeleted(file.fileId);
                fileLayout.removeView(view);
            }

            @Override
            public void onSelectClick(ItemComposeAttachFile view) {
            }
        });
    }

    /**
     * A feed carries one place, so a new pick replaces the one shown.
     */
    private void setPlaceAttachment(FeedAttachPlace newPlace) {
        // Replacing a place that has a fileId records that id, so an edit sends it among the
        // deleted ids; a place with no fileId is simply dropped.
        if (place != null) {
            markDeleted(place.fileId);
        }
        place = newPlace;
        // Clearing the layout first keeps it to a single place view.
        placeLayout.removeAllViews();
        ItemComposeAttachPlace item = (ItemComposeAttachPlace) View.inflate(this, R.layout.item_compose_attach_place, null);
        placeLayout.addView(item);
        item.addressText.setText(newPlace.address);
        item.setOnAttachPlaceListener(new ItemComposeAttachPlace.AttachPlaceListener() {
            @Override
            public void onSelectClick(ItemComposeAttachPlace view) {
                // Picking again comes back through onActivityResult and replaces this place.
                MapActivity.launchForResult(FeedComposeActivity.this, REQ_CODE_PLACE);
            }

            @Override
            public void onDeleteClick(ItemComposeAttachPlace view) {
                markDeleted(place.fileId);
                place = null;
                placeLayout.removeAllViews();
            }
        });
    }

    /**
     * Null or empty ids are ignored, so removing an attachment that was never uploaded leaves the
     * list unchanged.
     */
    private void markDeleted(String fileId) {
        if (!TextUtils.isEmpty(fileId)) {
            deletedFileIds.add(fileId);
        }
    }

    /**
     * Shows a one-item menu at the tapped view and runs the removal only when Delete is chosen;
     * closing the menu any other way removes nothing.
     */
    private void confirmRemove(View anchor, final Runnable remove) {
        ActionMenu menu = new ActionMenu(this);
        menu.addItem(new ActionMenuItem(R.string.action_delete));
        menu.setListener(new ActionMenuListener() {
            @Override
            public void onItemSelected(ActionMenu sender, ActionMenuItem item) {
                if (item.id == R.string.action_delete) {
                    remove.run();
                }
            }
        });
        menu.show(anchor);
    }

    /**
     * Inflates an event view and keeps it in eventView, which send and the attach button read; it
     * is called only during setup or when eventView is null, so at most one event view exists.
     */
    private void addEvent(long start, long end, boolean allDay) {
        eventView = (ItemComposeEvent) View.inflate(this, R.layout.item_compose_event, null);
        eventLayout.addView(eventView);
        eventView.setStartDateTime(start);
        eventView.setEndDateTime(end);
        eventView.setAllDayChecked(allDay);
        eventView.setOnComposeCalenderListener(eventListener);
    }

    private final ItemComposeEvent.ComposeCalendarListener eventListener = new ItemComposeEvent.ComposeCalendarListener() {
        @Override
        public void onDeleteClick(ItemComposeEvent item) {
            // Clearing eventView means the feed is sent without event times and lets the attach
            // button add a new event.
            eventLayout.removeView(item);
            eventView = null;
        }

        @Override
        public void onStartDateClick(final ItemComposeEvent item) {
            pickDate(item.startMillis, true, item);
        }

        @Override
        public void onEndDateClick(final ItemComposeEvent item) {
            pickDate(item.endMillis, false, item);
        }

        @Override
        public void onStartTimeClick(final ItemComposeEvent item) {
            pickTime(item.startMillis, true, item);
        }

        @Override
        public void onEndTimeClick(final ItemComposeEvent item) {
            pickTime(item.endMillis, false, item);
        }
    };

    /**
     * Opens a date dialog at the date of millis in the device time zone; the chosen values, with
     * the month counted from 0 as Calendar does, go to the item's start or end setter.
     */
    private void pickDate(long millis, final boolean start, final ItemComposeEvent item) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (start) {
                    item.onStartDateSet(year, month, day);
                } else {
                    item.onEndDateSet(year, month, day);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Same as pickDate but for the time of day, using a 24-hour clock when the device is set to
     * one.
     */
    private void pickTime(long millis, final boolean start, final ItemComposeEvent item) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (start) {
                    item.onStartTimeSet(hour, minute);
                } else {
                    item.onEndTimeSet(hour, minute);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    /**
     * Checks the input, then posts or sends the edit. A post needs recipients and some text or an
     * attachment.
     */
    private void send() {
        // With no recipients an error dialog is shown and nothing is sent.
        FeedRecipient[] recipients = recipientField.getRecipients();
        if (recipients.length == 0) {
            DialogHelper.create(this, 4278190080L, R.string.error_empty_recipient, null).show();
            return;
        }
        String content = contentEdit.getTagText();
        String[] hashtags = contentEdit.getHashTags();
        // Text made only of spaces counts as empty; photos or videos, files, or a place are each
        // enough on their own, but an event alone is not.
        if (TextUtils.isEmpty(content.trim()) && images.isEmpty() && files.isEmpty() && place == null) {
            DialogHelper.create(this, 4278190080L, R.string.feed_compose_message_empty, null).show();
            return;
        }

        if (original == null) {
            ServerApis.FeedPost post = new ServerApis.FeedPost();
            post.content = content;
            post.setHashtags(hashtags);
            post.setRecipients(recipients);
            // Uploads are numbered 0..n-1 across photos, files and the place, as FeedSender's
            // progress slots expect.
            int seq = 0;
            for (FeedAttachImage image : images) {
                image.seq = seq++;
                post.addMedia(image);
            }
            for (FeedAttachFile file : files) {
                file.seq = seq++;
                post.addFile(file);
            }
            // The place takes the next number without incrementing because it comes last: with two
            // photos and one file it gets seq 3, after 0, 1 and 2.
            if (place != null) {
                place.seq = seq;
                post.setPlace(place);
            }
            applyEvent(post);
            // The post is saved before the screen closes and before FeedSender starts; the
            // application context is passed because this activity is finishing.
            post.save(this);
            onInit();
            FeedSender.getInstance().sendFeedPostDefault(TTTalkApplication.appContext, groupId, post);
        } else {
            sendEdit(content, hashtags, recipients);
        }
    }

    /**
     * Reads the edited feed back from the server (with its attachments as stored there), saves it
     * and hands it to the open detail and list screens.
     */
    private static void reloadEdited(String feedId) {
        // Static and using the application context, so the request is not tied to the compose
        // screen, which closes right after calling it.
        final Context context = TTTalkApplication.appContext;
        ServerApis.fetchFeedDetail(context, 0, AppConfig.DeviceInfo.getEmail(), feedId, new UploadCallback() {
            private FeedItem edited = null;

            @Override
            public void onStart(int requestCode, String url) {
            }

            @Override
            public ResponseBase parseResponse(int requestCode, String url, String body) {
                FeedListParser parser = new FeedListParser();
                try {
                    // A parse error is only logged; edited stays null, and onSuccess then stores
                    // nothing.
                    edited = parser.parseFeedObject(new JSONObject(body));
                } catch (Exception e) {
                    Logger.error(TAG, "reloadEdited - Exception=" + e.getMessage(), e);
                }
                // The parser is returned even after an error, and onSuccess checks it with
                // isFailed.
                return parser;
            }

            @Override
            public void onSuccess(int requestCode, String url, ResponseBase response) {
                if (!response.isFailed() && edited != null) {
                    edited.save(context);
                    ChatConnection.getInstance(context).notifyFeedLoaded(edited);
                }
            }

            @Override
            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                Logger.warn(TAG, "reloadEdited - failed, status=" + statusCode);
            }
        });
    }

    /**
     * Copies the event view's times onto the post or draft; with no event view, the feed's times
     * are left as they are.
     */
    private void applyEvent(FeedItem feed) {
        if (eventView != null) {
            feed.startTime = eventView.startMillis;
            feed.endTime = eventView.endMillis;
            feed.allDay = eventView.isAllDay();
        }
    }

    /**
     * Only added attachments go into the draft, numbered above the original's highest seq; kept
     * originals are restored from the original feed when the draft is saved.
     */
    private void sendEdit(String content, String[] hashtags, FeedRecipient[] recipients) {
        // The draft starts from the original feed.
        final ServerApis.FeedDraft draft = new ServerApis.FeedDraft(original);
        draft.content = content;
        draft.setHashtags(hashtags);
        draft.setRecipients(recipients);
        // Ids of removed attachments that already existed on the server.
        for (String fileId : deletedFileIds) {
            draft.addDeletedFileId(fileId);
        }
        // The pre-increment gives the first new attachment max+1: with a maxAttachmentIndex of 4,
        // a new photo and then a new file get 5 and 6.
        int seq = draft.maxAttachmentIndex;
        for (FeedAttachImage image : images) {
            // Items with a fileId are already on the server and are left out of the draft.
            if (image.fileId == null) {
                image.seq = ++seq;
                draft.addMedia(image);
            }
        }
        for (FeedAttachFile file : files) {
            if (file.fileId == null) {
                file.seq = ++seq;
                draft.addFile(file);
            }
        }
        // A kept place already has a fileId and is not sent again.
        if (place != null && place.fileId == null) {
            place.seq = ++seq;
            draft.setPlace(place);
        }
        applyEvent(draft);

        // Done is disabled and a loading dialog that cannot be cancelled is shown, so the edit
        // cannot be sent a second time while the request runs.
        sendButton.setEnabled(false);
        loadingDialog = LoadingDialogFactory.create(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        ServerApis.updateFeed(this, 0, AppConfig.DeviceInfo.getEmail(), draft, new UploadCallback() {
            @Override
            public void onStart(int requestCode, String url) {
            }

            @Override
            public ResponseBase parseResponse(int requestCode, String url, String body) {
                return ResponseBase.create(StatusResponse.class, body);
            }

            @Override
            public void onSuccess(int requestCode, String url, ResponseBase response) {
                // Whatever the status, the dialog is closed and Done is enabled again.
                loadingDialog.dismiss();
                sendButton.setEnabled(true);
                // A failed status keeps the screen open with the edits in place, so the user can
                // retry.
                if (response.isFailed()) {
                    DialogHelper.create(FeedComposeActivity.this, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                    return;
                }
                // When the draft carries calendar data, it is also written to the device calendar.
                if (draft.isCalendarAvailable()) {
                    draft.saveToCalendar(FeedComposeActivity.this);
                }
                // The feed is reloaded before the screen closes; reloadEdited does not depend on
                // this activity.
                reloadEdited(draft.feedId);
                onInit();
            }

            @Override
            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                // Each failed upload reports here; the first one closes the dialog.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    sendButton.setEnabled(true);
                    DialogHelper.create(FeedComposeActivity.this, 4278190080L,
                            error != null ? error.message : getString(R.string.error_network_not_available), null).show();
                }
            }
        });
    }
}
