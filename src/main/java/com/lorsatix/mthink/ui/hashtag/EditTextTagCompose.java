/*
 * Lets the user mention members after '@' and, when enabled, type hashtags after '#'. Suggestions
 * appear in the autocomplete dropdown, and the edited text can be turned into markup. A
 * TextWatcher finds the trigger word left of the cursor and stores it in searchTerm, searchStart
 * and searchEnd. It then installs the member or hashtag adapter and, for '#' words, attaches a
 * HashTagBadgeSpan. Both adapters read the shared searchTerm, and picking a suggestion runs
 * replaceText over the stored range. getTagText builds the markup and refills the set behind
 * getHashTags and isHashTagsEmpty, so it must run before them.
 */
package com.lorsatix.mthink.ui.hashtag;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ParagraphStyle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;

import app.http.ServerApis;
import app.settings2.HashTagStore;
import app.tags.HashTagBadgeSpan;
import app.tags.TagReplacementSpan;
import app.tags.UserTagBadgeSpan;
import app.util.DisplayUtils;
import debug.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * AppCompatAutoCompleteTextView based tag input.
 */
public class EditTextTagCompose extends AppCompatAutoCompleteTextView {
    private static final String LOG_TAG = "EditTextTagCompose";


    /**
     * Lets the watcher tell which suggestion adapter is installed: the member adapter returns 1
     * and the hashtag adapter 0. onTextChanged casts getAdapter() to this type, so any adapter set
     * on this view must implement it.
     */
    public interface TypedAdapter {
        int getType();
    }

    /**
     * Cursor-backed member suggestions. The empty from/to arrays mean SimpleCursorAdapter binds no
     * columns itself, so bindView fills each row.
     */
    private class MemberAdapter extends SimpleCursorAdapter implements TypedAdapter {
        private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.instance();
        private LayoutInflater inflater = null;

        public MemberAdapter(Context context) {
            super(context, R.layout.item_list_member_auto_complete, null, new String[]{}, new int[]{}, 0);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Closes the current cursor only when one exists and is still open; called from
         * onDetachedFromWindow.
         */
        public void closeCursor() {
            Cursor cursor = getCursor();
            if (cursor == null) return;
            if (!cursor.isClosed()) cursor.close();
        }

        @Override
        public void bindView(View view, Context ctx, Cursor c) {
            // newView always sets a UserViewHolder tag, so this cast relies on every row coming
            // from newView.
            UserViewHolder viewHolder = (UserViewHolder)view.getTag();
            final TTTalkContent.UserInfo user = TTTalkContent.fromCursor(c, TTTalkContent.UserInfo.class);
            viewHolder.nameView.setText(user.name);
            viewHolder.deptView.setText(user.dept);

            // glideManager belongs to the outer view and is created in init.
            ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(user.photo), viewHolder.photoView);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // Checks the adapter's own cursor, not the argument; if it is missing or closed, null
            // is returned and replaceText does nothing.
            if (isCursorClosed()) return null;
            // Reads the user id from column 1 and the display name from column 2 of the member
            // cursor.
            String id = cursor.getString(1);
            String name = cursor.getString(2);
            SpannableString symbol = null;
            // If either value is empty, symbol stays null, so choosing that row inserts nothing.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                symbol = new SpannableString(name);

                // 유저 태그를 설정한다
                symbol.setSpan(
                        new UserTagBadgeSpan(id, name),
                        0,
                        name.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                TextUtils.copySpansFrom(
                        SpannableString.valueOf(name),
                        0,
                        name.length(),
                        Object.class,
                        symbol,
                        0
                );
            }

            // The UserTagBadgeSpan on this text is what appendSpans later writes as a thing:refs
            // element.
            return symbol;
        }

