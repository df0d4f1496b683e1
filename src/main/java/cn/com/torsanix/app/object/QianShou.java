/*
 * Records the details of one signing event as text fields with plain accessors and no cross-field
 * checks.
 */
package cn.com.torsanix.app.object;

public class QianShou {
    /**
     * SignLongitude and SignLatitude are stored as unparsed strings; nothing checks their range or
     * that both are set together.
     */
    private String SignLongitude;
    /**
     * IsAbnormal is a String, not a boolean, so callers compare its text; AbnormalTypeName is
     * stored on its own and is not cleared when IsAbnormal changes.
     */
    private String IsAbnormal;
    private String AbnormalTypeName;
    private String SignLatitude;
    private String SignPosition;
    /**
     * SignForDate is free text with no enforced date format.
     */
    private String SignForDate;
    private String  SignForPer;

    public String getIsAbnormal() {
        return IsAbnormal;
    }

    public void setIsAbnormal(String isAbnormal) {
        IsAbnormal = isAbnormal;
    }

    public String getAbnormalTypeName() {
        return AbnormalTypeName;
    }

    public void setAbnormalTypeName(String abnormalTypeName) {
        AbnormalTypeName = abnormalTypeName;
    }

    public String getSignForDate() {
        return SignForDate;
    }

    public void setSignForDate(String signForDate) {
        SignForDate = signForDate;
    }

    public String getSignForPer() {
        return SignForPer;
    }

    public void setSignForPer(String signForPer) {
        SignForPer = signForPer;
    }

    public String getSignLatitude() {
        return SignLatitude;
    }

    public void setSignLatitude(String signLatitude) {
        SignLatitude = signLatitude;
    }

    public String getSignLongitude() {
        return SignLongitude;
    }

    public void setSignLongitude(String signLongitude) {
        SignLongitude = signLongitude;
    }

    public String getSignPosition() {
        return SignPosition;
    }

    public void setSignPosition(String signPosition) {
        SignPosition = signPosition;
    }
}
