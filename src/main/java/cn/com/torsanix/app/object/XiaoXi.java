/*
 * Holds one message entry: text fields for the ids, creation date, user and message body, and an
 * int PushType.
 */
package cn.com.torsanix.app.object;

public class XiaoXi {
    private String ToDatilId;
    private String CreateDate;
    private String LoginUser;
    private String Message;
    /**
     * An int, so an unset PushType reads as 0.
     */
    private int PushType;
    private String BPid;

    public String getBPid() {
        return BPid;
    }

    public void setBPid(String BPid) {
        // The this. prefix is needed because the parameter has the field's exact name; without it
        // the field would stay null.
        this.BPid = BPid;
    }

    public String getToDatilId() {
        return ToDatilId;
    }

    public void setToDatilId(String toDatilId) {
        ToDatilId = toDatilId;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getLoginUser() {
        return LoginUser;
    }

    public void setLoginUser(String loginUser) {
        LoginUser = loginUser;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getPushType() {
        return PushType;
    }

    public void setPushType(int pushType) {
        PushType = pushType;
    }
}
