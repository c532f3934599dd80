/*
 * Callback contract that hands one message's content to its implementer as a string.
 */
package com.talviria.videotalk.communication;

public interface VideoTalkMsgCallBack {
    void msgProcess(String sContent);
}
