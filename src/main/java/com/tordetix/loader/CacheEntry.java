package com.tordetix.loader;

/**
 * 资源缓存条目，记录资源的名称、所在分区、记录号、优先级、失效标志和数据。
 */
public final class CacheEntry{

	/** 资源键名 */
	String name;
	/** 所在分区 */
	byte slot;
	/** 分区记录库中的记录号 */
	int recordId;
	/** 优先级 */
	int priority;
	/** 是否已失效 */
	boolean invalid;
	/** 资源数据 */
	byte data[];
}
