/*
 * Turns a long press on a feed comment row into a popup action menu. Copy is always offered, and
 * edit and delete depend on the sender check below. The choice is passed to a CommentMenuListener
 * built from this listener and the pressed comment.
 */
package com.lorsatix.mthink.activity;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.popup.ActionMenu;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

class CommentLongClickListener implements ParallaxRecyclerAdapter.ItemLongClickListener {
    final FeedDetailFragment fragment;

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            // The cast assumes every holder given to this listener is a FeedCommentHolder; a row
            // with no comment gets no menu.
            TTTalkContent.FeedComment comment = ((FeedDetailFragment.FeedCommentHolder)holder).comment;
            if (comment != null) {
                ActionMenu menu = new ActionMenu(this.fragment.activity);
                menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_copy));
                // only the sender may edit or delete a comment
                if (this.fragment.currentUserId.equals(comment.senderId)) {
                    menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_edit));
                    menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_delete));
                }

                menu.setListener(new CommentMenuListener(this, comment));
                menu.show(holder.itemView,5);
            }
        }
    }

    CommentLongClickListener(FeedDetailFragment fragment) {
        this.fragment = fragment;
    }
}
