/*
 * Parses a poll detail like its parent, then overwrites the poll's owner id, signature and avatar
 * with the current device user's values.
 */
package app.response;

import app.settings.AppConfig;

public class MyPollDetailResponse extends PollDetailResponse
{
    @Override
    public MyPollDetailResponse parse(String body)
    {
        super.parse(body);

        this.poll.userId = AppConfig.DeviceInfo.getEmail();
        this.poll.signature = AppConfig.DeviceInfo.getSignature();
        this.poll.avatarUrl = AppConfig.DeviceInfo.getAvatarUrl();

        return this;
    }
}
