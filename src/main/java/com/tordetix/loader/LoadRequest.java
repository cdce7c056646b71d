package com.tordetix.loader;

/**
 * 单次异步加载请求。
 * <p>
 * type字段决定了AsyncLoader.run()和processCompleted()中的处理方式：
 * <ul>
 *   <li>0~7：由后台线程读取或执行的请求</li>
 *   <li>100~103：资源注册与失效请求</li>
 *   <li>110：交给PartitionedCache.put()的数据</li>
 *   <li>111：调用PartitionedCache.save()</li>
 * </ul>
 */
final class LoadRequest{

	/** 创建此请求的AsyncLoader */
	final AsyncLoader parent;
	/** 类型110请求传给PartitionedCache的参数 */
	public int param;
	/** 类型110/111请求的PartitionedCache */
	public Object owner;
	/**
	 * Only parent is fixed here. AsyncLoader sets every other field after creating the request.
	 */
	LoadRequest(AsyncLoader asyncloader){
		super();
		parent = asyncloader;
	}
	/** 完成后传给脚本的编号 */
	public int methodId;
	/** 完成后要通知的脚本实例名，为null时不通知 */
	public String movieName;
	/** 加载请求类型 */
	public byte type;
	/** 请求是否已完成 */
	public boolean done;
	/** 请求ID */
	public int id;
	/** 资源键 */
	public String key;
	/** 原始字节数据 */
	public byte data[];
	/** 解码后的结果对象 */
	public Object result;
}
