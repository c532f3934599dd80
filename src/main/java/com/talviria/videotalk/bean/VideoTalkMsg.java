/*
 * Plain message holder: sender id and command are fixed at construction, the error code starts at
 * "0", and the remaining fields are filled in afterwards.
 */
package com.talviria.videotalk.bean;

public class VideoTalkMsg {
    public String sErrorCode = "0";           //0：成功，其他失败
    public String sUrl;
    public String sName;                      //发送者的名称
    public String sCmd;                       //命令字
    public String sSenderId;                  //发送者的id
    public String sRTCChannelId;              //对方的RTC通道ID
    public String sDeviceType = "";      //业务不一样时使用
    public String sBusinessType = "";    //业务不一样时使用
    public String sIdentityType = "";    //业务不一样时使用

    /**
     * Leaves sUrl, sName and sRTCChannelId null, while the three type fields keep their
     * empty-string defaults.
     */
    public VideoTalkMsg(String sSenderId , String sCmd){
        this.sSenderId = sSenderId;
        this.sCmd = sCmd;
    }
}
