/*
 * Applies the server's result after a vote to the Poll the response was built with. It sets
 * whether the user has joined, then walks the reply's items and updates the matching local items.
 * Each item's type code goes through itemType. Type 2 items get the user's answer and the
 * non-empty answers, while types 1 and 3 get each option's checked state, count and rate. Items or
 * options with no local match are skipped, and any exception stops the walk and marks the response
 * failed, leaving earlier items already updated.
 */
package app.response;

import android.text.TextUtils;

import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollChoiceItem;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollOption;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollQuestion;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollTextItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollVoteResponse extends AbstractPollResponse {
    /**
     * The poll is changed in place, so callers see the new state through their own reference once
     * parse returns.
     */
    public final Poll poll;

    public PollVoteResponse(Poll p) {
        this.poll = p;
    }

    @Override
    public PollVoteResponse parse(String s) {
        String TAG = "ResponsePollPostVote";
        try {
            JSONObject obj = new JSONObject(s);
            final String pollId = obj.optString("pollId");
            final String pollTitle = obj.optString("pollTitle");
            final String pollContent = obj.optString("pollContent");
            final long start = obj.optLong("startDatetime", 0);
            final long end = obj.optLong("endDatetime", 0);
            final String uid = obj.optString("userId");
            final int pollJoinYn = obj.optInt("pollJoinYn", 0);
            // Only the value 1 counts as joined; a missing field defaults to 0 and so sets joined
            // to false.
            final boolean isJoined = pollJoinYn == 1;
            final int pollShareYn = obj.optInt("pollShareYn", 1);

            final String pollStatus = obj.optString("pollStatus");
            final String pollProgress = obj.optString("pollProgress");
            final int status = pollStatus(pollStatus, pollProgress);

            poll.joined = isJoined;

            JSONArray items = obj.optJSONArray("items");
            // Requires an items array: without one, length() throws, the catch marks the response
            // failed, and only joined has been changed.
            for (int ii = 0; ii < items.length(); ii++) {
                JSONObject itemJson = items.getJSONObject(ii);
                final String pollItemType = itemJson.optString("pollItemType");
                // For example, "SB" gives 2 and takes the text branch, while "CM" or "CS" give 3.
                // An empty or unknown code gives 0, which matches no case and leaves the item
                // untouched.
                final int itemType = itemType(pollItemType);
                switch (itemType) {
                    case 2: {
                        final int pollItemNo = itemJson.optInt("pollItemNo");
                        // The cast expects the local item with this number to be a PollTextItem;
                        // any other class throws and ends the parse.
                        final PollTextItem textItem = (PollTextItem) poll.findItem(pollItemNo);
                        if (textItem != null) {
                            textItem.answer = itemJson.optString("pollAnswer");
                            JSONArray cmtArray = itemJson.optJSONArray("answers");
                            if (cmtArray != null) {
                                for (int ic = 0; ic < cmtArray.length(); ic++) {
                                    final String cmt = cmtArray.optString(ic);

                                    // Blank answers are skipped, and each non-empty one goes
                                    // through addAnswer.
                                    if (!TextUtils.isEmpty(cmt)) {
                                        textItem.addAnswer(cmt);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 1: {
                        final int pollItemNo = itemJson.optInt("pollItemNo");
                        final PollQuestion choiceItem = (PollQuestion) poll.findItem(pollItemNo);
                        if (choiceItem != null) {
                            // opts is read with getJSONArray, so a type 1 item without it throws
                            // and ends the whole parse.
                            JSONArray cmtArray = itemJson.getJSONArray("opts");
                            for (int ix = 0; ix < cmtArray.length(); ix++) {
                                JSONObject eachCmt = cmtArray.getJSONObject(ix);

                                final int pollOptNo = eachCmt.optInt("pollOptNo");
                                final PollOption option = choiceItem.findOption(pollOptNo);
                                if (option != null) {
                                    final int checkYn = eachCmt.optInt("checkYn");
                                    // Any checkYn other than 1, including a missing one read as 0,
                                    // leaves the option unchecked; missing counts and rates become
                                    // 0.
                                    option.checked = checkYn == 1;
                                    option.answerCount = eachCmt.optInt("pollAnswerCnt", 0);
                                    option.answerRate = eachCmt.optInt("pollAnswerRt", 0);
                                }
                            }
                        }
                    }
                    break;
                    case 3: {
                        final int pollItemNo = itemJson.optInt("pollItemNo");
                        // Type 3 repeats the option update of type 1 but looks the item up as a
                        // PollChoiceItem; items coded "CM" and "CS" both arrive here.
                        final PollChoiceItem choiceItem = (PollChoiceItem) poll.findItem(pollItemNo);
                        if (choiceItem != null) {
                            JSONArray eachArray = itemJson.getJSONArray("opts");
                            for (int iy = 0; iy < eachArray.length(); iy++) {
                                JSONObject eachCmt = eachArray.getJSONObject(iy);
                                final int pollOptNo = eachCmt.optInt("pollOptNo");
                                final PollOption option = choiceItem.findOption(pollOptNo);
                                if (option != null) {
                                    final int checkYn = eachCmt.optInt("checkYn");
                                    option.checked = checkYn == 1;
                                    option.answerCount = eachCmt.optInt("pollAnswerCnt", 0);
                                    option.answerRate = eachCmt.optInt("pollAnswerRt", 0);
                                }
                            }
                        }
                    }
                    break;
                }


            }
        } catch (Exception e) {
            Logger.error(TAG, "parse - Exception=" + e.getMessage(), e);
            markFailed(e);
        }
        return this;
    }
}
