/*
 * Groups five settings of a company as text values with plain accessors; none is parsed, so
 * Interval stays a string and any numeric use must convert it.
 */
package cn.com.torsanix.app.object;

public class Company {
    private String DoMainUrl;
    private String IMGAppIndex;
    private String Interval;
    private String NodeAbbName;
    private String PlatFormCode;

    public String getIMGAppIndex() {
        return IMGAppIndex;
    }

    public void setIMGAppIndex(String IMGAppIndex) {
        // The this. prefix is needed because the parameter has the field's exact name; the other
        // setters avoid that with a lower-case first letter.
        this.IMGAppIndex = IMGAppIndex;
    }

    public String getInterval() {
        return Interval;
    }

    public void setInterval(String interval) {
        Interval = interval;
    }

    public String getDoMainUrl() {
        return DoMainUrl;
    }

    public void setDoMainUrl(String doMainUrl) {
        DoMainUrl = doMainUrl;
    }

    public String getNodeAbbName() {
        return NodeAbbName;
    }

    public void setNodeAbbName(String nodeAbbName) {
        NodeAbbName = nodeAbbName;
    }

    public String getPlatFormCode() {
        return PlatFormCode;
    }

    public void setPlatFormCode(String platFormCode) {
        PlatFormCode = platFormCode;
    }
}
