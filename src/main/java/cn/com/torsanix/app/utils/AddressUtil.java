/*
 * Reads a region hierarchy from the place table of a caller-supplied SQLite database. Each row has
 * an Id and a ParentId, so a caller walks down by passing an Id from one child query into the
 * next, and walks up with getParentId. The list and name queries catch any exception and return
 * what was read so far, while getParentId lets exceptions propagate.
 */
package cn.com.torsanix.app.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.torsanix.app.object.AddressInfo;

import java.util.ArrayList;
import java.util.List;

public class AddressUtil {
	/**
	 * 获取省份列表
	 * 
	 * @param db
	 * @return List
	 */
	public static List<AddressInfo> getProvince(SQLiteDatabase db) {
		// Deep 0 and Deep 1 rows both count as top level; ORDER BY Deep puts Deep 0 rows first,
		// with no order set within each group.
		String sql = "select Id,Name from place where Deep = '1' or Deep = '0' ORDER BY Deep";
		List<AddressInfo> data = new ArrayList<AddressInfo>();

		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				AddressInfo myListItem = new AddressInfo(c.getInt(0),
						c.getString(1));
				data.add(myListItem);
			}
		} catch (Exception e) {
			// A failed query or read returns the rows gathered before the failure, possibly an
			// empty list but never null.
			return data;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * 获取指定省份下的市
	 * 
	 * @param db
	 * @return List
	 */
	public static List<AddressInfo> getCityByPid(int Id, SQLiteDatabase db) {
		// ParentId<>0 makes a call with Id 0 return an empty list instead of the rows stored with
		// ParentId 0.
		String sql = "select Id,Name from place where ParentId='" + Id
				+ "' and ParentId<>0";
		List<AddressInfo> data = new ArrayList<AddressInfo>();

		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				AddressInfo myListItem = new AddressInfo(c.getInt(0),
						c.getString(1));
				data.add(myListItem);
			}
		} catch (Exception e) {
			return data;
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	/**
	 * 获取指定市下的县
	 * 
	 * @param db
	 * @return List
	 */
	public static List<AddressInfo> getCountryByCid(int Id, SQLiteDatabase db) {
		// Without the ParentId<>0 filter used for cities, Id 0 here returns every row whose
		// ParentId is 0.
		String sql = "select Id,Name from place where ParentId ='" + Id
				+ "'";
		List<AddressInfo> data = new ArrayList<AddressInfo>();

		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				AddressInfo myListItem = new AddressInfo(c.getInt(0),
						c.getString(1));
				data.add(myListItem);
			}
		} catch (Exception e) {
			return data;
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	/**
	 * 获取指定市or县名称
	 * 
	 * @param db
	 * @return String
	 */
	public static String getNameByCid(int Id, SQLiteDatabase db) {
		String sql = "select Name from place where Id ='" + Id
				+ "'";
		String s = null;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			// If several rows match, the last one read wins; if none match, s stays null, which is
			// also what an error returns.
			while (c.moveToNext()) {
				s = c.getString(0);
			}
		} catch (Exception e) {
			return s;
		} finally {
			if (c != null)
				c.close();
		}

		return s;
	}
	

    public static int getParentId(int id, SQLiteDatabase db) {
        String[] resultColumns = new String[] {  "ParentId" };
        String where = "Id=" + id;
        Cursor cursor = db.query("place", resultColumns,
                where, null, null, null, null);

        int pidIndex = cursor.getColumnIndex("ParentId");

        // -1 marks either no matching row or no ParentId column, so it stays distinct from a
        // stored ParentId of 0.
        int parentId = -1;
        if (pidIndex > -1 && cursor.moveToFirst()) {
            parentId = cursor.getInt(pidIndex);
        }

        cursor.close();

        return parentId;
    }

}
