/*
 * Shared base for poll responses. The static helpers turn a poll item type code into the small
 * number that subclasses switch on, and pollStatus folds the status and progress codes into one
 * status number.
 */
package app.response;

import android.text.TextUtils;

public abstract class AbstractPollResponse extends ResponseBase {
    /**
     * Empty, null or unrecognised codes give 0. "CM" and "CS" both map to 3, so a caller cannot
     * tell them apart from this result alone.
     */
    public static int itemType(String it) {
        if (!TextUtils.isEmpty(it)) {
            if ("VS".equals(it)) {
                return 1;
            } else if ("SB".equals(it)) {
                return 2;
            } else if ("CM".equals(it)) {
                return 3;
            } else if ("CS".equals(it)) {
                return 3;
            }
        }
        return 0;
    }

    public static boolean isCommentType(String it) {
        if (!TextUtils.isEmpty(it)) {
            return "CM".equals(it);
        }
        return false;
    }

    // maps the poll's status and progress codes to a status number
    protected int pollStatus(String sts, String progress) {
        // The "Y" check comes first, so progress "Y" with any status other than "C" falls through
        // to 0.
        if ("Y".equals(progress) && "C".equals(sts)) {
            return 2;
        }
        if ("N".equals(progress)) {
            return 1;
        }
        if ("E".equals(progress)) {
            if ("S".equals(sts)) {
                return 4;
            }
            if ("D".equals(sts)) {
                return 5;
            }
            return 3;
        }
        return 0;
    }

}
