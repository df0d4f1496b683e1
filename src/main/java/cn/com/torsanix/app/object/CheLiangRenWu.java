/*
 * Carries one task record as a flat set of independent fields, each with a plain getter and setter
 * and no validation or conversion. Every field is a String except TaskTime, so counts, weights,
 * volumes and dates arrive and leave as text in whatever format the producer used. Fields read
 * null, and TaskTime reads 0, until a setter or a mapping fills them, and no field is derived from
 * another.
 */
package cn.com.torsanix.app.object;

public class CheLiangRenWu {

    /**
     * Casscount, Volume and Weight hold numbers as strings; any arithmetic needs parsing by the
     * caller, which must handle null and non-numeric text.
     */
    private String Casscount;
    private String Cid;
    private String CreateDate;
    private String CreateUser;
    /**
     * CusName and Cltcusname are separate fields; setting one leaves the other unchanged.
     */
    private String CusName;
    private String DepartName;
    private String DestinationName;
    private String Drivers;
    private String DriversPhone;
    private String PlateNumber;
    private String Poll;
    private String TaskName;
    private String Volume;
    private String Wbcpde;
    private String WBMCode;//任务明细编号
    private String WBMState;
    private String Weight;
    /**
     * An int, so an unset TaskTime reads as 0 and cannot be told apart from a stored 0.
     */
    private int TaskTime;
    private String operation;
    private String Cltccusoaddress;//客户地址
    private String Cltccusperson;//客户联系人
    private String Cltccusphone;//客户联系电话
    private String Cltcuscode;//客户编码
    private String Cltcusname;//客户名称
    /**
     * Kept as text like CreateDate; no date format is enforced in either.
     */
    private String Pickupdate;//提货时间
    private String WBMid;//任务明细guid

    public String getTaskName() {
        return TaskName;
    }

    public void setTaskName(String taskName) {
        TaskName = taskName;
    }

    public String getDestinationName() {
        return DestinationName;
    }

    public void setDestinationName(String destinationName) {
        DestinationName = destinationName;
    }

    public String getCltcuscode() {
        return Cltcuscode;
    }

    public void setCltcuscode(String cltcuscode) {
        Cltcuscode = cltcuscode;
    }

    public String getCltcusname() {
        return Cltcusname;
    }

    public void setCltcusname(String cltcusname) {
        Cltcusname = cltcusname;
    }

    public String getCasscount() {
        return Casscount;
    }

    public void setCasscount(String casscount) {
        Casscount = casscount;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String weight) {
        Weight = weight;
    }

    public String getVolume() {
        return Volume;
    }

    public void setVolume(String volume) {
        Volume = volume;
    }

    public String getCreateUser() {
        return CreateUser;
    }

    public void setCreateUser(String createUser) {
        CreateUser = createUser;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getDepartName() {
        return DepartName;
    }

    public void setDepartName(String departName) {
        DepartName = departName;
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

    public String getWbcpde() {
        return Wbcpde;
    }

    public void setWbcpde(String wbcpde) {
        Wbcpde = wbcpde;
    }

    public String getPoll() {
        return Poll;
    }

    public void setPoll(String poll) {
        Poll = poll;
    }

    public String getPlateNumber() {
        return PlateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        PlateNumber = plateNumber;
    }

    public String getDriversPhone() {
        return DriversPhone;
    }

    public void setDriversPhone(String driversPhone) {
        DriversPhone = driversPhone;
    }

    public String getDrivers() {
        return Drivers;
    }

    public void setDrivers(String drivers) {
        Drivers = drivers;
    }

    public int getTaskTime() {
        return TaskTime;
    }

    /**
     * Takes an int, so a caller holding text must parse it first, and this field can never be set
     * to null.
     */
    public void setTaskTime(int taskTime) {
        TaskTime = taskTime;
    }

    public String getWBMState() {
        return WBMState;
    }

    public void setWBMState(String WBMState) {
        // The parameter shares the field's name, so the this. prefix is what makes the assignment
        // reach the field; without it the parameter would be assigned to itself and the field
        // would stay null.
        this.WBMState = WBMState;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        // Same shadowing as in setWBMState, so this. is required here.
        this.operation = operation;
    }

    public String getCltccusoaddress() {
        return Cltccusoaddress;
    }

    public void setCltccusoaddress(String cltccusoaddress) {
        Cltccusoaddress = cltccusoaddress;
    }

    public String getCltccusperson() {
        return Cltccusperson;
    }

    public void setCltccusperson(String cltccusperson) {
        Cltccusperson = cltccusperson;
    }

    public String getCltccusphone() {
        return Cltccusphone;
    }

    public void setCltccusphone(String cltccusphone) {
        Cltccusphone = cltccusphone;
    }

    public String getPickupdate() {
        return Pickupdate;
    }

    public void setPickupdate(String pickupdate) {
        Pickupdate = pickupdate;
    }

    public String getWBMid() {
        return WBMid;
    }

    public void setWBMid(String WBMid) {
        // Same shadowing as in setWBMState, so this. is required here.
        this.WBMid = WBMid;
    }

    public String getWBMCode() {
        return WBMCode;
    }

    public void setWBMCode(String WBMCode) {
        // Same shadowing as in setWBMState, so this. is required here.
        this.WBMCode = WBMCode;
    }
}