        public boolean isCursorClosed() {
            Cursor cursor = getCursor();
            if (cursor == null) return true;
            return cursor.isClosed();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_list_member_auto_complete, null);
            }
            view.setTag(new UserViewHolder(view));
            return view;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence firstLetter) {
            // Ignores the constraint passed by the filter and uses searchTerm from the watcher; a
            // null cursor means no rows.
            if (TextUtils.isEmpty(searchTerm)) {
                return null;
            }

            // Only a word starting with '@' queries members, because normalizeTrigger maps any
            // other character to 0.
            char trigger = normalizeTrigger(searchTerm.charAt(0));
            if (trigger != '@') {
                return null;
            }

            // Drops the trigger character: "@ki" gives "ki", while a bare "@" gives an empty word
            // and no query.
            String searchWord = String.valueOf(searchTerm.subSequence(1, searchTerm.length()));
            if (TextUtils.isEmpty(searchWord)) {
                return null;
            }

            Logger.info(LOG_TAG, "runQueryOnBackgroundThread - mSearchWord=" + String.valueOf(searchTerm) + ", filter=" + searchWord);
            setDropDownBackgroundResource(R.drawable.bg_auto_complete_popup);

            // The returned cursor becomes the adapter's cursor through the CursorAdapter filter.
            return store.searchMembers(searchWord, false);
        }

        private char normalizeTrigger(char key) {
            switch (key) {
                case '@':
                    return '@';
            }

            return (char)0;
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * In-memory hashtag suggestions. items stays null until ListFilter.publishResults sets it, and
     * until then getCount reports 0.
     */
    private class HashTagAdapter extends BaseAdapter implements Filterable, TypedAdapter {
        private LayoutInflater inflater = null;
        private Filter filter = null;
        private List<String> items = null;

        public HashTagAdapter(Context context, List<String> hashTags) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (Logger.enabled) {
                Logger.debug(LOG_TAG, "TagHashAutoCompleteAdapter - construct, tags=" + hashTags.toString());
            }

            // The filter copies hashTags into its own list, so later changes to the passed list
            // are not seen.
            filter = new ListFilter<String>(hashTags);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        @Override
        public String getItem(int position) {
            // items is non-null whenever getCount is above zero, which is the only case in which
            // rows are asked for.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            HashTagViewHolder viewHolder;
            // Inflates and tags a holder only for new rows; recycled rows reuse the holder stored
            // in their tag.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_list_hashtag_auto_complete, null);
                viewHolder = new HashTagViewHolder(view);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (HashTagViewHolder)view.getTag();
            }

            String hashTag = getItem(position);

            if (Logger.enabled) {
                Logger.debug(LOG_TAG, "TagHashAutoCompleteAdapter.getView - hashTag=" + hashTag);
            }

            viewHolder.textView.setText(hashTag);
            viewHolder.hashTag = hashTag;
            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getType() {
            return 0;
        }

        /**
         * Filters a snapshot of the tag list by substring.
         */
        private class ListFilter<T> extends Filter {
            private ArrayList<T> items = new ArrayList<T>();

            public ListFilter(List<T> sourceList) {
                synchronized (this) {
                    items.addAll(sourceList);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence filter) {
                // Reads searchTerm rather than the passed constraint; a word not starting with '#'
                // returns null, and publishResults then keeps the current items.
                if (!TextUtils.isEmpty(searchTerm) && searchTerm.charAt(0) == '#') {
                    if (Logger.enabled) {
                        Logger.debug(LOG_TAG, "performFiltering - chars=" + searchTerm.toString());
                    }

                    FilterResults results = new FilterResults();

                    // The key keeps its leading '#' and is lower-cased, so matching ignores case
                    // and stored tags must contain the '#' themselves: "#ca" matches "#Cafe" but
                    // not "cafe".
                    String key = searchTerm.toString().toLowerCase();
                    // A bare "#" has length 1 and yields an empty list.
                    if (key == null || key.length() <= 1) {
                        synchronized (this) {
                            results.values = new ArrayList<T>();
                            results.count = 0;
                        }
                    } else {
                        // '#***' 형식
                        ArrayList<T> filterItems = new ArrayList<T>();

                        // A linear scan that keeps the source order of matching tags.
                        for (T tag : items) {
                            String tagName = tag.toString().toLowerCase();
                            if (tagName.contains(key)) {
                                filterItems.add(tag);
                            }
                        }

                        results.count = filterItems.size();
                        results.values = filterItems;
                    }

                    return results;
                }

                return null;
            }

            @Override
            protected void publishResults(CharSequence filter, FilterResults results) {
                if (results == null) {
                    return;
                }

                // values is always an ArrayList built in performFiltering, and T is String for
                // this adapter.
                HashTagAdapter.this.items = (List<String>) results.values;

                // A non-empty result refreshes the list; an empty one invalidates it so the popup
                // shows nothing.
                if (results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Used only as a row tag holding the child views found once per inflated row.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView photoView;
        public TextView nameView;
        public TextView deptView;

        public UserViewHolder(View v) {
            super(v);

            this.photoView = (CircleImageView) ViewFinder.findChildView(v, R.id.user_photo_image);
            this.nameView = (TextView) ViewFinder.findChildView(v, R.id.user_name_text);
            this.deptView = (TextView) ViewFinder.findChildView(v, R.id.user_dept_text);
        }
    }

    private static class HashTagViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public String hashTag = null;

        public HashTagViewHolder(View v) {
            super(v);

            this.textView = (TextView) ViewFinder.findChildView(v, R.id.hashtag_text);
        }
    }

    /**
     * Created in onAttachedToWindow and set to null on detach after its cursor is closed.
     */
    private MemberAdapter memberAdapter = null;
    private HashTagAdapter hashTagAdapter = null;
    private RequestManager glideManager = null;
    private View dropDownAnchorView = null;
    /**
     * Extra 5dp gap, in pixels, added to the line position when placing the dropdown.
     */
    private int lineOffset = DisplayUtils.dpToPx(5.0F);
    /**
     * When false, '#' is neither a trigger nor a separator, so hashtags are not detected or
     * badged.
     */
    private boolean hashTagEnabled = false;
    /**
     * Hashtag texts found by the most recent getTagText call.
     */
    private HashSet<String> tagSet = new HashSet<String>();
    /**
     * The active trigger word, including its trigger character, spanning searchStart (inclusive)
     * to searchEnd (exclusive); null when no word is active.
     */
    private CharSequence searchTerm = null;
    private int searchStart = 0;
    private int searchEnd = 0;

    private int minQueryLength = 1;

    /**
     * Non-null only inside replaceText, so the '#' branch can skip work while replaceText's own
     * edits fire the watcher.
     */
    private Editable removedText = null;

    private TextWatcher textWatcher = new TextWatcher() {
        // Buffers reused on every keystroke for the dropdown position.
        private int[] location = new int[2];
        private Rect visibleRect = new Rect();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared first so that every early exit leaves no stale word for the adapters.
            searchTerm = null;

            if (!TextUtils.isEmpty(s)) {
                int sPos = 0;
                // The word ends at the cursor, not at the end of the text.
                int ePos = getSelectionStart();
                sPos = findTagStart(s, ePos);
                // A negative start means whitespace or the text start was reached before any
                // trigger character.
                if (sPos >= 0) {
                    CharSequence search = s.subSequence(sPos, ePos);
                    if (TextUtils.isEmpty(search) && !isTriggerChar(search.charAt(0))) {
                        if (isPopupShowing()) {
                            dismissDropDown();
                        }
                        return;
                    }

                    // Stored so the adapters and replaceText see the same range.
                    searchTerm = search;
                    searchStart = sPos;
                    searchEnd = ePos;

                    if (searchTerm.charAt(0) == '@') {
                        ListAdapter adapter = getAdapter();
                        // Installs the member adapter only when it is not already set.
                        if (adapter == null || ((TypedAdapter)adapter).getType() != 1) {
                            setAdapter(memberAdapter);
                        }
                    }
                    else if (searchTerm.charAt(0) == '#') {
                        if (Logger.enabled) {
                            Logger.debug(LOG_TAG, "onTextChanged '#' - sPos=" + sPos + ", ePos=" + ePos + ", search=" + search);
                        }

                        // 멤버 검색 결과로 치환하는 중이면 해시태그를 무시한다.
                        if (removedText != null && removedText.charAt(0) == '@') {
                            return;
                        }

                        // 새로 입력된 글자가 없으면 무시한다.
                        if (count == 0) {
                            return;
                        }

                        Editable textWatching = getText();
                        // A range of length 1 means only the '#' has been typed.
                        if (ePos - sPos == 1) {
                            // 입력된 `#`만 있는 경우 설정된 배지가 있으면 모두 삭제
                            HashTagBadgeSpan[] spans =
                                    textWatching.getSpans(sPos, ePos, HashTagBadgeSpan.class);

                            for (HashTagBadgeSpan span : spans) {
                                textWatching.removeSpan(span);
                            }
                        }
                        else {
                            // 기존 배지를 지운다.
                            HashTagBadgeSpan[] spans =
                                    textWatching.getSpans(sPos, ePos, HashTagBadgeSpan.class);

                            // Re-badges the whole word: after "#ca" becomes "#cat", the old badge
                            // over "#ca" is removed and a new one covers "#cat".
                            for (HashTagBadgeSpan span : spans) {
                                textWatching.removeSpan(span);
                            }

                            // 태그 설정
                            textWatching.setSpan(
                                    new HashTagBadgeSpan(search.toString()),
                                    sPos,
                                    ePos,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                        }

                        // Installs the hashtag adapter only when it is not already set.
                        ListAdapter adapter = getAdapter();
                        if (adapter == null || ((TypedAdapter)adapter).getType() != 0) {
                            setAdapter(hashTagAdapter);
                        }

                        // Starts filtering directly; ListFilter then reads searchTerm, not this
                        // argument.
                        performFiltering(search, 0);
                    }

                    try {
                        if (dropDownAnchorView != null) {
                            EditTextTagCompose.this.getLocationOnScreen(location);
                            EditTextTagCompose.this.getLocalVisibleRect(visibleRect);

                            // Screen y of this view's top edge.
                            int lineY = location[1];
                            Layout layout = EditTextTagCompose.this.getLayout();
                            int line = layout.getLineForOffset(ePos);
                            int bottom = layout.getLineBottom(line);
                            int ascent = layout.getLineAscent(line);

                            // Example: view top 300, line bottom 120, ascent -40, lineOffset 15
                            // gives 395; with an anchor height of 1000, lineY becomes 605.
                            lineY = bottom + lineY + ascent + lineOffset;
                            lineY = dropDownAnchorView.getHeight() - lineY;

                            // A negative offset lifts the popup above the anchor's bottom edge by
                            // lineY pixels.
                            setDropDownVerticalOffset(-lineY);

                            if (Logger.enabled) {
                                Logger.debug(LOG_TAG, "onTextChanged - lineY=" + lineY);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Failures here, for example getLayout returning null before layout, are
                        // logged and do not stop the edit.
                        Logger.error(LOG_TAG, "onTextChanged - Exception=" + e.getMessage(), e);
                    }

                    // Returning keeps the popup open for an active word.
                    return;
                }
            }

            // With no active word, any open popup is closed.
            if (isPopupShowing()) {
                dismissDropDown();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private int findTagStart(CharSequence text, int cursor) {
        int pos = cursor - 1;
        int len = text.length();
        while (pos >= 0 && pos < len) {
            if (isTriggerChar(text.charAt(pos))) {
                return pos;
            }
            else if (isSeparator(text.charAt(pos))) {
                return -1;
            }
            pos -= 1;
        }

        return pos;
    }

    public EditTextTagCompose(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Registers the watcher once per view instance.
     */
    private void init() {
        this.glideManager = ImageLoader.requestManagerFor(getContext());
        setMovementMethod(ArrowKeyMovementMethod.getInstance());

        addTextChangedListener(this.textWatcher);
        setDropDownBackgroundResource(R.drawable.bg_auto_complete_popup);
    }

    /**
     * Appends the characters from sPos up to ePos, and also returns them. The span transitions
     * only split the copying loop, so every character in the range is appended in order.
     */
    private String appendPlainText(StringBuilder builder, Spanned text, int sPos, int ePos) {
        StringBuffer buffer = new StringBuffer();

        // sPos ~ ePos 범위의 글자를 담는다
        int pos = sPos;
        while (pos < ePos) {
            int nextSpan = text.nextSpanTransition(pos, ePos, SpannableString.class);
            while (pos < nextSpan) {
                buffer.append(text.charAt(pos));
                pos++;
            }
            pos = nextSpan;
        }

        builder.append(buffer);
        return buffer.toString();
    }

    /**
     * 태그가 붙은 구간을 아래 형식의 태그로 감싸서 텍스트를 만든다.
     *
     *     <thing:hash>해시태그</thing:hash>
     *     <thing:refs user_id="...">멘션된 유저명</thing:refs>
     */
    private void appendSpans(StringBuilder builder, Spanned text, int sPos, int ePos) {
        // sPos, ePos 범위 안에서 이름(해시/멤버)을 찾아서 지정된 태그를 붙인다.
        int pos = sPos;
        // Splits the range at TagReplacementSpan boundaries. A type-1 span is cast to
        // UserTagBadgeSpan and wrapped in thing:refs, and a type-0 span is wrapped in thing:hash.
        // For example, "hi " followed by "abc" with a user span of id 7 becomes: hi <thing:refs
        // user_id="7">abc</thing:refs>. Untagged runs are copied as they are.
        while (pos < ePos) {
            int nextSpan = text.nextSpanTransition(pos, ePos, TagReplacementSpan.class);
            Object[] spans = text.getSpans(pos, nextSpan, TagReplacementSpan.class);
            if (spans != null && spans.length > 0) {
                for (Object span : spans) {
                    // 유저 참조 형식 태그로
                    if (((TagReplacementSpan)span).getType() == 1) {
                        builder.append("<thing:refs user_id=\"" + ((UserTagBadgeSpan)span).getUserId() + "\">");
                        appendPlainText(builder, text, pos, nextSpan);
                        builder.append("</thing:refs>");
                    }
                    // 해시태그 형식 태그로
                    else if (((TagReplacementSpan)span).getType() == 0) {
                        builder.append("<thing:hash>");
                        String hashTag = appendPlainText(builder, text, pos, nextSpan);
                        if (!TextUtils.isEmpty(hashTag)) {
                            this.tagSet.add(hashTag);       // 이렇게 모은 해시 태그셋을 getHashTags로 외부에서 가져갈 수 있음
                        }

                        builder.append("</thing:hash>");
                    }
                }
            }
            else {
                // 태그가 없는 구간은 텍스트만 담는다.
                appendPlainText(builder, text, pos, nextSpan);
            }
            // nextSpanTransition always returns a position past pos and at most ePos, so the loop
            // ends.
            pos = nextSpan;
        }
    }

    /**
     * Clears tagSet, then passes the text in chunks split at ParagraphStyle span transitions to
     * appendSpans. Empty text returns an empty string and leaves tagSet empty.
     */
    public String getTagText() {
        this.tagSet.clear();

        StringBuilder builder = new StringBuilder();
        Editable str = getText();

        int len = str.length();
        int i = 0;
        while (i < str.length()) {
            int next = str.nextSpanTransition(i, len, ParagraphStyle.class);
            Logger.debug(LOG_TAG, "getTagText - i=" + i + ", next=" + next);
            appendSpans(builder, str, i, next);
            i = next;
        }

        return builder.toString();
    }

    /**
     * Adapters are created only outside edit mode. The hashtag adapter survives reattachment,
     * while the member adapter is recreated because detach discards it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            if (memberAdapter == null) {
                memberAdapter = new MemberAdapter(getContext());
            }

            if (hashTagAdapter == null) {
                Context context = getContext();
                // The tag list is read only when the hashtag adapter is first built.
                List<String> hashTags = HashTagStore.getInstance(context).getTags();
                hashTagAdapter = new HashTagAdapter(context, hashTags);
            }
        }

        // The member adapter is the default until the watcher switches adapters; in edit mode this
        // sets a null adapter.
        setAdapter(memberAdapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the member cursor; the hashtag adapter is kept.
        if (this.memberAdapter != null) {
            this.memberAdapter.closeCursor();
            this.memberAdapter = null;
        }
    }

    /**
     * Inserts the name carrying a user span at the cursor, followed by a space. Nothing is
     * inserted if id or name is empty, and with no selection the name goes at position 0.
     */
    public void insertUserTag(String id, String name) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            return;
        }

        SpannableString symbol = new SpannableString(name);

        // 유저 태그를 설정한다
        symbol.setSpan(
                new UserTagBadgeSpan(id, name),
                0,
                name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        TextUtils.copySpansFrom(
                SpannableString.valueOf(name),
                0,
                name.length(),
                Object.class,
                symbol,
                0
        );

        int start = getSelectionStart();
        if (start < 0) {
            start = 0;
        }

        Editable text = getEditableText();
        text.insert(start, symbol);
        // The space ends the word, so findTagStart stops there and does not reopen a search over
        // the inserted name.
        text.insert(start + symbol.length(), " ");
    }

    @Override
    protected void replaceText(CharSequence text) {
        if (text == null) {
            return;
        }
        int sPos = searchStart;
        int ePos = searchEnd;

        // A 0-0 range means no word was recorded; the text is then inserted at position 0.
        if (sPos == 0 && ePos == 0) {
            Logger.info(LOG_TAG, "replaceText - [NAVER GET HERE] startPos=0, eStartPos=0");
        }

        Editable editable = getText();

        // removedText holds the deleted trigger word while the delete and insert below fire the
        // watcher.
        Editable deletedText = (Editable)editable.subSequence(sPos, ePos);
        Editable spaceText = editable.delete(sPos, ePos);
        removedText = deletedText;

        spaceText = spaceText.insert(sPos, text);
        spaceText.insert(sPos + text.length(), " ");

        // Resets the search state once replacement is done, so no later change reuses it.
        searchStart = 0;
        searchEnd = 0;
        searchTerm = null;
        removedText = null;
    }

    @Override
    public void setDropDownAnchor(int id) {
        super.setDropDownAnchor(id);
        // The anchor view is kept for the height used in onTextChanged's offset calculation.
        this.dropDownAnchorView = getRootView().findViewById(id);
    }

    /**
     * '@' always triggers, while '#' triggers only when hashtags are enabled.
     */
    private boolean isTriggerChar(char key) {
        switch (key) {
            case '#':
                return hashTagEnabled;
            case '@':
                return true;
        }

        return false;
    }

    /**
     * Both checks are used, so Unicode space separators and control whitespace such as tab and
     * newline both end a word.
     */
    private boolean isSeparator(char key) {
        return Character.isSpaceChar(key) || Character.isWhitespace(key);
    }

    /**
     * Returns the tags from the last getTagText call, in no defined order.
     */
    public String[] getHashTags() {
        String[] hashTags = this.tagSet.toArray(new String[0]);
        return hashTags;
    }

    public boolean isHashTagsEmpty() {
        return this.tagSet.isEmpty();
    }

    /**
     * Changes trigger detection for edits made after this call only.
     */
    public void setHashTagEnable(boolean enable) {
        this.hashTagEnabled = enable;
    }
}
