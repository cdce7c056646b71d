/*
 * Keeps a push session with a server and handles its messages, using a small SQLite name/value
 * table to persist the server address, channel and device id. Each constructor opens the database
 * first, because host() reads it to pick the address before the connection is built. Incoming
 * messages reach onRecvMessage, which records the time and then, by command byte, switches server,
 * sends a join with the stored channel and device id, answers a ping, or broadcasts a notification
 * and acknowledges it. info, err, onConnected and onDisconnect are empty public hooks that a
 * subclass can override.
 */
package com.brarivia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.InetAddress;

public class APNSAgent {
	private static final String DOMAIN_NAME = "push-notification.example";
	private APNSConnection _mConnection;

	/**
	 * 存储管理
	 */
	private static final String CFG_TBL_NAME = "config";
	private static final String CFG_TBL_COL_NAME = "name";
	private static final String CFG_TBL_COL_VALUE = "val";
	private DatabaseHelper _dbHelper;
	private SQLiteDatabase _config_db;

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
			super(context, name, cursorFactory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + CFG_TBL_NAME + " ("
			+ CFG_TBL_COL_NAME + " VARCHAR," 
			+ CFG_TBL_COL_VALUE + " VARCHAR"
			+ ");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}

	private void init_host_db(Context ctx) {
		_dbHelper = new DatabaseHelper(ctx, "apns_config.db", null, 1);
		_config_db = _dbHelper.getWritableDatabase();
	}
	
	protected String read_config(String name) {
		String val = null;
		String[] projection = new String[] {
				CFG_TBL_COL_NAME,
				CFG_TBL_COL_VALUE,
		};
		// The name is bound as a query argument. When several rows match, only the first is read,
		// and a name with no row yields null.
		Cursor cursor = _config_db.query(CFG_TBL_NAME, projection, CFG_TBL_COL_NAME + "=?", new String[] {name}, null, null, null);
		if (cursor.getCount() > 0) {
			int columnIndex = cursor.getColumnIndex(CFG_TBL_COL_VALUE);
			cursor.moveToPosition(0);
			val = cursor.getString(columnIndex);
		}
		cursor.close();
		return val;
	}
	
	protected void store_config(String name, String val) {
		// replace any earlier value, read_config only sees the first row
		_config_db.delete(CFG_TBL_NAME, CFG_TBL_COL_NAME + "=?", new String[] {name});
		ContentValues values = new ContentValues();
		values.put(CFG_TBL_COL_NAME, name);
		values.put(CFG_TBL_COL_VALUE, val);
		_config_db.insert(CFG_TBL_NAME, null, values);
	}
	
	/**
	 * Uses the stored "serv_ip" when there is one. Otherwise it resolves the domain and saves the
	 * result, so later calls skip the lookup. If resolution throws, a fixed address is returned
	 * but not stored, so the next call tries the lookup again.
	 */
	protected String host() {
		String serv_ip = read_config("serv_ip");
		if (serv_ip == null) {
			try {
				InetAddress addr = InetAddress.getByName(DOMAIN_NAME);
				serv_ip = addr.getHostAddress();
				store_host(serv_ip);
			} catch (Exception e) {
				serv_ip = "203.0.113.10";
			}
		}
		return serv_ip;
	}
	
	protected void store_host(String ip) {
		if (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			store_config("serv_ip", ip);
		}
	}
	
	protected String chanel() {
		return read_config("ch");
	}
	
	protected void store_chanel(String ch) {
		store_config("ch", ch);
	}
	
	protected String dev() {
		return read_config("devId");
	}
	
	protected void store_dev(String dev) {
		store_config("devId", dev);
	}
	
	protected int port() {
		return 1885;
	}

	
	public APNSAgent(Context ctx) {
		init_host_db(ctx);
		_mConnection = new APNSConnection(host(), port());
		_mConnection.setAgent(this);
		_mContext = ctx;
	}
	
	/**
	 * ch and devId are saved before the connection exists, so a later join request from the server
	 * can read them back. A null or empty value goes to err and leaves any earlier stored value in
	 * place.
	 */
	public APNSAgent(Context ctx, String ch, String devId) {
		init_host_db(ctx);
		if (ch != null && !ch.isEmpty())
			store_chanel(ch);
		else
			err(new Exception("argument error"));
		if (devId != null && !devId.isEmpty())
			store_dev(devId);
		else
			err(new Exception("argument error"));
		
		_mConnection = new APNSConnection(host(), port());
		_mConnection.setAgent(this);
		_mContext = ctx;
	}
	
	/**
	 * 连接
	 */
	public void doConnect() {
		// Closing first means a repeated call drops the current link before opening a new one.
		// Connect failures go to err instead of propagating to the caller.
		_mConnection.close();
		try {
			_mConnection.connect();
		} catch (Exception e) {
			err(e);
		}
	}
	
	/**
	 * 已连接？
	 */
	public boolean connected() {
		return _mConnection.isConnected();
	}
	
	/**
	 * 注册到服务器
	 */
	protected void join(String ch, String devId) {
		// Blocks carry the channel first, then the device id.
		String[] BLKS = { ch, devId };
		APNSMessage joinMsg = new APNSMessage((byte) -15, (byte) 0, BLKS);
		_mConnection.send(joinMsg);
		this.info("APNSAgent: registe:" + ch + " " + devId);
	}
	
	protected void echo() {
		APNSMessage msgPong = new APNSMessage((byte) -14, (byte) 0, null);
		_mConnection.send(msgPong);
	}
	
	public void info(String msg) {
	}
	
	public void err(Exception e) {
	}

	private Context _mContext;
	private long _last_ts = 0;
	
	/**
	 * 时间戳?
	 */
	public long ts() {
		return _last_ts;
	}
	/**
	 * 处理到来消息
	 */
	public void onRecvMessage(APNSMessage msg) {
		// Set for every message whatever its command, so ts() returns the time of the last
		// received message in milliseconds, or 0 before any has arrived.
		_last_ts = System.currentTimeMillis();
		
		byte cmd = msg.cmd();
		// redirect to another server
		if (cmd == 15) {
			// The connection uses this host even when store_host rejects it as not dotted-numeric;
			// only the persisted value is filtered.
			String newHost = msg.blocks()[0];
			this.store_host(newHost);
			info("APNSAgent: recv redirect message:" + newHost);
			_mConnection.close();
			// The replacement is given this agent before connecting, as in the constructors, so
			// its callbacks still reach this object.
			_mConnection = new APNSConnection(newHost, port());
			_mConnection.setAgent(this);
			try {
				_mConnection.connect();
			} catch (Exception e) {
				info("can't connect:" + e.getMessage());
			}
		}

		// server asks to join
		if (cmd == 1) {
			String ch = chanel();
			String devId = dev();
			info("APNSAgent: recv join message");
			if (ch == null || devId == null)
				err(new Exception("can't read ch or devId"));
			join(ch, devId);
		}

		// ping
		if (cmd == 2) {
			this.echo();
		}
		// notification
		if (cmd == 3) {
			String[] data = msg.blocks();
			if (data != null && data.length > 0) {
				
				Intent intent = new Intent("com.apnsd.APNService.NOTIFICATION");
				// Only the first block is forwarded. The acknowledgement below is sent whether or
				// not there was any data.
				intent.putExtra("data", data[0]);
				_mContext.sendBroadcast(intent);
			}
			APNSMessage msgAck = new APNSMessage((byte) -13, (byte) 0, null);
			_mConnection.send(msgAck);
		}

	}
	
	public void onConnected() {
	}
	
	public void onDisconnect() {
	}
	
	/**
	 * 关闭
	 */
	public void shutdown() {
		_mConnection.close();
	}
}
