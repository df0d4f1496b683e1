package cn.com.torsanix.app.widgets;

/**
 * An entry of a name list that is sorted and filtered by its pinyin.
 */
public interface ContactItemInterface {
    /** The pinyin of the name: the sort and filter key. */
    String getItemForIndex();

    /** The name shown. */
    String getDisplayInfo();
}
