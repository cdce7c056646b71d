/*
 * Runs loading work on a background thread. Callers submit requests into queue, and run() moves
 * them, under the waiting lock, into waiting or completed while recording each one in results by
 * id. On each pass the thread handles one waiting request by its type: asset bytes, cached
 * resources, scripts, a map reload or sprite registration. It may then call a script instance
 * named by the request. Types 110 and 111 skip that per-request handling and are applied as a
 * batch by processCompleted(), either when the root screen is dirty or from clearAll(). Callers
 * poll isReady() and collect output through take() or getByKey().
 */
package com.tordetix.loader;

import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.cache.ResourceCache;
import com.tordetix.a.resource.Sprite;
import com.tordetix.a.resource.Section;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.map.level.StageFile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.GameView;

/**
 * 异步资源加载器，在后台线程中处理加载请求。
 * <ul>
 *   <li><b>queue</b> — 新提交的请求</li>
 *   <li><b>waiting</b> — 等待后台线程处理的请求ID</li>
 *   <li><b>completed</b> — 类型110/111的请求ID，由processCompleted()处理</li>
 *   <li><b>results</b> — 请求ID到请求的映射</li>
 *   <li><b>keys</b> — 类型110请求的键到请求ID的映射</li>
 * </ul>
 */
public final class AsyncLoader implements Runnable{
	/** 为每次加载请求分配唯一ID */
    private com.tordetix.util.IdCounter idCounter;
    public static Vector requests = new Vector();
    
	private Vector waiting;
	private Hashtable results;
	private Vector completed;
	private Vector queue;
	private Hashtable keys;
	/**
	 * Set by requestStop(); run() clears it after dropping the type 102 ids from waiting.
	 */
	boolean stopRequested;
	
	public AsyncLoader(){
		super();
		idCounter = new com.tordetix.util.IdCounter();
		waiting = new Vector();
		queue = new Vector();
		results = new Hashtable();
		completed = new Vector();
		keys = new Hashtable();
	}
	
	/** 用当前屏幕的缓冲数据构建StageFile并重新加载状态 */
	private void loadMap() throws IOException{
		// Called from run() for type 6 while the waiting lock is held; it builds a StageFile from
		// the root screen's buffer and takes its mode as the next state.
		com.tordetix.cache2.BaseScreen screen = com.tordetix.game.loop.GameController.instance.getRootScreen();
		if (GameView.useGL)
			TextureCache.releaseGroup("map");
		screen.tileMap = new StageFile(screen.buffer);
		screen.nextState = screen.tileMap.mode;
		screen.buffer = null;
		// Queued requests are moved into waiting or completed before reloadState() runs.
		dispatchQueued();
		screen.reloadState();
		
	}
	
	/**
	 * 处理已完成的请求后清空所有队列和映射。
	 */
	public final void clearAll(){
		// Holding the waiting lock keeps the background loop from touching these collections while
		// they are cleared. Pending 110/111 requests are applied before being discarded, and queue
		// itself is not emptied.
		synchronized(waiting){
			processCompleted();
			waiting.removeAllElements();
			completed.removeAllElements();
			keys.clear();
			results.clear();
		}
	}
	
	/**
	 * 将queue中的请求分配到waiting或completed，并登记到results。
	 */
	private void dispatchQueued(){
		synchronized (queue){
			int size = queue.size();
			for(int i=0;i<size;i++){
				LoadRequest request = (LoadRequest)queue.elementAt(i);
				switch (request.type){
					case 110:
					case 111:
						// Types 110 and 111 skip run()'s switch and wait for processCompleted();
						// only type 110 is indexed by key for getByKey().
						completed.addElement(new Integer(request.id));
						if (request.type==110){
							keys.put(request.key,new Integer(request.id));
						}
						break;
					default:
						waiting.addElement(new Integer(request.id));
					break;
				}
				// Every request, whatever its type, becomes findable by id here.
				results.put(new Integer(request.id),request);
			}
			if (size>0)queue.removeAllElements();
		}
	}
	
	/**
	 * 处理completed列表中的类型110/111请求，然后清空completed和keys。
	 */
	private void processCompleted(){
		int size = completed.size();
		for(int j=0;j<size;j++){
			Integer entry = (Integer)completed.elementAt(j);
			// Type 110 hands its key, data and param to the owning PartitionedCache, and type 111
			// asks it to save; both are then removed from results.
			LoadRequest request = (LoadRequest)results.get(entry);
			switch (request.type){
				case 110:
	    			((PartitionedCache)request.owner).put( request.key, 
	    					request.data,request.param);
	    			results.remove(entry);
	    			request.done = true;
				break;
				case 111:
					((PartitionedCache)request.owner).save();
					results.remove(entry);
	    			request.done = true;
				break;
			}
		}
		// assetLoader is flushed after every batch, even an empty one.
		com.tordetix.game.loop.GameThread.assetLoader.flush();
		// Both collections are emptied after the batch, so a later getByKey() for these keys
		// returns null.
		completed.removeAllElements();
		keys.clear();
	}

