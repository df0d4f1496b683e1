/*
 * Callback that a HomeButton runs when an enabled tile is released.
 */
package cn.com.torsanix.app.utils;

public interface HomeClickListener {
	public void onclick();
}
