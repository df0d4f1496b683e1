package cn.com.torsanix.app.widgets;

/**
 * Result of a printer connection attempt, posted on the bus by the printer code.
 */
public class BluetoothChangedEvent {
    /** 1 连接成功, 2 连接失败, 3 连接超时 */
    public int state;

    /**
     * state takes the values listed on the field; nothing here checks it.
     */
    public BluetoothChangedEvent(int state) {
        this.state = state;
    }
}
