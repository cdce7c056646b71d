package com.tordetix.map;

import com.tordetix.droid.atlas.QuadBatch;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.droid.atlas.TextureImage;
import com.tordetix.game.loop.GameController;
import com.tordetix.util.PacketSender;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

/**
 * 地图背景图的加载器。
 * <p>
 * 最近创建的实例保存在静态字段{@link #current}中。
 * 构造时按当前状态生成图像名并从缓存中取图像数据；
 * 缓存中没有时交给{@link PacketSender}，数据之后通过{@link #setData(byte[])}传入。
 * GL模式下还会创建纹理和{@link QuadBatch}。
 * <p>
 * 子类需实现{@link #render(GameCanvas)}完成实际渲染。调用{@link #release()}释放地图资源。
 */
public abstract class MapLoader{
	/** 最近创建的实例，供{@link #setData(byte[])}使用 */
	public static MapLoader current = null;
	/** 地图图像是否已完成解码 */
	public static boolean loaded = false;
	/** GL模式下纹理条目的名称 */
	protected String mapName;
	/** 地图图像的像素宽度 */
	protected int mapWidth;
	/** 地图图像的像素高度 */
	protected int mapHeight;
	/** GL模式下的批量渲染对象 */
	protected QuadBatch batch;
	/** 解码后的地图图像 */
	protected Image image = null;
	/** The image name asked from the server, whose packet 101 goes to {@link #setData(byte[])}. */
	public String asked;

	/**
	 * 构造地图加载器并检查是否需要加载地图数据。
	 * <p>
	 * 将{@link #current}指向当前实例。当前无图像且有状态时，
	 * 从缓存读取地图字节数据；缓存中没有时交给PacketSender。
	 */
	public MapLoader(){
		// Set before any loading, so a later setData reaches the newest loader.
		current = this;
		if (image == null && GameController.instance.getRootScreen() != null && GameController.instance.getRootScreen()
				.state != null){
			String map = currentMapName();
			// On a cache hit the image is decoded now. On a miss the name goes to PacketSender and
			// the data arrives through setData.
			byte[] imgData = com.tordetix.game.loop.GameThread.assetLoader.load(map);
			if (imgData == null)
				PacketSender.sendText(asked = map);
			else
				load(imgData);
		}
	}

	/**
	 * 构建当前地图图像的文件名。
	 * <p>
	 * 格式为 {@code (stateId>>4)_(stateId&15).png}。
	 *
	 * @return 地图图像文件名
	 */
	public static String currentMapName(){
	       // High bits, an underscore, then the low four bits: stateId 0x23 gives "2_3.png".
	       return String.valueOf(GameController.instance.getRootScreen().stateId>>4)+"_"+
	               String.valueOf(GameController.instance.getRootScreen().stateId&15)+".png";
	}
	   
	/**
	 * 通过当前实例设置地图字节数据并解码。
	 *
	 * @param data 地图图像原始字节数据
	 */
	public static void setData(byte[] data){
		// current is null until a loader has been constructed, so this must not be called before
		// then.
		current.load(data);
	}
	
	/**
	 * 不执行任何操作。
	 */
	public static void reset(){
	}

	/**
	 * 从原始字节数据解码地图图像，GL模式下同时创建纹理。
	 * <p>
	 * 解码流程：
	 * <ol>
	 *   <li>GL模式下先释放旧纹理</li>
	 *   <li>通过{@link Image#createFromBytes(byte[], int)}创建Image</li>
	 *   <li>记录mapWidth和mapHeight</li>
	 *   <li>GL模式下创建纹理并初始化{@link QuadBatch}</li>
	 *   <li>置loaded=true</li>
	 * </ol>
	 *
	 * @param imgData 地图图像原始字节数据
	 */
	private void load(byte[] imgData){
		// Releases the old texture entry while mapName still names it; mapName is overwritten
		// below.
		if(GameView.useGL)
			release();
		image = Image.createFromBytes(imgData, imgData.length);
		mapWidth = image.getWidth();
		mapHeight = image.getHeight();
		if(GameView.useGL){
			int[][] uvData = new int[1][];
			this.mapName = currentMapName();
			this.batch = new QuadBatch(
					TextureCache.getTexture("map", currentMapName(),
							new TextureImage[] { new TextureImage(image.getBitmap(), imgData) },uvData), 1);
			// uvData[0] is read after getTexture, which must fill it. The image is drawn as one
			// quad.
			batch.addQuad(uvData[0][0], uvData[0][1], uvData[0][2], uvData[0][3]);
		}
		// loaded is static, so it reflects the latest decode of any loader.
		loaded = true;
	}
	/**
	 * 将地图渲染到指定画布。由子类实现。
	 *
	 * @param canvas 目标画布
	 */
	public abstract void render(GameCanvas canvas);
	/**
	 * 释放地图图像资源。
	 * <p>
	 * GL模式且Image非空时，释放"map"组中的纹理条目，并将image置null。
	 */
	public final void release(){
		// Outside GL mode the image is kept.
		if (GameView.useGL && image != null){
			TextureCache.releaseEntry("map", mapName);
			image = null;
		}
	}}
