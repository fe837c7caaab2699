/*
 * Builds one Poll from a poll detail body: the header fields first, then each element of "items"
 * turned by its type into a question, a free-answer item or a select item and appended in order.
 * Mapping type and status strings is left to the AbstractPollResponse helpers itemType, pollStatus
 * and isCommentType. The poll is protected and created once in the constructor, so a subclass can
 * adjust it after super.parse and getPoll returns that same instance.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class PollDetailResponse extends AbstractPollResponse
{
    protected TTTalkContent.Poll poll;

    //----------------------------------------------------------------------------------------------

    public PollDetailResponse()
    {
        this.poll = new TTTalkContent.Poll();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public PollDetailResponse parse(String body)
    {
        try
        {
            /**
             * poll parse 작업
             */
            JSONObject jBody = new JSONObject(body);
            // Read together with pollProgress and combined into poll.status by pollStatus below.
            String pollStatus = jBody.optString("pollStatus");
            String pollProgress = jBody.optString("pollProgress");
            poll.pollId = jBody.optString("pollId");
            poll.title = jBody.optString("pollTitle");
            poll.content = jBody.optString("pollContent");
            // Missing start or end times become 0.
            poll.startDatetime = jBody.optLong("startDatetime", 0);
            poll.endDatetime = jBody.optLong("endDatetime", 0);
            poll.userId = jBody.optString("userId");
            // Only 1 means joined; a missing key defaults to 0, not joined.
            poll.joined = jBody.optInt("pollJoinYn",0) == 1;
            // The default of 1 means a missing pollShareYn leaves sharing enabled; only an
            // explicit 0 disables it.
            poll.shareDisabled = jBody.optInt("pollShareYn",1) == 0;
            poll.electorCount = jBody.optInt("pollElecCnt",0);
            poll.joinCount = jBody.optInt("pollJoinCnt",0);
            poll.status = pollStatus(pollStatus, pollProgress);

            JSONArray jPollItems = jBody.optJSONArray("items");
            for (int i = 0; i < jPollItems.length(); ++i)
            {
                JSONObject jPollItem = jPollItems.getJSONObject(i);
                String sPollItemType = jPollItem.optString("pollItemType");
                // Values other than 1, 2 and 3 match no case and the item is dropped.
                int poollItemType = itemType(sPollItemType);
                switch (poollItemType)
                {
                    case 1:
                    {
                        // A question carries options, each with its count, rate, checked state and
                        // an optional sample thumbnail from its own "file".
                        TTTalkContent.Poll.PollQuestion question = new TTTalkContent.Poll.PollQuestion();
                        question.itemNo = jPollItem.optInt("pollItemNo");
                        question.itemName = jPollItem.optString("pollItemName");

                        JSONArray jOpts = jPollItem.optJSONArray("opts");
                        if (jOpts !=null)
                        {
                            for (int k = 0; k < jOpts.length(); ++k)
                            {
                                JSONObject jOpt = jOpts.getJSONObject(k);
                                TTTalkContent.Poll.PollOption option = new TTTalkContent.Poll.PollOption();
                                option.optNo = jOpt.optInt("pollOptNo");
                                option.content = jOpt.optString("pollOptContent");
                                // A missing checkYn reads as 0, so the option is unchecked.
                                option.checked = jOpt.optInt("checkYn") == 1 ;
                                option.answerCount = jOpt.optInt("pollAnswerCnt", 0);
                                option.answerRate = jOpt.optInt("pollAnswerRt", 0);

                                JSONObject jSampleImage = jOpt.optJSONObject("file");
                                if (jSampleImage != null)
                                {
                                    option.thumbUrl = jSampleImage.optString("thumbUrl", "");
                                }
                                question.addOption(option);
                            }
                        }
                        // Added even when opts is missing, giving a question with no options.
                        poll.addItem(question);
                        break;
                    }

                    case 2:
                    {
                        // A free-answer item keeps the poll's own answer plus the list of answers;
                        // empty ones are skipped, e.g. ["a","","b"] adds two.
                        TTTalkContent.Poll.PollAnswerItem answerItem = new TTTalkContent.Poll.PollAnswerItem();
                        answerItem.itemNo = jPollItem.optInt("pollItemNo");
                        answerItem.itemName = jPollItem.optString("pollItemName");
                        answerItem.answer = jPollItem.optString("pollAnswer");

                        JSONObject jSampleImage = jPollItem.optJSONObject("file");
                        if (jSampleImage != null)
                        {
                            answerItem.thumbUrl = jSampleImage.optString("thumbUrl", "");
                        }

                        JSONArray jAnswer = jPollItem.optJSONArray("answers");
                        if (jAnswer != null)
                        {
                            for (int m = 0; m < jAnswer.length(); ++m)
                            {
                                // optString gives an empty string for a null element, which the
                                // isEmpty check then drops.
                                String answer = jAnswer.optString(m);

                                if (!TextUtils.isEmpty(answer))
                                {
                                    answerItem.addAnswer(answer);
                                }
                            }
                        }

                        poll.addItem(answerItem);
                        break;
                    }
                    case 3:
                    {
                        TTTalkContent.Poll.PollSelectItem selectItem = new TTTalkContent.Poll.PollSelectItem();
                        selectItem.itemNo = jPollItem.optInt("pollItemNo");
                        selectItem.itemName = jPollItem.optString("pollItemName");


                        JSONObject jSampleImage = jPollItem.optJSONObject("file");
                        if (jSampleImage != null)
                        {
                            selectItem.thumbUrl = jSampleImage.optString("thumbUrl", "");
                        }
                        // Taken from the same raw type string that chose case 3, so commentType
                        // depends on the exact item type text.
                        selectItem.commentType = AbstractPollResponse.isCommentType(sPollItemType);
                        // Unlike question options, select options read no sample image.
                        JSONArray jOpts = jPollItem.optJSONArray("opts");
                        if (jOpts != null)
                        {
                            for (int k = 0; k < jOpts.length(); ++k) {
                                JSONObject jOpt = jOpts.getJSONObject(k);
                                TTTalkContent.Poll.PollOption option = new TTTalkContent.Poll.PollOption();
                                option.optNo = jOpt.optInt("pollOptNo");
                                option.content = jOpt.optString("pollOptContent");
                                option.checked = jOpt.optInt("checkYn") == 1;
                                option.answerCount = jOpt.optInt("pollAnswerCnt", 0);
                                option.answerRate = jOpt.optInt("pollAnswerRt", 0);
                                selectItem.addOption(option);
                            }
                        }
                        poll.addItem(selectItem);

                        break;
                    }
                }

            }
        }
        catch (Exception err)
        {
            Logger.error("ResponsePollDetail", "parse - Exception=" + err.getMessage(), err);
            // Items appended before the failure stay on the poll.
            markFailed(err);
        }

        return this;
    }

    //----------------------------------------------------------------------------------------------

    public TTTalkContent.Poll getPoll()
    {
        return this.poll;
    }
}
