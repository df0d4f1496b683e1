package cn.com.torsanix.app.object;

import cn.com.torsanix.app.widgets.ContactItemInterface;

/**
 * A destination city of the city list, sorted and filtered by its pinyin.
 */
public class CityItem implements ContactItemInterface {
    private final String name;
    private final String pinyin;

    public CityItem(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    /**
     * The pinyin is the sort key in CityListActivity and is also matched there, lowercased, by its
     * filter.
     */
    @Override
    public String getItemForIndex() {
        return pinyin;
    }

    @Override
    public String getDisplayInfo() {
        return name;
    }
}
