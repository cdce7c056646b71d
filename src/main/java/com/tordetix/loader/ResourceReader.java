/*
 * Reads a whole classpath resource into a byte array, resolving it from the root by prefixing "/".
 */
package com.tordetix.loader;

import java.io.InputStream;

/**
 * 资源文件读取工具类，从类路径读取资源。
 */
public final class ResourceReader{
	
	/**
	 * 按资源路径读取文件全部字节。
	 *
	 * @param path  资源相对路径（不含前导/）
	 * @return 文件字节数组，未找到或读取失败时返回null
	 */
	public static byte[] readResource(String path){
    	byte[] data = null;
    	InputStream stream = null;
    	try{
    		stream = com.tordetix.game.loop.GameController.instance.getClass().getResourceAsStream("/"+path);
    		if (stream!=null){
    			data = com.tordetix.util.ByteReader.readAll(stream);
    		}
    	}catch (Exception e){
    	} finally{
    	  	// A read failure leaves data null, and a close failure is ignored, so bytes already
    	  	// read are still returned.
    	  	try {
    	  		if (stream!=null)
    	  			stream.close();
    	  		stream = null;
    	  	} catch (Exception e) {
    	  }
    	}
    	return data;
    }
}
