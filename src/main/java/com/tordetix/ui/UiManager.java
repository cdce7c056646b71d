/*
 * Single shared manager that registers UI components with a movie instance, tears them down and
 * tracks pointer input. register issues ids from an IdCounter and stores each component in
 * mi.variables under its id. findNode maps a script handle back to that id through a record.
 * unregister removes children first, detaches the component, fixes layer state, runs its remove
 * handler and drops it from the display list and variables. handleEvent keeps the current and
 * previous pointer points and a pressed flag.
 */
package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.a.c.dispatch.Dispatcher;
import com.tordetix.a.c.dispatch.EntryTable;
import com.tordetix.midi.event.ControlChangeEvent;
import com.tordetix.midi.event.EventSequence;
import com.tordetix.a.c.geometry.Point;
import com.tordetix.util.IdCounter;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;

public final class UiManager {
	public static UiManager instance = null;
	
	public static UiManager getInstance()
	{
		// Created lazily on the first call.
		if (instance == null){
			instance = new UiManager();
		}
		return instance;
	}
	
	private UiManager()
	{
		// The field initialisers have already run. The constructor replaces idSource, eventQueue
		// and dispatcher with fresh instances.
		currPoint.originX = prevPoint.originX = 0;
		currPoint.originY = prevPoint.originY = 0;
		pressed = false;
		graphics = null;
		idSource = new IdCounter();
		eventQueue = new EventSequence();
		dispatcher = new Dispatcher();
	}
	
	public static Component findNode(MovieInstance mi, int id)
	{
		// Zero means no node. A nonzero handle must resolve to an int array whose entry 1 is the
		// component's registered id.
		if (id != 0){
			int[] record = (int[])mi.engine.resolveValue(id);
			if (record != null)
				return (Component)mi.variables.get(new Integer(record[1]));
		}
		return null;
	}

	/**
	 * Register a component with the movie instance and assign its state
	 */
	public final void register(MovieInstance mi, Component c)
	{
		EntryTable table;


		// Each registered component gets the next id from idSource, and that id keys it in
		// mi.variables. The state is looked up by component type, and only when a table exists.
		c.setIndex(idSource.next());
		
		if (c != null)
			mi.variables.put(new Integer(c.getIndex()), c); 
		
		table = this.dispatcher.getTable();

		// The anchor comes from the dispatcher's table entry for the component's type, and is set
		// only when a table exists.
		if (table != null)
			c.setAnchor(table.findEntry(c.getType()));
	}

	public final void unregister(MovieInstance mi, Component c)
	{
		if (c.isContainer()){
			Container cc = (Container)c;	
			// Always unregisters child 0, relying on each recursive call to remove that child from
			// cc through removeChild. The starting count fixes how many times the loop runs.
			for (int nRem = cc.getChildCount(); nRem > 0; nRem--)
				unregister(mi, cc.getChild(0));

		}

		c.detach();

		/**
		 * reset z order
		 */

		LayerRoot root = c.getRoot();
		if (root != null){			
			// The root's pressed reference is cleared so that it no longer points at the removed
			// component.
			if (root.getPressed() == c)
				root.clearPressed();
			
			root.resetLayers();
		}
		   
		Container parent = c.getParentNode();
		if (parent != null){
			parent.removeChild(c);
		}

		int handler = c.getRemoveHandler();
		ScriptInterpreter2 engine = mi.engine;
		// The props are stored with the interpreter to get a handle, which becomes the handler's
		// only argument. The handler runs only when both values are nonzero.
		int propsHandle = ScriptInterpreter.storeObject(c.props);
		
		if (handler != 0 && propsHandle != 0){ 
			int[] args = new int[1];
			args[0] = propsHandle; 
			
			c.clearZ();			
			mi.engine.run(handler, args);
		}

		if (c != null){
			mi.displayList.removeElement(c);
			mi.variables.remove(new Integer(c.getIndex()));
			
			// Disposes the component's own canvas when it has one, and clears the reference.
			if (c.graphics != null){
				c.graphics.dispose();
				c.graphics = null;
			}
		   
		}
	}
	
	public final GameCanvas getGraphics()
	{
		return graphics;
	}
	
	public final void setGraphics(GameCanvas g)
	{
		if (graphics != g){
			
			graphics = g;
			if (font != null)
				graphics.setFont(font);

		}
	}

	/**
	 * Get event queue
	 */
	public final EventSequence getEventQueue()
	{
		return eventQueue;
	}

	public final Point getCurrentPoint()
	{
		return currPoint;
	}
	
	/**
	 * Input events: remember previous and current point and the pressed state
	 */
	public final void handleEvent(ControlChangeEvent e)
	{
		int ox;int oy;
		Point p = e.getData();

		
		ox = currPoint.originX;
		oy = currPoint.originY;

		// The old current point becomes the previous point before the event's point is copied in,
		// so the two always hold the last two events.
		prevPoint.originX = ox;
		prevPoint.originY = oy;
		
		ox = p.originX;
		oy = p.originY;
		
		currPoint.originX = ox;
		currPoint.originY = oy;

		int type = e.getType();
		
		// A type of 144 sets pressed and 160 clears it. Any other value leaves it unchanged.
		switch (type){
		
			case 144:
				pressed = true;
				break;
			case 160:
				pressed = false;
				break;

		}
		
	}

	private Font font; 
	Dispatcher dispatcher = new Dispatcher();
	private IdCounter idSource = new IdCounter();

	private Point prevPoint = new Point((byte) 0);

	private Point currPoint = new Point((byte) 0);

	private GameCanvas graphics;

	private boolean pressed = false;
	private EventSequence eventQueue;
	
}
