package com.tordetix.map;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.util.TextPainter;

import java.util.Vector;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * 延迟绘制命令队列。
 * <p>
 * 每个DrawQueue对象表示一个延迟绘制命令，包含渲染类型、数据、
 * 位置坐标、锚点和层号。命令放入两个静态队列之一，由<code>flush()</code>统一执行。
 * <p>
 * 渲染类型：type=0(文本，data=String)、type=1(data=Sprite)、
 * type=2(data=AnimatedSprite)、type=3(data=com.tordetix.a.resource.Sprite)。
 */
public final class DrawQueue{

	public int extra;
	/** 普通队列：flush时按layer筛选绘制，然后清空 */
	private static Vector buf = new Vector();
	
	/** 后置队列：在buf之后全部绘制，然后清空 */
	private static Vector low = new Vector();
	
	/** 渲染类型 */
	public int type;
	/** 渲染数据 */
	public Object data;
	/** 目标X坐标 */
	public int x;
	/** 目标Y坐标 */
	public int y;
	/** 附加参数：文本时为颜色 */
	public int param;
	/** 锚点 */
	public int mode;
	/** 渲染层号 */
	public int layer;
	/** 文本是否使用描边绘制 */
	public boolean outlined;
	
	// ==================== 静态工厂方法 ====================
	/**
	 * 添加一个文本绘制命令。
	 *
	 * @param text  文本内容
	 * @param x     绘制X坐标
	 * @param y     绘制Y坐标
	 * @param color 文本颜色
	 * @param outlined true=描边绘制
	 * @param drawLast true=放入low队列，false=放入buf队列
	 * @param layer 层号
	 */
	public static void addText(String text, int x, int y, int color, boolean outlined,boolean drawLast, int layer){
	    DrawQueue element = new DrawQueue();
	    	element.type = 0;
	    	element.data = text;
	        element.x = x;
	        element.y = y;
	        element.param = color;
	        element.extra = 0;
	        element.mode = 36;
	        element.outlined = outlined;
	        element.layer = layer;
	        if (drawLast){
	        	low.addElement(element);
	        }else{
	        	buf.addElement(element);
	        }
	}
	/**
	 * 添加一个Animation绘制命令。
	 *
	 * @param image  动画对象
	 * @param color  传给绘制方法的参数
	 * @param x      绘制X坐标
	 * @param y      绘制Y坐标
	 * @param drawLast  true=放入low队列，false=放入buf队列
	 */
	public static void addItem(com.tordetix.a.resource.Sprite image, int color, int x, int y, boolean drawLast){
	    DrawQueue command = new DrawQueue();
	    command.type = 3;
	    command.data = image;
	    command.x = x;
	    command.y = y;
	    command.param = color;
	    command.mode = 6;
	        if (drawLast){
	        	low.addElement(command);
	        }else{
	        	buf.addElement(command);
	        }
	}
	/**
	 * 添加一个Sprite绘制命令，总是放入buf队列。
	 *
	 * @param sprite Sprite实例
	 * @param x      渲染X坐标
	 * @param y      渲染Y坐标
	 */
	public static void addSprite(Sprite sprite, int x, int y){
		DrawQueue command = new DrawQueue();
		command.type = 1;
		command.data = sprite;
		command.x = x;
		command.y = y;
		buf.addElement(command);
	}
	/**
	 * 添加一个CachedSprite绘制命令。
	 *
	 * @param sprite 待绘制对象
	 * @param x      绘制X坐标
	 * @param y      绘制Y坐标
	 * @param drawLast true=放入low队列，false=放入buf队列
	 */
	public static void addActor(AnimatedSprite sprite, int x, int y, boolean drawLast){
		DrawQueue command = new DrawQueue();
		command.type = 2;
		command.data = sprite;
		command.x = x;
		command.y = y;
		if (drawLast)
			low.addElement(command);
		else
			buf.addElement(command);
	}
	
