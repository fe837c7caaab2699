/*
 * Lets the user choose files to attach and returns them to the caller as a parcelable list of
 * FileItem under "filepicker_activity_attach_files" in the result intent. When AppConfig reports
 * Android 11 or later, onCreate also opens the system document picker, and onActivityResult turns
 * the returned URI into a one-item list, refusing files over 20 MB with a dialog. Otherwise the
 * in-app list, backed by FileBrowser, lets the user browse folders and toggle files on tap.
 * fileBrowser holds the current path and the selection, thumbnailCache is filled by ThumbnailTask
 * and read when rows bind, and scrollPositionStack is pushed on each descend and popped on "..".
 * Attach, cancel, back and the document-picker result all close through onInit, which saves the
 * current folder to SettingsStore for the next launch.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ui.adapter.ListAdapterBase;
import browser.FileBrowser;
import browser.FileEntry;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import app.settings.AppConfig;
import app.dialog.DialogHelper;
import debug.Logger;
import app.settings2.SettingsStore;
import app.profile.BackgroundTask;
import app.profile.ThumbnailLoader;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 파일 첨부 화면
 */
public class FilePickerActivity extends TTTalkActivity {
    /**
     * Title bar views found in onCreate, where both side buttons are hidden and only the title
     * text is set.
     */
    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    private Button titleLeftButton = null;
    private Button titleRightButton = null;

    private TextView filePathText = null;     // 현재 선택되어진 File전체 경로
    private UiListView listView = null;       // File선택을 위한 List
    private ListAdapterBase fileAdapter = null;
    private Button attachButton = null;       // 첨부파일 선택완료 버튼
    private Button cancelButton = null;       // 선택 취소 버튼

    /**
     * Made INVISIBLE by openDocumentPicker when the system document picker is shown.
     */
    private LinearLayout attachLayout = null;

    private String packageName = null;        // 표시 경로에서 잘라낼 기준이 되는 패키지명
    private String rootPath = null;           // 시작 폴더 경로
    private FileBrowser fileBrowser = null;   // 파일관리만을 담당하는 클라스
    private LayoutInflater layoutInflater = null;
    private SettingsStore preferences = null;   // 마지막으로 보던 폴더 경로를 저장하기 위함.
    /**
     * Keyed by FileItem.cacheKey; ThumbnailTask.doInBackground stores entries and viewProvider
     * reads them before it starts a new task.
     */
    private HashMap<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();   // 이미지 파일의 thumbnail 메모리 캐시
    private FileLoader.FileIcons iconProvider = null;
    /**
     * Replaced in onCreate by dimension resources; their product times 4 is the second argument to
     * ThumbnailLoader.loadThumbnail, e.g. 40 × 40 × 4 = 6400 with these defaults.
     */
    private int thumbnailHeight = 40;             // thumbnail 높이
    private int thumbnailWidth = 40;              // thumbnail 너비
    /**
     * True only while loadFolder runs, and reset in its finally block even if navigateTo throws.
     */
    private boolean navigating = false;
    /**
     * Used as a LIFO stack: each descend pushes through pushScrollPosition, and each ".." that has
     * a parent pops through popScrollPosition, which yields 0 when empty.
     */
    private ArrayList<Integer> scrollPositionStack = new ArrayList<Integer>();    // 하위 폴더로 들어갈 때의 리스트 위치를 기억했다가 상위 폴더로 돌아올 때 복원하기 위해 사용

