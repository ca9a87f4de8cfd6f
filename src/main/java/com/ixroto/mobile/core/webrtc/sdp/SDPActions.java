/*
 * Decides how a new SDP should be applied by comparing it with the previous one. getActionForSDP
 * returns SDP_ACTION_SET unless all four SDP strings are non-null and isValueChanged finds a
 * difference in the origin line, in which case it returns SDP_ACTION_RESET. SDP_ACTION_NONE and
 * SDP_ACTION_WA are never returned here.
 */
package com.ixroto.mobile.core.webrtc.sdp;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.WebRTCCall;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDPActions
{
    public enum SDPAction
    {
        SDP_ACTION_NONE,
        SDP_ACTION_SET,
        SDP_ACTION_WA,
        SDP_ACTION_RESET;
    }

    public static SDPAction getActionForSDP(WebRTCCall call, String newSDP_G, String prevSDP_G, String sdp_ShortLocal, String sdp_ShortRemote)
    {
        SDPAction sac = SDPAction.SDP_ACTION_SET;
        // The two short SDPs take part only in this null check; the comparison uses the full SDPs.
        if (prevSDP_G == null || newSDP_G == null || sdp_ShortRemote == null || sdp_ShortLocal == null)
        {
            // Nothing to compare against, so the SDP is simply set
            sac = SDPAction.SDP_ACTION_SET;
        }
        else
        {
            // Reset when the origin (o=) line's username or session id differs between the previous and new SDP
            if (isValueChanged(Pattern.compile("o=.+?\\s(.+?)\\s"), prevSDP_G, newSDP_G))
            {
                sac = SDPAction.SDP_ACTION_RESET;
            }
            else
            {
                sac = SDPAction.SDP_ACTION_SET;
            }
        }
        return sac;
    }

    /**
     * Returns true when any whole match of pat in one string is missing as a substring from the
     * other, checking old against new and then new against old; a null string gives false. For
     * example, old "o=- 111 2 IN" yields "o=- 111 ", which a new "o=- 222 2 IN" lacks, so the
     * result is true.
     */
    private static boolean isValueChanged(Pattern pat, String oldStr, String neewStr)
    {
        boolean res = false;
        if (null == oldStr)
        {
            res = false;
        }
        else if (oldStr != null && neewStr == null)
        {
            res = false;
        }
        else
        {
            Matcher mtch = pat.matcher(oldStr);
            while (mtch.find())
            {
                // The whole match is searched for, not group 1, so the "o=" prefix and trailing
                // whitespace count too.
                String testNewSubStr = mtch.group();
                if (neewStr.contains(testNewSubStr))
                {
                    continue;
                }
                else
                {
                    LogManager.log(Constants.LogLevel.INFO, "SDPActions", pat.pattern() + " is changed, prev->new");
                    res = true;
                    break;
                }
            }
            // The reverse pass catches matches that appear only in the new string, such as an
            // extra origin line.
            if (res == false)
            {
                Matcher mtch1 = pat.matcher(neewStr);
                while (mtch1.find())
                {
                    String testOldSubStr = mtch1.group();
                    if (oldStr.contains(testOldSubStr))
                    {
                        continue;
                    }
                    else
                    {
                        LogManager.log(Constants.LogLevel.INFO, "SDPActions", pat.pattern() + " is changed, new->prev");
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

}
