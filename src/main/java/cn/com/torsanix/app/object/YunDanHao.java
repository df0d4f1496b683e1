/*
 * Holds the summary of one waybill as strings and treats two instances as the same waybill when
 * their Wbcode values match, so instances can be deduplicated in sets or used as map keys.
 */
package cn.com.torsanix.app.object;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * removing fields changes it.
 */
public class YunDanHao implements Serializable {
    private String Wbcode;
    private String Casscount;
    private String CreateDate;
    private String CreateUser;
    private String CusName;
    private String DestinationName;
    private String Volume;
    private String Weight;
    private String Cid;

    public String getWbcode() {
        return Wbcode;
    }

    public void setWbcode(String wbcode) {
        Wbcode = wbcode;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getCreateUser() {
        return CreateUser;
    }

    public void setCreateUser(String createUser) {
        CreateUser = createUser;
    }

    public String getVolume() {
        return Volume;
    }

    public void setVolume(String volume) {
        Volume = volume;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String weight) {
        Weight = weight;
    }

    public String getCasscount() {
        return Casscount;
    }

    public void setCasscount(String casscount) {
        Casscount = casscount;
    }

    public String getDestinationName() {
        return DestinationName;
    }

    public void setDestinationName(String destinationName) {
        DestinationName = destinationName;
    }

    public String getCusName() {
        return CusName;
    }

    public void setCusName(String cusName) {
        CusName = cusName;
    }

    public String getCid() {
        return Cid;
    }

    public void setCid(String cid) {
        Cid = cid;
    }

    // 运单号相同即视为同一运单
    @Override
    public boolean equals(Object obj) {
        // Checked first, so an instance with a null Wbcode still equals itself.
        if (this == obj)
            return true;
        // The instanceof test also accepts subclasses, and every field except Wbcode is ignored:
        // two objects with Wbcode "A1" but weights "3" and "5" are equal.
        if (obj != null && obj instanceof YunDanHao) {
            YunDanHao bean = (YunDanHao) obj;
            // A waybill whose Wbcode was never set equals no other waybill.
            return this.Wbcode != null && this.Wbcode.equals(bean.getWbcode());
        }
        return false;
    }

    /**
     * Wbcode must not change while an instance sits in a HashSet or serves as a HashMap key, since
     * its hash would move and lookups would miss it.
     */
    @Override
    public int hashCode() {
        // Derived from Wbcode as equals is, so equal waybills hash alike.
        return Wbcode == null ? 0 : Wbcode.hashCode();
    }
}