    /**
     * Type 0 rows are treated as folders and navigate; type 1 rows are FileItem files whose
     * selection is toggled in place without reloading the list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the FileViewHolder that viewProvider.createView attached to every row it
            // inflates.
            FileViewHolder viewHolder = (FileViewHolder) view.getTag(); // == holder   [tag - 사용자가 정의해서 넣어두는것]
            FileEntry fileEntry = (FileEntry) parent.getItemAtPosition(position);
            // Passed to loadFolder as the refresh flag for fileBrowser.navigateTo; set true only
            // when ".." leads to a parent that fileBrowser reports.
            boolean rootSelected = false;

            if(fileEntry != null) {
                switch(fileEntry.getType()) {
                    // 폴더 선택
                    case 0:
                        int firstVisibleIndex;
                        String parentPath;

                        if(fileEntry.getName().equals("..")) {
                            parentPath = fileBrowser.getParentPath();   // fileBrowser에서 선택(parent선택 또는 child선택)에 대해 parent의 경로를 리턴한다.
                            if(parentPath != null) {  // not null -- 해당 pathUrl이 있을때를 말한다.
                                // Restores the first visible row saved when this folder's child
                                // was entered, so going up returns to the same place in the list.
                                firstVisibleIndex = popScrollPosition();
                                rootSelected = true;
                            }
                            else {   // 상위 경로가 없으면 외부 저장소의 상위 폴더(읽을 수 없으면 외부 저장소)로 이동한다.
                                // With no parent from fileBrowser, the target becomes the external
                                // storage's parent folder if it exists and is readable, else
                                // external storage itself; any exception also falls back to
                                // external storage, and the position is pushed as for a descend.
                                try {
                                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    File  rootFolder = (new File(rootPath)).getParentFile();
                                    if(rootFolder != null && rootFolder.canRead()) {
                                        parentPath = rootFolder.getAbsolutePath();
                                    }
                                    else {
                                        parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    }
                                }
                                catch (Exception e) {
                                    parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                }

                                firstVisibleIndex = 0;
                                pushScrollPosition(listView.getFirstVisiblePosition());
                            }
                        }
                        else {
                            // The child path is built by plain concatenation, so the current path
                            // must end in "/", e.g. "/a/b/" + "docs" gives "/a/b/docs/", which
                            // keeps the next level working too.
                            parentPath = fileBrowser.getCurrentPath() + fileEntry.getName() + "/";
                            firstVisibleIndex = 0;
                            pushScrollPosition(listView.getFirstVisiblePosition());
                        }

                        if(Logger.enabled) {
                            Logger.debug("FilePickerActivity", "setOnItemClickListener - click Folder, folderPath=[" + parentPath + "], getName=[" + fileEntry.getName() + "]");
                        }
                        // Entering a folder starts at row 0; going up uses the popped row.
                        loadFolder(parentPath, rootSelected, firstVisibleIndex);  // 폴더이동, 리스트 만들다.
                        break;

                    case 1:      // Contains a file's information
                        String currentPath = fileBrowser.getCurrentPath();
                        // The item's selected flag and fileBrowser's selection change together,
                        // because bindFile reads selected when the row is rebound after scrolling.
                        FileItem fileItem = (FileItem) fileEntry;

                        if(fileItem.selected) {         // 1개 선택된것을 선택을 해제하다.
                            fileItem.selected = false;
                            fileBrowser.deselect(currentPath, fileItem);
                            viewHolder.setChecked(false);
                        }
                        else {
                            fileItem.selected = true;
                            fileBrowser.select(currentPath, fileItem);
                            viewHolder.setChecked(true);
                        }

                        // Attach is enabled only while at least one file is selected across all
                        // folders, as reported by fileBrowser.
                        if(fileBrowser.isSelectionEmpty()) {
                            attachButton.setEnabled(false);
                        }
                        else {
                            attachButton.setEnabled(true);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Shared by every ThumbnailTask started from createView.
     */
    private BackgroundTask.TaskExecutor taskExecutor = new BackgroundTask.TaskExecutor();
    /**
     * Row binder that UiListView calls for each position; it reuses convertView and its tagged
     * holder, so every bind must reset whatever a previous item left on the views.
     */
    private ListAdapterBase.ViewProvider viewProvider = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            FileViewHolder viewHolder = null;
            if(convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_list_file_picker, parent, false);
                viewHolder = new FileViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (FileViewHolder) convertView.getTag();
            }

            // Stored on the holder so the row knows which entry it currently shows.
            viewHolder.item = (FileEntry) adapter.getItem(position);
            FileEntry item = viewHolder.item;

            if(item != null) {
                switch(item.getType()) {
                    case 0:
                        viewHolder.bindFolder(item);
                        break;

                    case 1:
                        FileItem fileEntry = (FileItem) item;
                        viewHolder.bindFile(fileEntry);

                        // Media files show a cached thumbnail, or a placeholder while a
                        // ThumbnailTask loads one; other files get an icon chosen from the file
                        // name.
                        if(FileLoader.isMediaTypeCode(fileEntry.mediaType)) {
                            Bitmap thumbnailBitmap = null;
                            if(thumbnailCache != null) {
                                thumbnailBitmap = thumbnailCache.get(fileEntry.cacheKey);
                            }

                            if(thumbnailBitmap != null) {
                                // thumbnailBitmap exist , Use memory cached bitmap.
                                viewHolder.setIconBitmap(thumbnailBitmap);
                            }
                            else {
                                // thumbnailBitmap not exist, make request for loading thumnail bitmap
                                viewHolder.setIconResource(R.drawable.ic_file_unknown);
                                // Each bind with a cache miss starts its own task; when it
                                // finishes, onSuccess updates only the visible row whose filePath
                                // equals this cacheKey.
                                new ThumbnailTask(taskExecutor, fileEntry.cacheKey, fileEntry.file).start();
                            }
                        }
                        else {
                            // fileEntry is not media file. document, etc
                            viewHolder.setIconDrawable(iconProvider.getIconDrawable(fileEntry.getName()));
                        }
                        break;
                }
            }
            return convertView;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();     // btn_attach or btn_cancel
            if(viewId == R.id.btn_attach) {
                // select complete
                List<FileItem> selectedList = fileBrowser.getSelectedFiles();
                if(selectedList.isEmpty()) {        // 선택을 끝낼수 없다.
                    return;
                }

                ArrayList<FileItem> selectFiles = new ArrayList<FileItem>();
                for(FileItem fileItem : selectedList) {
                    // The absolute path is filled in before parceling, so the caller receives full
                    // paths rather than names relative to the browsed folder.
                    fileItem.path = fileItem.file.getAbsolutePath();    // 선택된 파일의 절대경로를 설정
                    selectFiles.add(fileItem);
                }

                // The launch intent is reused as the result, so the caller also gets back the
                // extras it sent, such as the multi-select flag.
                Intent intent = FilePickerActivity.this.getIntent();     // get the Intent this Activity was started with
                intent.putParcelableArrayListExtra("filepicker_activity_attach_files", selectFiles);
                FilePickerActivity.this.setResult(RESULT_OK, intent);
                // setResult must come before onInit, because onInit finishes the activity.
                onInit();
            }
            else if(viewId == R.id.btn_cancel) {
                // Cancel returns no data, only RESULT_CANCELED.
                FilePickerActivity.this.setResult(RESULT_CANCELED);
                onInit();
            }
        }
    };

    /**
     * ACTION_OPEN_DOCUMENT 를 자동으로 최초 열기
     */
    private void openDocumentPicker() {
        // Runs only on Android 11 or later per AppConfig; the picked document comes back to
        // onActivityResult under request code 1.
        if (AppConfig.isAndroid11OrLater()) {
            attachLayout.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Single selection, so onActivityResult reads only data.getData() and never a clip
            // list.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Example: with packageName "com.example.app", "/storage/x/com.example.app/files/" becomes
     * "/files/"; a path without the name is shown unchanged.
     */
    private String getDisplayPath(String currentPath) {
        // 현재 선택된 path에서 진입경로(packageName)이전의 것은 잘라버린다.
        int packageNameIndex = currentPath.lastIndexOf(packageName);
        if(packageNameIndex == -1) {
            return currentPath;
        }

        currentPath = currentPath.substring(packageNameIndex + packageName.length());
        return currentPath;
    }

    /**
     * 폴더로 이동하고 목록을 갱신한다.
     * @param folderPath 이동할 폴더 경로
     * @param refresh fileBrowser.navigateTo 에 넘기는 값
     * @param scrollPosition 이동 후 목록의 스크롤 위치
     */
    private void loadFolder(String folderPath, boolean refresh, int scrollPosition) {
        try {
            navigating = true;

            // When navigateTo returns false, the path text, list and scroll position all stay as
            // they were.
            if(fileBrowser.navigateTo(folderPath, refresh)) {
                // Display the current full path
                filePathText.setText(getDisplayPath(folderPath));

                // Update the file list
                fileAdapter.notifyDataSetChanged();

                // Move default scroll position(0) or last scroll position(!= 0)
                if(scrollPosition != TTTalkActivity.pendingRequest) {
                    listView.setSelection(scrollPosition);
                }
                else {
                    fileBrowser.refresh();
                }
            }
        }
        finally {
            navigating = false;
        }
    }

    /**
     * Pops the most recent pushed position, returning 0 when no descend has been recorded.
     */
    private int popScrollPosition() {
        if(!scrollPositionStack.isEmpty()) {
            int prevPosition = scrollPositionStack.get(scrollPositionStack.size() - 1);
            scrollPositionStack.remove(scrollPositionStack.size() - 1);
            return prevPosition;
        }
        return 0;
    }

    /**
     * Each launch helper opens this screen with CLEAR_TOP, puts the
     * "filepicker_activity_attach_multi" boolean (true only here) and slides it in from the
     * bottom; the result reaches the caller's onActivityResult with the given requestCode.
     */
    public static void startMultiPicker(Activity caller, int requestCode) {
        Intent intent = new Intent(caller, FilePickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filepicker_activity_attach_multi", true);        // multi 다중선택
        caller.startActivityForResult(intent, requestCode);
        caller.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    public static void startSinglePicker(Activity caller, int requestCode) {
        Intent intent = new Intent(caller, FilePickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filepicker_activity_attach_multi", false);       // single 단일선택
        caller.startActivityForResult(intent, requestCode);
        caller.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Starts through the fragment so the result is delivered to the fragment, applies the
     * transition on its host activity, and adds read and write URI grant flags to the launch
     * intent.
     */
    public static void startPickerFromFragment(ChatBaseFragment caller, int requestCode) {
        Activity activity = caller.getActivity();
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filepicker_activity_attach_multi", false);       // single 단일선택

        caller.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     *  현재 폴더 경로를 저장하고 화면을 닫는다.
     */
    @Override
    public void onInit() {
        // Only a non-empty path is saved; onCreate reopens it next time if the folder still
        // exists.
        String lastPath  = fileBrowser.getCurrentPath();

        if(!TextUtils.isEmpty(lastPath)) {
            SharedPreferences.Editor editor = preferences.edit();
            preferences.setLastPathFilePicker(editor, lastPath);    // new path set
            preferences.commitEditor(editor);
        }

        // The exit slides to the bottom, matching the slide-from-bottom entry used by the launch
        // helpers.
        FilePickerActivity.this.finish();
        FilePickerActivity.this.overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    /*
     * 파일의 thumbnail을 만들어 캐시에 넣고 보이는 목록의 아이콘에 반영한다.
     */
    private class ThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {
        /**
         * Cache key from FileItem.cacheKey; doInBackground declares a local imagePath holding the
         * absolute file path, so the first cache put uses this.imagePath to reach the key.
         */
        private String imagePath;     // thumbnail 캐시 키
        private File imageFile;

        public ThumbnailTask(BackgroundTask.TaskExecutor taskExecutor, String displayPath, File srcFile) {
            super(taskExecutor);
            imagePath = displayPath;
            imageFile = srcFile;
        }

        @Override
        protected Bitmap doInBackground(Void... _empty) {
            Cursor cursor = null;

            // First stage looks the file up in MediaStore by an exact match of the DATA column
            // with its absolute path and, if found, uses its MINI_KIND thumbnail.
            try {
                String imagePath = imageFile.getAbsolutePath();

                long imageId = 0;
                ContentResolver resolver = getContentResolver();
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{imagePath}, null);
                if(cursor != null && cursor.moveToFirst()) {  // MediaStore에 등록된 이미지면 그 thumbnail을 사용한다.
                    imageId = cursor.getLong(0);
                    if(Logger.enabled) {
                        Logger.info("FilePickerActivity", "ThumbnailTask.doInBackground - Find ThumbBitmap, mediaID=" + imageId + ", mediaDATA=" + imagePath);
                    }

                    // get Thumb Bitmap
                    Bitmap thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if(thumbBitmap != null && thumbnailCache != null) {
                        thumbnailCache.put(this.imagePath, thumbBitmap);
                        return thumbBitmap;
                    }
                }
            }
            catch (Exception e) {
                Logger.error("FilePickerActivity", "ThumbnailTask.doInBackground - Exception=" + e.getMessage(), e);
            }
            finally {
                // The cursor is closed here, before the fallback runs, on every path out of the
                // first stage.
                if(cursor != null) {
                    cursor.close();
                }
            }
            /*
             * MediaStore에서 얻지 못하면 파일에서 직접 thumbnail을 만든다.
             */
            try {
                // Fallback reached when there is no MediaStore row, no thumbnail, or an exception;
                // the local path variable is out of scope here, so the put below uses the cache
                // key field as well.
                Bitmap thumbnailBitmap = ThumbnailLoader.loadThumbnail(-1,thumbnailWidth * thumbnailHeight * 4, imageFile, getContentResolver(), false);
                if(thumbnailBitmap != null && thumbnailCache != null) {
                    thumbnailCache.put(imagePath, thumbnailBitmap);
                    return thumbnailBitmap;
                }
            }
            catch (Exception ex) {
                Logger.error("FilePickerActivity", "ThumbnailTask.doInBackground - Exception=" + ex.getMessage(), ex);
            }
            // Null when both stages fail; onSuccess then leaves the placeholder icon on the row.
            return null;
        }

        @Override
        protected void onSuccess(Bitmap result) {
            if(result != null) {    // == thumbnailBitmap
                try {
                    // Only rows currently attached are scanned; a recycled row now showing another
                    // item carries a different filePath (bindFolder sets null), so it is not
                    // touched; the first match ends the loop.
                    int count = listView.getChildCount(); // 현재 화면에 보이고 있는 아이템의 개수
                    for(int i = 0; i < count; i++) {
                        View view = listView.getChildAt(i);
                        FileViewHolder viewHolder = (FileViewHolder) view.getTag();
                        if(imagePath.equals(viewHolder.filePath)) {
                            viewHolder.setIconBitmap(result);   // thumbNailBitmap 자료로 icon 설정
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    Logger.error("FilePickerActivity", "ThumbnailTask.onSuccess - Exception=" + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> tabs;
        tabs = AppConfig.DeviceInfo.getTabList();
        // When the first tab entry is "ALL" (any case), a not-available message is shown and the
        // activity is finished.
        if(tabs != null && !tabs.isEmpty() && tabs.get(0).equalsIgnoreCase("ALL")){
            Toast.makeText(this,R.string.error_attachment_not_service,Toast.LENGTH_SHORT).show();
            finish();
        }

        Resources resources = getResources();
        layoutInflater = getLayoutInflater();
        preferences = SettingsStore.getInstance(this);
        attachLayout = (LinearLayout) ViewFinder.findActivityView(this,R.id.mail_file_attach_explore);
        // Title
        titleLayout = ViewFinder.findActivityView(this, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);
        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        titleLeftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        titleRightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        titleLeftButton.setVisibility(View.GONE);
        titleRightButton.setVisibility(View.GONE);
        titleText.setText(R.string.popup_title_pick_choose_file);

        // View
        filePathText = (TextView) ViewFinder.findActivityView(this, R.id.text_file_path);
        listView = (UiListView) ViewFinder.findActivityView(this, R.id.list_view);
        listView.setOnGetListViewEventListener(viewProvider);
        listView.setOnItemClickListener(itemClickListener);
        attachButton = (Button) ViewFinder.findActivityView(this, R.id.btn_attach);
        cancelButton = (Button) ViewFinder.findActivityView(this, R.id.btn_cancel);
        attachButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // packageName feeds getDisplayPath, and rootPath is both the start folder and the target
        // when the first load fails.
        packageName = getPackageName();
        rootPath = FileLoader.getDownloadsPath(this);
        fileBrowser = new FileBrowser();

        thumbnailHeight = (int) resources.getDimension(R.dimen.file_picker_item_thumbnail_height);
        thumbnailWidth = (int) resources.getDimension(R.dimen.file_picker_item_thumbnail_width)
        ;
        iconProvider = FileLoader.FileIcons.getInstance();

        // set path
        fileBrowser.setPath(rootPath);
        // The start folder is rootPath, then replaced below by the saved last path if that
        // directory still exists.
        filePathText.setText(getDisplayPath(rootPath));

        // 자동으로 ACTION_OPEN_DOCUMENT  열기
        openDocumentPicker();

        // set last path from preference
        String lastPath = preferences.getLastPathFilePicker();
        // Value written by onInit when the screen last closed.
        if(!TextUtils.isEmpty(lastPath)) {
            File lastDir = new File(lastPath);
            if(lastDir.exists()) {
                fileBrowser.setPath(lastPath);
                filePathText.setText(getDisplayPath(lastPath));
            }
        }

        // Files load off the UI thread; a failed load switches to rootPath, and the adapter is
        // created and set only in onSuccess, so rows and clicks exist only after that.
        new BackgroundTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    fileBrowser.loadFiles();
                }
                catch(Exception e) {
                    // 실패하면 시작 폴더로 이동
                    fileBrowser.navigateTo(rootPath, false);
                }
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                // set FileAdapter
                fileAdapter = listView.createListAdapter(FilePickerActivity.this, fileBrowser);
                listView.setAdapter(fileAdapter);
            }
        }.execute();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.file_picker_activity;
    }

    @Override
    public int getInvalidId() {
        return 80;
    }

    @Override
    public void onBackPressed() {
        // Back closes without calling setResult, so the caller receives RESULT_CANCELED unless a
        // result was already set.
        onInit();
    }

    private void pushScrollPosition(int position) {
        scrollPositionStack.add(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("FilePickerActivity", " onActivityResult " + resultCode);

        // Returns early only when the result is not OK and no intent came back.
        if (resultCode != Activity.RESULT_OK && data == null) {
            onInit();
            return;
        }

        ArrayList<FileItem> selectFiles = new ArrayList<FileItem>();
        Uri uri = data.getData();

        FileItem fileItem = new FileItem();
        // Name and path are resolved from the content URI through AppUtils; a null path returns
        // without setting a result or closing the screen.
        fileItem.name = AppUtils.getDisplayName(this, uri);
        fileItem.path = AppUtils.getRealPath(this,uri);

        // check null pointer
        if(fileItem.path == null) return;
        File tmpFile = new File(fileItem.path);
        // File.length() is 0 for a missing file, so a path that no longer exists is reported with
        // size 0 and never trips the size check.
        fileItem.size = tmpFile.length();
        selectFiles.add(fileItem);

        // 20MB를 넘으면 경고 팝업을 띄운다.
        if(tmpFile.exists() && tmpFile.length() > 20971520L){
            String message = getResources().getString(R.string.error_upload_file_size_over);
            // display size alert popup
            DialogHelper.create(this, 4278190080L, message,
                                           new DialogHelper.DialogClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.clearPendingUri(FilePickerActivity.this);
                    dialog.dismiss();
                    onInit();
                }
            }).show();
            return;
        }

        // Same result shape as the attach button: a one-element list under the same extra key.
        Intent intent = FilePickerActivity.this.getIntent();
        intent.putParcelableArrayListExtra("filepicker_activity_attach_files", selectFiles);

        FilePickerActivity.this.setResult(RESULT_OK, intent);
        onInit();     // goto 작업완료.
        // The super call comes after onInit has set up the finish.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 파일 목록의 한 항목을 보여주기 위한 View들을 가진 홀더.
     */
    private static class FileViewHolder extends RecyclerView.ViewHolder {
        public FileEntry item = null;
        public ImageView checkedIcon = null;
        public ImageView fileIcon = null;       // view
        public TextView nameText = null;      // view
        public TextView sizeText = null;      // view
        /**
         * Cache key of the bound file, or null for folders; ThumbnailTask.onSuccess compares
         * against it to find the row to update.
         */
        public String filePath = null;
        public boolean isFolder = false;

        public FileViewHolder(View view) {
            super(view);
            checkedIcon = (ImageView) ViewFinder.findChildView(view, R.id.checked_icon);
            fileIcon = (ImageView) ViewFinder.findChildView(view, R.id.file_icon);
            nameText = (TextView) ViewFinder.findChildView(view, R.id.file_name);
            sizeText = (TextView) ViewFinder.findChildView(view, R.id.file_size);
        }

        /**
         * The icon is not set here; createView sets it right after, from the cache, a placeholder
         * or iconProvider.
         */
        public void bindFile(FileItem fileItem) {
            if(fileItem.selected) {
                checkedIcon.setBackgroundResource(R.drawable.ic_checked);     // 파일 선택후 check 표시
                checkedIcon.setVisibility(View.VISIBLE);    // Invisible은 widget이 보이지 않고, gone 으로 설정 시 widget이 존재하지 않음.
            }
            else {
                checkedIcon.setVisibility(View.INVISIBLE);
            }

            // Bind file name
            nameText.setPaintFlags(nameText.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG)); // AND(논리곱)
            nameText.setText(fileItem.getName());

            // Show file size
            sizeText.setVisibility(View.VISIBLE);
            sizeText.setText(FileLoader.formatFileSize(fileItem.size));

            // Set current bound thumbnail cache key
            filePath = fileItem.cacheKey;

            isFolder = FileLoader.isMediaTypeCode(fileItem.mediaType);
        }

        public void bindFolder(FileEntry item) {
            // Bind folder name in bold style
            checkedIcon.setVisibility(View.GONE);
            fileIcon.setImageResource(R.drawable.ic_folder);
            fileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            nameText.setText(item.getName());
            nameText.setPaintFlags(nameText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            sizeText.setVisibility(View.GONE);

            isFolder = false;
            filePath = null;
        }

        /**
         * Only the visibility changes; the check drawable itself is set in bindFile.
         */
        public void setChecked(boolean checked) {
            if(checked) {
                checkedIcon.setVisibility(View.VISIBLE);
            }
            else {
                checkedIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Drawables and placeholders use CENTER, while setIconBitmap uses CENTER_CROP so
         * thumbnails fill the icon area.
         */
        public void setIconDrawable(Drawable drawable) {
            fileIcon.setScaleType(ImageView.ScaleType.CENTER);
            fileIcon.setImageDrawable(drawable);
        }

        public void setIconResource(int resourceId) {
            fileIcon.setScaleType(ImageView.ScaleType.CENTER);
            fileIcon.setImageResource(resourceId);
        }

        public void setIconBitmap(Bitmap bitmap) {
            fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fileIcon.setImageBitmap(bitmap);
        }
    }

}
