/*
 * Builds the per-map view state from a MapData: tile indices from the owner's layers, a
 * sprite-sheet array shared by all instances, and a passability grid at half-tile resolution read
 * from a .mc resource chosen by the root screen's state. All setup happens in the constructor,
 * inside one try, so a failure part way leaves the later fields at their defaults. The queries
 * then turn pixel coordinates into grid cells: isPassable and isBlocked divide by the half-tile
 * size to index flagGrid as [row][column], while toTileX and toTileY divide by the full tile size.
 * The static fields are overwritten by every new instance.
 */
package com.tordetix.map;

import com.tordetix.game.loop.GameController;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.map.level.MapData;
import com.tordetix.map.level.StageFile;
import com.tordetix.map.level.TileSet;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

/**
 * 地图瓦片视图。
 * <p>
 * 保存瓦片集、瓦片索引和通行标志网格；非GL模式下预分配覆盖视口的缓冲图像。
 */
public final class TileGrid{
	// ==================== 共享瓦片资源 ====================
	
	/** 所有TileGrid实例共用的精灵表数组 */
	public static SpriteSheet[] tileSets = null;
	
	/** 构造时从GameController取得的地图加载器 */
	public static MapLoader currentLoader;
	/** 为true时重新获取精灵表 */
	public static boolean firstLoad = true;
	
	// ==================== 实例瓦片索引数据 ====================
	
	/** 由地图数据计算出的瓦片索引 */
	public int[][] tileIndex = null;
	
	// ==================== 实例通行数据 ====================
	
	public boolean dirty = true;
	
	/** 半瓦片尺寸的通行标志网格 */
	public byte[][] flagGrid = null;
	
	/** 用于生成标志网格的原始数据 */
	public byte[] mapData = null;
	
	// ==================== 实例瓦片层与渲染缓冲 ====================
	
	/** 瓦片层数组 */
	public TileSet[] layers = null;
	
	/** 为true时（且非GL模式）分配缓冲图像 */
	public boolean useBuffer = true;
	
	public boolean repaintBuffer = true;
	
	/** 缓冲区域列数 */
	public int gridCols;
	
	/** 缓冲区域行数 */
	public int gridRows;
	
	/** 预分配的缓冲渲染图像 */
	public Image buffer = null;
	
	/** 缓冲图像的画布上下文 */
	public GameCanvas canvas = null;
	
	/** 缓冲区域的像素宽度，= gridCols × 瓦片宽 */
	public int pixelW;
	
	/** 缓冲区域的像素高度，= gridRows × 瓦片高 */
	public int pixelH;
	
	/** 瓦片宽度 */
	public int tileW;
	
	/** 瓦片高度 */
	public int tileH;
	
	/** 地图列数 */
	public int cols;
	
	/** 地图行数 */
	public int rows;
	
	/** 瓦片半宽度 = tileW >> 1 */
	public int halfTileW;
	
	/** 瓦片半高度 = tileH >> 1 */
	public int halfTileH;
	
	/** 标志网格列数 = cols×2 */
	public int tileAreaW;
	
	/** 标志网格行数 = rows×2 */
	public int tileAreaH;
	
	/** 底层地图数据对象 */
	public MapData source;
	
	// ==================== 构造函数 ====================
	
	/**
	 * 创建TileGrid渲染实例。
	 * <p>
	 * 初始化流程：
	 * <ol>
	 *   <li>拷贝瓦片尺寸，计算瓦片索引</li>
	 *   <li>首次加载时获取精灵表</li>
	 *   <li>确定网格维度，预计算半尺寸和标志网格尺寸</li>
	 *   <li>读取当前状态对应的 .mc 数据并生成通行标志网格</li>
	 *   <li>若不使用GL且useBuffer为true，预分配缓冲Image和画布</li>
	 * </ol>
	 *
	 * @param source  地图数据对象
	 */
	public TileGrid(MapData source){
		super();
		// Stored before the try, so getWidth and getHeight report the map size even when a later
		// step throws.
		this.source = source;
		// The loader is static and is replaced on every construction, so the most recently built
		// view sets it.
		currentLoader = GameController.instance.createMapLoader();
		firstLoad = true;
		try{
				// tileW and tileH feed the half sizes, the buffer size and every coordinate
				// conversion; if either is 0, the viewport division below throws and the outer
				// catch ends construction with no buffer.
				tileW = source.owner.sizeX;
				tileH = source.owner.sizeY;
				layers = source.owner.getLayers();
				// The layers must be fetched on the line above before the indices can be computed,
				// and dirty is cleared only once this returns.
				tileIndex = source.computeTiles(layers);
				dirty = false;
			    // 首次加载时获取精灵表
		if(firstLoad){
					tileSets = source.owner.getSpriteSets();
			firstLoad = false;
		}
				// Columns are taken from the first row's length. If this throws, the outer catch
				// leaves the remaining fields at their defaults.
				cols = source.tileData[0].length;
				rows = source.tileData.length;
				// The right shift rounds down, so a 15 px tile gives a half-width of 7; a tile
				// size below 2 makes these 0, and isPassable and isBlocked then throw
				// ArithmeticException.
				halfTileW = tileW >> 1;
				halfTileH = tileH >> 1;
				// The flag grid is twice as fine as the tile grid, so a 40x30 tile map gives an
				// 80x60 grid.
				tileAreaW = cols << 1;
				tileAreaH = rows << 1;
				try{
					if(source.owner!=null){
						// Only the low four bits of the state id choose the file, e.g. state 0x23
						// reads "3.mc".
						mapData = (byte[])source.owner.lookup((GameController.instance.getRootScreen().stateId&15)+".mc");
					}
				    // This has its own catch, so a failed flag-grid read still lets the buffer
				    // allocation below go ahead.
				    flagGrid = StageFile.readChunks(mapData, tileAreaH, tileAreaW);
				}catch(Exception e){e.printStackTrace();}
				// The class is final and nothing earlier in the constructor changes useBuffer, so
				// it still holds its initial true here and only GameView.useGL decides whether a
				// buffer is made.
				if (!GameView.useGL && useBuffer){	
					// One spare tile, plus another when the view is not a multiple of the tile
					// size. With 16 px tiles, 240 gives 16 columns and 250 gives 17.
					gridCols = MapView.viewWidth/tileW + 1;
					gridRows = MapView.viewHeight/tileH + 1;
					if (MapView.viewWidth%tileW != 0)
						gridCols++;
					if (MapView.viewHeight%tileH != 0)
						gridRows++;
					// 预分配缓冲渲染图像
				pixelW = gridCols * tileW;
				// For example, 17 columns of 16 px give a 272 px wide buffer.
				pixelH = gridRows * tileH;
					buffer = Image.createBlank(pixelW, pixelH);
					// canvas is the drawing context of this image, so anything painted through it
					// lands in buffer.
					canvas = buffer.getGraphics();
					repaintBuffer = true;
			} }catch(Exception e){e.printStackTrace();}
	}
	
