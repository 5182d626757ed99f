package com.ld.analytics.sdk;

public class AnalyticsInitInfo {
    /**
     * 是否是国外的 游戏后台根据游戏管理平台所属地区（国内或国外），传入该字段区分sdk的请求地址
     */
    public boolean isAbroad = false;
    /**
     * 是否发送App_Active事件  默认发送
     * true：发送
     * false: 不发送
     */
    public boolean isReportActive = true;

    /**
     * Sent together with gameId and sunChannelId to the server config request made by initSdk.
     */
    public String channelId;
    /**
     * 游戏id
     */
    public String gameId;
    /**
     * 子渠道参数id
     */
    public String sunChannelId;
    /**
     * 是否是test环境
     */
    public boolean isTest = false;
}