	// ==================== 请求方法 ====================
	
	/**
	 * 创建一个加载请求并放入队列等待后台处理。
	 *
	 * @param loaderType 加载类型
	 * @param name       资源键
	 * @param data       原始字节数据
	 * @return 此请求的ID
	 */
	public final int request(byte loaderType, String name, byte data[]){
		return enqueue(loaderType,name,data,null,0);
	}
	/**
	 * 创建一个加载请求并放入队列。
	 * <p>数据只在类型100~102时保留。movieName不为null时，完成后通知对应的脚本实例。*/
	public final int enqueue(byte type,String key,byte data[],String movieName,int methodId){
	    synchronized(queue) {
			LoadRequest request = new LoadRequest(this);
				request.id = idCounter.next();
				request.type = type;
				request.done = false;
				request.key = key;
				request.data = null;
				request.result = null;
				request.owner = null;
				request.movieName = movieName;
				request.methodId = methodId;
    	    // Only types 100 to 102 keep the caller's bytes, which run() decodes; for type 0,
    	    // run() fills data itself.
    	    switch (type){
    		case 100:
    		case 101:
    		case 102:
    		    request.data = data;
    		break;}
    		queue.addElement(request);
    		return request.id;
		}
	}	
	/**
	 * 提交一个类型110的请求，之后由processCompleted()交给target.put()。*/
	public final void requestMapData(PartitionedCache target,String name, byte data[], int priority){
		synchronized (queue){
			LoadRequest request = new LoadRequest(this);
				request.id = idCounter.next();
				request.type = 110;
				request.done = false;
				request.key = name;
				request.data = data;
				request.owner = target;
				request.param = priority;
				queue.addElement(request);
				// Unlike enqueue(), this indexes the request by key and id at once, so getByKey()
				// can find its data before run() dispatches it.
				if (request.type==110){
					keys.put(request.key,new Integer(request.id));
					results.put(new Integer(request.id),request);
				}
		}
	}

	/**
	 * 判断请求是否已完成；reqId为-2时判断completed是否为空。
	 */
	public final boolean isReady(int reqId){
		boolean result=false;
		// Ids absent from results read as not ready, including finished 100–103 and 110/111
		// requests, which are removed from results; any negative id other than -2 gives false.
		if (reqId>=0){
			LoadRequest request = (LoadRequest)(results.get(new Integer(reqId)));
			if (request!=null)
				result = request.done;
		}
		else if (reqId==-2){
			// With -2, true means no 110/111 batch is waiting for processCompleted(); requests
			// still in queue are not counted.
			result = completed.size()<=0;
		}
		return result;
	}

	/**
	 * 通过键取得类型110请求的数据。*/
	public final byte[] getByKey(String key){
		byte[] data = null;
		Integer reqId = (Integer)keys.get(key);
		if (reqId!=null) {
		LoadRequest request = (LoadRequest)(results.get(reqId));
			data = request.data;
		}
		return data;
	}

	/**
	 * 取得请求的资源键。
	 */
	public final String getName(int reqId){
	    LoadRequest request = (LoadRequest)(results.get(new Integer(reqId)));
		return request!=null?request.key:null;
	}
	
	/**
	 * 要求后台线程从waiting中移除所有类型102的请求。
	 */
	public final void requestStop(){
		stopRequested = true;
	}
	
	/**
	 * 取出请求结果并移除该请求。
	 */
	public final Object take(int reqId){
		// The entry is removed for any type, but only type 0 (raw bytes) and types 1 and 2 (loaded
		// resource) return a value; the others give null.
		LoadRequest request = (LoadRequest) (results.get(new Integer(reqId)));
		if (request != null) {
			results.remove(new Integer(reqId));
			switch (request.type) {
			case 0:
				return request.data;
			case 1:
			
			case 2:
				return request.result;
			}
		}
		return null;
	}
	
