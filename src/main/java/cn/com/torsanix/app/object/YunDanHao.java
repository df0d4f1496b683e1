package cn.com.torsanix.app.object;

/**
 * Waybill summary; identity is defined by Wbcode alone.
 */
public class YunDanHao {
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
        // Same reference short-circuits before touching Wbcode.
        if (this == obj)
            return true;
        // Null fails the instanceof test anyway, so the null check adds nothing to the result.
        if (obj != null && obj instanceof YunDanHao) {
            YunDanHao bean = (YunDanHao) obj;
            // Throws NullPointerException when this object's Wbcode is null; a null Wbcode on the
            // other side just yields false.
            return this.Wbcode.equals(bean.getWbcode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Identity hash, not derived from Wbcode, so two equal waybills usually hash differently;
        // hash-based sets and maps will not treat them as the same key.
        return super.hashCode();
    }
}
