/*
 * Pairs a Cid with an AbbName as two independent strings, both null until their setters run.
 */
package cn.com.torsanix.app.object;

public class KeHu {
    private String Cid;
    private String AbbName;

    public String getCid() {
        return Cid;
    }

    public void setCid(String cid) {
        Cid = cid;
    }

    public String getAbbName() {
        return AbbName;
    }

    public void setAbbName(String abbName) {
        AbbName = abbName;
    }
}