	/**
	 * 后台线程主循环——不断从waiting队列获取请求并按类型分发处理。
	 */
	public final void run(){
		while (com.tordetix.game.loop.GameController.running){
			try {
				Vector kept;
				synchronized(waiting){
					dispatchQueued();
					// A stop drops every type 102 id still waiting and keeps the other ids in
					// their order; the dropped entries stay in results.
					if(stopRequested){
						int size = waiting.size();
						if (size>0){
							kept = new Vector();
							for(int j=0;j<size;j++){
								Integer requestId = (Integer)waiting.elementAt(j);
								if (((LoadRequest)results.get(requestId)).type!=102){
									kept.addElement(requestId);
								}
							}
							waiting = kept;
						}
						stopRequested = false;
					}
					// 从waiting队列取出首个请求并分发
					if (waiting.size()>0){
						// Only the head request is handled on each pass.
						Integer requestId = (Integer)waiting.firstElement();
						LoadRequest request = (LoadRequest)results.get(requestId);
						switch (request.type){
							case 0:
								request.data = com.tordetix.game.loop.GameThread.assetLoader.load(request.key);
								request.done = true;
							break;
							case 1:
								request.result = ResourceCache.load(request.key,false);
								request.done = true;
							break;
							case 2:
								request.result = ResourceCache.load(request.key,true);
								request.done = true;
							break;
							case 3:
							    // Type 3 loads a script resource and reports the key's heap handle
							    // and the load result to the listener's LoadEtfEnd1 export while
							    // holding the engine's monitor.
							    int loadResult = com.tordetix.script.ResourceCache.load(request.key,(byte)0);
							    MovieInstance listener = com.tordetix.game.loop.GameController.instance.getRootScreen().listener;
							    if(listener!=null) {
							      ScriptInterpreter engine = listener.engine;
							
							      synchronized(engine) {
							        int[] args = new int[]{
							          ScriptInterpreter.addHeapObject(request.key), 
							          loadResult
							        };
							        engine.callExport("LoadEtfEnd1",  args);
							      }
							    }
							    request.done=true;
							    break;
							case 4:
							    request.done=true;
							    break;
							case 6:
								try {
									// If loadMap() throws, the trace is printed and done stays
									// false, yet the request is still removed from waiting below.
									loadMap();
									request.done = true;
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							break;
							case 7:
							  com.tordetix.game.loop.GameController.instance.getRootScreen().reloadState();
							   request.done = true;
							   break;
							case 100:
								// The Sprite constructor that takes a byte flag is used only when
								// isUnavailable(key) and doubleScale both hold.
								if (com.tordetix.cache2.GameConfig.isUnavailable(request.key)){
									if (com.tordetix.cache2.GameConfig.doubleScale){
										request.result = new Sprite(request.data,(byte)0);
									} else {
										request.result = new Sprite(request.data);
									}
								} else {
									request.result = new Sprite(request.data);
								}
								ResourceCache.register(request.key, (Sprite)request.result);
								// For types 100 to 102 the output goes to ResourceCache and the
								// results entry is dropped, so take() returns nothing for them.
								results.remove(requestId);
								request.done = true;
							break;
							case 101:
								ResourceCache.register(request.key, SpriteSheet.load(request.key,request.data));
								results.remove(requestId);
								request.done = true;
							break;
							case 102:
								Section section = new Section();
								section.load(request.key, request.data);
								ResourceCache.register(request.key, section);
								results.remove(requestId);
								request.done = true;
							break;
							case 103:
								com.tordetix.game.loop.GameThread.assetLoader.remove(request.key);
								results.remove(requestId);
								request.done = true;
							break;
						}
						// The head is removed whatever its type, so an unknown type is discarded
						// with done still false.
						waiting.removeElementAt(0);
						// 通知请求指定的脚本实例
						if (request.movieName!=null){
			                // The script method gets the key's heap handle only after the request
			                // has left waiting.
			                MovieInstance movie = com.tordetix.script.ResourceCache.findEntry(request.movieName);
			                if(movie!=null){
			                	movie.engine.run(request.methodId, new int[]{ScriptInterpreter.addHeapObject(request.key)});
					    	}
			            }
					}
					// Batched 110/111 work runs only while the root screen is dirty; otherwise the
					// thread sleeps 5 ms while work is waiting, or 10 ms when idle.
					if (completed.size()>0&&com.tordetix.game.loop.GameController.instance.getRootScreen().dirty){
						processCompleted();
					}
					else if (waiting.size()>0) {
						Thread.sleep(5L);
					}
					else {
						if (com.tordetix.game.loop.GameThread.resetRequested){
							// When the loader is idle and a reset is requested, threads waiting on
							// this loader's monitor are woken.
							synchronized(this){
								this.notify();
							}
					    }
						Thread.sleep(10L);
					}
				}
			}
			catch(Exception exception){
				// An exception ends only the current pass; the loop keeps going while the
				// controller is running.
				exception.printStackTrace();
			}
		}
	}

}
