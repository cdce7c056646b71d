package com.tordetix.map;

import com.tordetix.gui.widget.Actor;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

/**
 * 在地图层上绘制的数字或文本对象。
 * <p>
 * 按 type 选择绘制方式：0=数字，1、2=文本（两者只在最后一个布尔参数上不同）。
 * 存在偏移数组时，按当前帧累加坐标偏移。
 */
public final class Sprite{
	
	// ==================== 精灵属性字段 ====================
	
	/** 所属的Actor对象 */
	public Actor owner;
    
    /** 渲染类型：0=数字 1、2=文本 */
    public byte type;
    
    public int stepX;
    /** 显示的文本内容 */
    public String name;
    
    public int value;
    
    /** 当前帧索引 */
    public int frameIndex;
    
    /** 数字绘制方式，为0时使用不带此参数的绘制方法 */
    public int transform;

    // ==================== 帧动画字段 ====================
    
    /** 绘制颜色（数字时为字形组序号），也参与相等性判断 */
    public int color;
    
    public int stepCount;
    
    public long timestamp;
    
    public int frameCount;
    
    public ScriptInterpreter2 script;
    
    /** 附加数据 */
    public Object payload;
    
    // ==================== 高级渲染字段 ====================
    
    public int frameTotal;
    public int stepSize;
    public int stepY;
    public int rise;
	public int duration;
	public boolean moving;
	public int delay;

	/** 累计的X偏移 */
	public int offsetX;
	/** 累计的Y偏移 */
	public int offsetY;
	/** 逐帧偏移表，每帧两个字节(x, y) */
	public byte[] offsets;
	public int event;
	/** Updates to wait before the effect starts. */
	public int startDelay;
	/** Draw pass: 2 draws beneath the parts, 0 and 3 go to the draw queue. */
	public int pass;
    
    /**
     * 创建Sprite实例，绑定到指定的所有者Actor。
     *
     * @param owner      所属的Actor对象
     * @param alignMode  数字绘制方式
     */
    public Sprite(Actor owner, int alignMode){
    	super();
    	this.owner = owner;
    	this.payload = null;
    	this.transform = alignMode;
    }
   
    /**
     * 精灵相等性判断。
     * <p>
     * 对方类型非0，且类型(type)、名称(name)和颜色(color)均相同时返回true。
     *
     * @param obj 待比较的对象（应为Sprite实例）
     * @return 如果类型、名称和颜色均匹配则返回true
     */
    @Override
    public final boolean equals(final Object obj){
    	// Equal only when both sprites have the same non-zero type, the same name and the same
    	// color. A type 0 sprite never equals anything, and a sprite with a null name never equals
    	// anything.
    	Sprite other = (Sprite)obj;
        return other.type!=0&&type==other.type&&name!=null
                &&name.equals(other.name)&&color==other.color;
    }

    public int group;

	/**
	 * 根据精灵类型绘制到画布。
	 * <p>
	 * 渲染模式：
	 * <ul>
	 *   <li>type=0: 数字绘制，根据transform选择重载</li>
	 *   <li>type=1: 文本绘制(最后参数false)</li>
	 *   <li>type=2: 文本绘制(最后参数true)</li>
	 * </ul>
	 * 如果偏移数组存在，后两个参数固定为0和100，并按当前帧累加偏移后从坐标中减去。
	 *
	 * @param canvas   画布对象
	 * @param drawX    绘制X坐标
	 * @param drawY    绘制Y坐标
	 * @param value    绘制的数值
	 * @param riseHeight  传给绘制方法的第一个附加参数
	 * @param risePercent  传给绘制方法的第二个附加参数
	 */
	public final void draw(GameCanvas canvas, int drawX, int drawY, int value, int riseHeight, int risePercent){
		// With an offset table, the caller's two extra arguments are ignored and replaced by 0 and
		// 100.
		if(offsets!=null){
			riseHeight=0;
			risePercent=100;
			// Each call adds the pair for frame frameIndex-1, so the offset keeps growing across
			// calls. For example, frameIndex 3 reads bytes 4 and 5. The table needs at least
			// 2*frameIndex bytes.
			if(frameIndex>0){
				this.offsetX += offsets[(frameIndex - 1) << 1];
				this.offsetY += offsets[((frameIndex - 1) << 1) + 1];
			}
			drawX -= this.offsetX;
			drawY -= this.offsetY;
		}
		// Any type other than 0, 1 or 2 draws nothing.
		switch (type){
			case 0:
				if (transform==0)
					TextPainter.drawNumberWithOffset(canvas, drawX, drawY, value, color,riseHeight,risePercent);
				else
					TextPainter.drawNumberAligned(canvas, drawX, drawY, value, transform, color,riseHeight,risePercent);
			  break;
			case 1:
				TextPainter.drawTextAligned(canvas, drawX, drawY, name, color,riseHeight,risePercent,false);
			  break;
			case 2:
				TextPainter.drawTextAligned(canvas, drawX, drawY, name, color,riseHeight,risePercent,true);
			  break;
		}
	}
}