	// ==================== 存取方法 ====================
	
	/**
	 * 获取地图高度。
	 *
	 * @return source的height，若source为null则返回MapView.viewHeight
	 */
	public final int getHeight(){
		if (source==null){
			return MapView.viewHeight;
		}
		return source.height;
	}

	/**
	 * Division truncates toward zero, so x from 0 to tileW-1 gives column 0, and so does x from
	 * -(tileW-1) to -1; callers must reject negative coordinates themselves.
	 */
	public final int toTileX(int x){return x/tileW;}
	
	/**
	 * 判断指定坐标处是否可通行。
	 * <p>
	 * 将像素坐标映射到半尺寸网格坐标，从flagGrid中读取字节，
	 * 检查bit 1（值为2）。坐标超出范围或为负值返回false。
	 *
	 * @param x 像素X坐标
	 * @param y 像素Y坐标
	 * @return 该坐标处半尺寸网格为可通行返回true
	 */
	public final boolean isPassable(int x, int y){
		// Integer division truncates toward zero, so x between -halfTileW and 0 maps to column 0.
		int gridX = x/halfTileW;
		// Rows come from y and form the first index of flagGrid, so flagGrid.length bounds gridY
		// and flagGrid[0].length bounds gridX; a null or empty flagGrid throws here instead of
		// returning false.
		int gridY = y/halfTileH;
	    
	  	// Bit value 2 marks a passable half-tile. Cells outside the grid count as not passable.
	  	return (gridX>=0&&gridX<flagGrid[0].length)&&
		    	  (gridY>=0&&gridY<flagGrid.length)&&
		        (flagGrid[gridY][gridX]&2)!=0;
	}
	/**
	 * 检查指定矩形区域。
	 * <p>
	 * 区域超出地图边界，或区域内有任一半尺寸网格单元与flagMask按位与为0时，
	 * 返回true；所有单元格都含有flagMask中的位时返回false。
	 *
	 * @param areaX  矩形区域左上角X坐标
	 * @param areaY  矩形区域左上角Y坐标
	 * @param areaW  矩形区域宽度（像素）
	 * @param areaH  矩形区域高度（像素）
	 * @param flagMask  待匹配的标志位
	 * @return 越界或存在不满足标志的单元格时返回true
	 */
	public final boolean isBlocked(int areaX, int areaY, int areaW, int areaH, byte flagMask){
		// Starts as true so that an area outside the map, or the first cell that fails the mask,
		// returns true at once.
		boolean haveObstacle = true;
		// 判断区域是否在地图边界内
		if(areaX>=0&&areaY>=0&&
				areaX+areaW<=source.width&&areaY+areaH<=source.height){
			// 计算区域在半尺寸网格上的起止坐标
			int startGridX = areaX/halfTileW;
			// The -1 keeps an area that ends exactly on a cell edge out of the next cell. With x
			// 0, width 16 and half-width 8, only cells 0 and 1 are checked.
			int endGridX = (areaX+areaW-1)/halfTileW;
			// Rows use the half height the same way: y 4 with height 10 and half-height 8 covers
			// rows 0 and 1, since (4+10-1)/8 = 1.
			int startGridY = areaY/halfTileH;
			int endGridY = (areaY+areaH-1)/halfTileH;
			// 遍历每个半尺寸网格单元格进行标志检查
			for(int gy=startGridY;gy<=endGridY;++gy){
		      	// The bounds test uses source.width and source.height, so this relies on flagGrid
		      	// covering the whole map, that is 2 × cols by 2 × rows cells.
		      	for(int gx=startGridX;gx<=endGridX;++gx){
		      	// 当前单元格不满足标志
		      	if((flagGrid[gy][gx]&flagMask)==0)
		      		return haveObstacle;
		      	}
		  	}
		    // 所有单元格均满足，无障碍
		    haveObstacle = false;
		}
		// A zero width or height can leave the loops empty, and the area is then reported as not
		// blocked; at x 8 with width 0 and half-width 8, the start is column 1 and the end is
		// column 0.
		return haveObstacle;
	}
	/**
	 * 获取地图宽度。
	 *
	 * @return source的width，若source为null则返回MapView.viewWidth
	 */
	public final int getWidth(){
		if (source==null){
			return MapView.viewWidth;
		}
		return source.width;
	}
	/**
	 * 将像素Y坐标转换为瓦片行索引。
	 *
	 * @param y 像素Y坐标
	 * @return 瓦片行索引
	 */
	public final int toTileY(int y){
	    return y/tileH;
	}
}
