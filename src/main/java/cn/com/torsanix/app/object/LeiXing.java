/*
 * Same shape as HuanJieSaoMiao, an int SeqNo plus DataName and DataCode, but a separate type, so
 * an instance of one cannot be passed where the other is expected.
 */
package cn.com.torsanix.app.object;

public class LeiXing {
    private int SeqNo;
    private String DataName;
    private String DataCode;

    public int getSeqNo() {
        return SeqNo;
    }

    public void setSeqNo(int seqNo) {
        SeqNo = seqNo;
    }

    public String getDataName() {
        return DataName;
    }

    public void setDataName(String dataName) {
        DataName = dataName;
    }

    public String getDataCode() {
        return DataCode;
    }

    public void setDataCode(String dataCode) {
        DataCode = dataCode;
    }
}
