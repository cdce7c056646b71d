package com.tordetix.loader;

/**
 * 资源缓存条目，记录资源的名称、类型、大小、偏移、压缩标志和数据。
 */
public final class CacheEntry{

	/** 资源键名 */
	String name;
	/** 资源类型 */
	byte slot;
	/** 资源大小 */
	int recordId;
	/** 资源起始偏移 */
	int priority;
	/** 是否为压缩数据 */
	boolean invalid;
	/** 资源数据 */
	byte data[];
}