	/**
	 * 执行并清空渲染队列。
	 * <p>
	 * 执行流程：
	 * <ol>
	 *   <li>遍历buf队列：upperLayers为false时执行layer&lt;4的命令，为true时执行layer&gt;=4的命令</li>
	 *   <li>清空buf队列</li>
	 *   <li>执行low队列中的全部命令</li>
	 *   <li>清空low队列</li>
	 * </ol>
	 *
	 * @param canvas 渲染目标画布
	 * @param upperLayers  选择buf队列中要执行的层
	 */
	public static void flush(GameCanvas canvas, boolean upperLayers){
		// size is taken first. Commands added to buf while this pass runs are cleared below
		// without being drawn.
		int size = buf.size();
	    for(int i=0;i<size;i++) {
	    	DrawQueue command = (DrawQueue)buf.elementAt(i);
	    	// buf is emptied after either pass, so each command gets only one chance. A layer 5
	    	// command flushed with false is dropped.
	    	if (!upperLayers){
	    		if (command.layer<4){
	    			command.execute(canvas);
	    		}
	    	}else{
	    		if (command.layer>=4){
	    			command.execute(canvas);
	    		}
	    	}
	    }
	    buf.removeAllElements();
		// low always runs after buf, whatever upperLayers says.
		size = low.size();
	    for(int i=0;i<size;i++)
	    	((DrawQueue)low.elementAt(i)).execute(canvas);
	    low.removeAllElements();
	  }
	
	/**
	 * 执行单个绘制命令。
	 * <ul>
	 *   <li>type=0: 文本，outlined时描边绘制，否则设置颜色后绘制</li>
	 *   <li>type=1: Sprite，moving时按帧推进坐标</li>
	 *   <li>type=2: AnimatedSprite</li>
	 *   <li>type=3: com.tordetix.a.resource.Sprite</li>
	 * </ul>
	 *
	 * @param canvas 渲染目标画布
	 */
	private void execute(GameCanvas canvas){
	      Font previousFont;
	      switch(type) {
	        case 3:
	        	((com.tordetix.a.resource.Sprite)data).draw(canvas, param, x, y, 0, mode);
	          break;
	        case 1:
	        	Sprite sprite = ((Sprite)data);
	        	// A moving sprite rises stepCount px and shifts stepCount*stepX px per frame up
	        	// to frameCount, holds for delay frames, then rises stepY per frame. With
	        	// stepCount 2, stepX 1, frameCount 5, delay 3, stepY 4 and frameIndex 10: t=2, x
	        	// += 10, y -= 18.
	        	if (sprite.moving) {
	        		if (sprite.frameIndex > sprite.frameCount) {
		        		if (sprite.frameIndex-sprite.frameCount < sprite.delay) {
		        			// x and y are this command's own fields, so the shifted values are
		        			// what draw receives as this.x and this.y.
		        			x += sprite.frameCount*sprite.stepCount*sprite.stepX;
		        			y -= sprite.frameCount*sprite.stepCount;
		        			// sprite.value is passed as the value argument.
		        			sprite.draw(canvas, this.x, this.y, sprite.value, 0, 0);
		        		}else {
		        			int t = (sprite.frameIndex-sprite.frameCount) - sprite.delay;
		        			x += sprite.frameCount*sprite.stepCount*sprite.stepX;
		        			y -= sprite.frameCount*sprite.stepCount;
		        			y -= t*sprite.stepY;
		        			sprite.draw(canvas, this.x, this.y, sprite.value, 0, 0);
		        		}
	        		}else {
	        			x += sprite.stepCount*sprite.frameIndex*sprite.stepX;
	        			y -= sprite.stepCount*sprite.frameIndex;
	        			sprite.draw(canvas, this.x, this.y, sprite.value, 0, 0);
	        		}
	        	}else {
	            	// sprite.duration is a divisor and must be non-zero. For example,
	            	// frameIndex 3 with duration 6 gives 50.
	            	sprite.draw(canvas, this.x, this.y, sprite.value, sprite.rise, sprite.frameIndex*100/sprite.duration);
	        	}
          break;
	        case 0:
	     		if (outlined){
	     			previousFont = null;
	     			// In GL mode the small font is set only for the outlined draw, then the
	     			// previous font is restored.
	     			if (GameView.useGL){
	     				previousFont = canvas.getFont();
	     				canvas.setFont(TextPainter.smallFont);
		     		}
		     		TextPainter.drawOutlinedText(canvas, (String)data, x, y, param, extra, mode);
		     		if (GameView.useGL)canvas.setFont(previousFont);
	     		} else {
	     			canvas.setColor(param);
	     			TextPainter.drawTextAboveLine(canvas, (String)data, x, y, mode);
	     		}
	          break;
	        case 2:
	        	((AnimatedSprite)data).draw( canvas, x, y);
	          break;
	        default:
	        	break;
	      }
	    }}
