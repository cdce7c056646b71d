/*
 * Holds an EntryTable, returned by getTable, beside an initially empty Hashtable cache.
 */
package com.tordetix.a.c.dispatch;

import java.util.Hashtable;

/**
 * 事件分发模型
 */
public final class Dispatcher {

	/**
	 * 组件分发表
	 */
	EntryTable table;

	/**
	 * 流程集合
	 */
	Hashtable cache = new Hashtable();
	
	
	public final EntryTable getTable() {
		return table;
	}
}
