/*
 * Carries out the action picked from a comment's long-press menu. Copy puts the comment text on
 * the system clipboard. Edit asks the fragment's navigator to open the editor for the comment's
 * id. Delete first shows a confirmation dialog whose DeleteConfirmListener carries on with the
 * removal. The fragment is reached through the CommentLongClickListener this listener was built
 * from.
 */
package com.lorsatix.mthink.activity;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.dialog.DialogHelper;
import debug.Logger;
import app.ui.popup.ActionMenu;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

class CommentMenuListener implements ActionMenu.ActionMenuListener {
    final TTTalkContent.FeedComment comment;
    final CommentLongClickListener longClickListener;

    @Override
    public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem menuItem) {
        if (Logger.enabled) {
            Logger.debug("FeedDetailFragment", "onSelected - LongClicked");
        }

        // Menu items are identified by the same string resource that serves as their label.
        int resId = menuItem.id;
        if (resId == R.string.action_copy) {
            ClipboardManager manager = (ClipboardManager)this.longClickListener.fragment.activity.getSystemService("clipboard");
            ClipData data = ClipData.newPlainText("Text label", this.comment.getText());
            manager.setPrimaryClip(data);
        } else if (resId == R.string.action_edit) {
            // With no navigator set, choosing edit does nothing.
            if (this.longClickListener.fragment.navigator != null) {
                this.longClickListener.fragment.navigator.onEditComment(this.longClickListener.fragment, this.comment.commentId);
            }
        } else if(resId == R.string.action_delete) {
            DialogHelper.create(this.longClickListener.fragment.activity, 4278190335L, R.string.message_delete_question, new DeleteConfirmListener(this)).show();
        }

    }

    CommentMenuListener(CommentLongClickListener longClickListener, TTTalkContent.FeedComment comment) {
        this.longClickListener = longClickListener;
        this.comment = comment;
    }
}
