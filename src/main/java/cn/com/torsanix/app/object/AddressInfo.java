package cn.com.torsanix.app.object;

/**
 * A row of the place table: a province, city or district.
 */
public class AddressInfo {
    private final int id;
    private final String name;

    /**
     * Both fields are final; a place does not change once read.
     */
    public AddressInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
