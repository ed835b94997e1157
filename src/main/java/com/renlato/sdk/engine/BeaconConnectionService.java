/*
 * Keeps one GATT connection to a beacon and reads or writes its configuration through it. The
 * constructor resolves the device by MAC address and connects, and from then on _GattCallback
 * drives the flow: a connection starts service discovery, and discovery sets the beacon type,
 * fills the characteristic map, reports it, then either asks for a token or starts ReadConfig.
 * ReadConfig and WirteConfig each run an AsyncTask that issues one GATT request per mapped
 * characteristic, spaced by _Interval, and records each in a BeaconReadWriteNote. The read and
 * write callbacks update that note and report completion once IsOk holds. Each call to
 * _ConfigCallBack is posted to the activity's UI thread, while _ConnectState, _Beacon, the map and
 * the notes are shared without locking between the binder callback thread, the task threads and
 * callers.
 */
package com.renlato.sdk.engine;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.util.Log;

import com.renlato.sdk.base.Beacon.Beacon;
import com.renlato.sdk.base.Beacon.BeaconType;
import com.renlato.sdk.base.BeaconConnectState;
import com.renlato.sdk.base.CharacteristicHashMap;
import com.renlato.sdk.base.CharacteristicType;
import com.renlato.sdk.common.StringConvertUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeaconConnectionService
{
	/**
	 * Written by the constructor, the GATT callback and DisConnection; SetToken, ReadConfig,
	 * WirteConfig and IsNeedToken act only while it is Connected.
	 */
	public BeaconConnectState _ConnectState;
		
	/**
	 * Compared with each discovered service's UUID string in onServicesDiscovered; a match with
	 * this one selects BC01 and a match with _ServiceUUID_2 selects BC02.
	 */
	private final String _ServiceUUID = "";
	private final String _ServiceUUID_2 = "";
	
	/**
	 * A separate Beacon built in the constructor from the caller's MAC address and name; each
	 * successful read replaces it with the result of SetItemValue.
	 */
	private Beacon _Beacon;
	private BluetoothGatt _BluetoothGatt;
	private List<BluetoothGattService> _ServiceList; 
	private CharacteristicHashMap _CharacteristicHashMap;
	
	
	private IBeaconConfigCallBack _ConfigCallBack;	
	
	private Activity _thisActivity;
	
	
	/**
	 * Each is replaced by a new note when its operation starts and set to null when its task
	 * reports failure; the GATT callbacks ignore results while the matching note is null or no
	 * longer running.
	 */
	private BeaconReadWriteNote _WriteNote  = null;
	private BeaconReadWriteNote _ReadNote = null;
	
	/**
	 * Pause between consecutive GATT requests in the tasks, because Android accepts only one
	 * outstanding read or write per connection.
	 */
	private long _Interval = 500; // ms
	
	/**
	 * Non-null while a task is in flight, which makes WirteConfig and ReadConfig return without
	 * starting another; onPostExecute clears it.
	 */
	WriteConfigTask writeConfigTask = null;
	ReadConfigTask readConfigTask = null;
	
	
	
	 private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback()
	{
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState)
		{
			Log.i("onConnectionStateChange", "");
			
			switch (newState)
			{
			case BluetoothProfile.STATE_CONNECTED:
				Log.i("onConnectionStateChange", "");
				
				// The state must be Connected before discovery finishes, because IsNeedToken and
				// ReadConfig check it from onServicesDiscovered.
				_ConnectState = BeaconConnectState.Connected;				
				gatt.discoverServices();
				
				_thisActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_ConfigCallBack != null){
							_ConfigCallBack.OnConnected(_Beacon);
						 }
					}
				});
				break;
			case BluetoothProfile.STATE_CONNECTING:
				Log.i("onConnectionStateChange", "");	
				_ConnectState = BeaconConnectState.Connecting;	
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.i("onConnectionStateChange", "");
				_ConnectState = BeaconConnectState.NoConnect;
				// Releases the GATT client once the link is down; DisConnection only requests the
				// disconnect, and the cleanup happens here.
				gatt.close();
				gatt = null;
				
				_thisActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_ConfigCallBack != null){
							_ConfigCallBack.OnDisConnected();
						 }
					}
				});
				
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				Log.i("onConnectionStateChange", "");	
				_ConnectState = BeaconConnectState.DisConnecting;	
				break;

			}
			super.onConnectionStateChange(gatt, status, newState);
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			 // 当远程蓝牙设备被探测到某个服务时，回调该函数；When the remote Bluetooth equipment is detected to one of the services and this function is invoked
			Log.i("onServicesDiscovered", "");
			// On a failed discovery the loop is skipped, but OnServicesed still fires below with
			// the type and map left as they were.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				try
				{

					String messages = "" + _Beacon.UUID + "";

					_ServiceList = gatt.getServices();
					messages += "" + _ServiceList.size()+ "\n";
					for (int i = 0; i < _ServiceList.size(); i++)
					{
						BluetoothGattService theService = _ServiceList.get(i);
						 
						String serviceName = theService.getUuid().toString();
						
						// A BC02 match replaces the map with one built for that type; a BC01 match
						// keeps the default map created in the constructor.
						if(serviceName.equals(_ServiceUUID)){
							_Beacon.BType = BeaconType.BC01;
						}else if(serviceName.equals(_ServiceUUID_2)){
							_Beacon.BType = BeaconType.BC02;
							_CharacteristicHashMap = new CharacteristicHashMap(BeaconType.BC02);
						}
						
						// The per-service text only feeds the log line below and affects no state.
						String msg = "" + serviceName + " -----\n";
						List<BluetoothGattCharacteristic> characterList = theService.getCharacteristics();
						msg += "\u9417\u7470\u7ddbCharacteristic UUID List\u951b\u6b55n";
						for (int j = 0; j < characterList.size(); j++)
						{
							BluetoothGattCharacteristic theCharacter = characterList.get(j);
							msg += "("+(j+1)+""+theCharacter.getUuid();
							
							msg += " --> Value\u951b\ufffd"+StringConvertUtil.bytesToHexString(theCharacter.getValue()) + "\n";
							
							// Only characteristics of the two recognised services enter the map;
							// those of other services are just logged.
							if(serviceName.equals(_ServiceUUID)){
								Log.i("onServicesDiscovered", ""+ theCharacter.getUuid());						
								_CharacteristicHashMap.Set(theCharacter);
							}else if(serviceName.equals(_ServiceUUID_2)){
								Log.i("onServicesDiscovered", ""+ theCharacter.getUuid());						
								_CharacteristicHashMap.Set(theCharacter);
							}							
						}
						msg += "\n\n";
						messages += msg;
					}
					messages += "" + _Beacon.UUID + "";
					Log.i("onServicesDiscovered",  messages);
					
					
				} catch (Exception ex)
				{
					// The exception is swallowed so that OnServicesed and the token or read step
					// below still run.
					Log.e("onServicesDiscovered", "" + ex.toString());
				}
			} 
			
			_thisActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(_ConfigCallBack != null){
						_ConfigCallBack.OnServicesed(_Beacon.BType,_CharacteristicHashMap);
					 }
				}
			});
			
			// IsNeedToken is true for BC02 or when a Token characteristic is mapped; in that case
			// reading waits until a token write succeeds, and onCharacteristicWrite then calls
			// ReadConfig.
			boolean isNeed = IsNeedToken();
			if(!isNeed){
				ReadConfig();
			}
			 
			super.onServicesDiscovered(gatt, status);
		}
		
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i("onCharacteristicRead", "" + characteristic.getUuid().toString());
			// Reads that arrive without an active, running read note, such as after a failed read
			// task, change nothing.
			if(status == BluetoothGatt.GATT_SUCCESS && _ReadNote != null && _ReadNote.isRun){
				
				CharacteristicType type = _CharacteristicHashMap.GetType(characteristic.getUuid());
				_ReadNote.Update(characteristic.getUuid().toString());
				byte[] val = characteristic.getValue();
				try
				{
					// The returned beacon replaces _Beacon, so the next read result is applied to
					// the beacon this one produced.
					_Beacon = BeaconCharacteristicHandle.SetItemValue(_Beacon,
							type, _CharacteristicHashMap._BeaconType, val);
					// Clearing isRun once the note reports complete makes OnReaded(…, true) fire
					// only once per ReadConfig call.
					if(_ReadNote.IsOk(_Beacon.BType,false)){
						_ReadNote.isRun = false;
						
						_thisActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(_ConfigCallBack != null){
									_ConfigCallBack.OnReaded(_Beacon,true);
								 }
							}
						});
					}
				} catch (Exception ex)
				{					
					Log.e("ReadConfig", "" + ex.toString());
				}
			}
			super.onCharacteristicRead(gatt, characteristic, status);
		}
		
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status)
		{
			Log.i("onCharacteristicWrite", "" + characteristic.getUuid().toString());
			if(status == BluetoothGatt.GATT_SUCCESS){
				// With no write note, a successful write to the Token characteristic is taken as
				// the token write from SetToken or SetTokenDefault and starts reading the
				// configuration.
				if(_WriteNote == null){	
					CharacteristicType type = _CharacteristicHashMap.GetType(characteristic.getUuid());
					if(type == CharacteristicType.Token){
						ReadConfig();
					}
				}
				
				// Same completion rule as reads: each acknowledged UUID updates the note, and
				// OnWriteCallBack fires once when IsOk(type, true) first holds.
				if(_WriteNote != null && _WriteNote.isRun){
					
					_WriteNote.Update(characteristic.getUuid().toString());
					if(_WriteNote.IsOk(_Beacon.BType,true)){
						_WriteNote.isRun = false;
						_thisActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(_ConfigCallBack != null){
									_ConfigCallBack.OnWriteCallBack();
								 }
							}
						});
					}
				}
			}
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
		
	}; 
	
	
	
	/**
	 * Throws when there is no adapter or no device for the MAC address; otherwise connectGatt with
	 * autoConnect false tries a direct connection, and every result arrives through _GattCallback.
	 */
	public BeaconConnectionService(Activity activity,Beacon beacon,IBeaconConfigCallBack configCallBack) throws Exception{
		_CharacteristicHashMap  = new CharacteristicHashMap();
		_Beacon = new Beacon();
		_Beacon.MacAddress = beacon.MacAddress;	
		_Beacon.Name = beacon.Name;
		
		_ConfigCallBack = configCallBack;
		_ConnectState  =  BeaconConnectState.Connecting;
		_thisActivity = activity;
		
		boolean isAutoConnect = false;
		if(BluetoothServer.Bluetooth_Adapter != null){
			_Beacon.Device =  BluetoothServer.Bluetooth_Adapter.getRemoteDevice(_Beacon.MacAddress);	
			BluetoothServer.Bluetooth_Adapter.stopLeScan(null);
		}
		if(_Beacon.Device ==null){
			throw new Exception("");
		}
		_BluetoothGatt =  _Beacon.Device.connectGatt(_thisActivity, isAutoConnect, _GattCallback);	
		
	}
	
	
	
	
	/**
	 * cancel(true) interrupts the worker thread, which wakes a task blocked in Thread.sleep
	 * between requests.
	 */
	private void TaskFlush(){
		if (writeConfigTask != null && writeConfigTask.isCancelled() == false){
			writeConfigTask.cancel(true);
		}
		if (readConfigTask != null && readConfigTask.isCancelled() == false){
			readConfigTask.cancel(true);
		}
	}
	
	/**
	 * disconnect() is asynchronous, so the state here is only DisConnecting; NoConnect, close()
	 * and OnDisConnected follow in the STATE_DISCONNECTED callback.
	 */
	public void DisConnection(){
		try
		{
			TaskFlush();
			if(_BluetoothGatt != null){
				_BluetoothGatt.disconnect();
				_ConnectState  =  BeaconConnectState.DisConnecting;
			}			
			Log.i("DisConnection", "");
		}catch (Exception ex)
		{
			Log.e("DisConnection", "" + ex.toString());
		}
	}
	
	
	/**
	 * Ignored unless connected and given a characteristic; the write result comes back through
	 * onCharacteristicWrite, where a Token-type characteristic with no write note starts
	 * ReadConfig.
	 */
	public void SetTokenDefault(BluetoothGattCharacteristic theCharacteristic){
		try
		{
			if(_ConnectState == BeaconConnectState.Connected)
			{
			  if(theCharacteristic != null){
			    byte[] bytes = StringConvertUtil.hexStringToBytes("");
			    theCharacteristic.setValue(bytes);
			    _BluetoothGatt.writeCharacteristic(theCharacteristic);
			  }
			}
		}catch (Exception ex)
		{
			Log.e("SetToken", "" + ex.toString());
		}
	}
	
	
	
	
	/**
	 * Writes the token to each map entry keyed Token, and only while connected. BC01 pads it to
	 * six characters and prefixes each with "0", so "123456" becomes the hex string "010203040506"
	 * before conversion; BC02 pads to twelve characters and sends their character bytes.
	 */
	public void SetToken(String token){
		try
		{
			if(_ConnectState == BeaconConnectState.Connected)
			{
				  Iterator iter = _CharacteristicHashMap.GetObject().entrySet().iterator();
				  while(iter.hasNext())
				  {
				   Map.Entry entry = (Map.Entry) iter.next();
				   CharacteristicType key = (CharacteristicType)entry.getKey();
				   BluetoothGattCharacteristic val = (BluetoothGattCharacteristic)entry.getValue();
				   if(key == CharacteristicType.Token){
					  if(val != null){
						  byte[] bytes = null;
						   if(_Beacon.BType == BeaconType.BC01){
							   String strToken = StringConvertUtil.PadLeft(token,6);
							   String hexUint8 = "";
							   // each token character becomes one byte "0x"
							   for(int i = 0; i < strToken.length(); i++){
								  hexUint8 +="0"+ strToken.substring(i, i+1);
							   }
							   bytes = StringConvertUtil.hexStringToBytes(hexUint8); 
						   }
						   else if(_Beacon.BType == BeaconType.BC02){
							   bytes = StringConvertUtil.PadLeft(token,12).getBytes();
						   }
						   if(bytes != null){
							   val.setValue(bytes);
							   Log.i("SetToken", ""+bytes.length );
						   }
						  _BluetoothGatt.writeCharacteristic(val);
					  }
				  }
				  }
			}			
		}catch (Exception ex)
		{
			Log.e("SetToken", "" + ex.toString());
		}
	}
	
	
	/**
	 * Returns without a callback when not connected or while a write task runs. OnWrited reports
	 * whether requests were issued, and OnWriteCallBack later reports that the note is complete.
	 */
	public void WirteConfig(Beacon newBeacon){
		if(_ConnectState != BeaconConnectState.Connected || writeConfigTask != null){
			 return;
		 }	
		 _WriteNote  = new BeaconReadWriteNote();
		 writeConfigTask = new WriteConfigTask(newBeacon);
		 writeConfigTask.execute();
		
     }
   
	
	/**
	 * Returns without a callback when not connected or while a read task runs; success is reported
	 * by onCharacteristicRead and failure by the task's onPostExecute.
	 */
	public void ReadConfig(){
		if(_ConnectState != BeaconConnectState.Connected || readConfigTask != null){
			 return;
		 }	
		 _ReadNote  = new BeaconReadWriteNote();
		 readConfigTask = new ReadConfigTask();
		 readConfigTask.execute();
		
     }
	
	
	
	/**
	 * For BC02 it returns true without posting OnNeedToken; only a mapped, non-null Token
	 * characteristic posts it. When not connected it returns false, and the ReadConfig that
	 * follows then also returns at once.
	 */
	private boolean IsNeedToken(){
		try
		{
		  if(_ConnectState == BeaconConnectState.Connected)
		  {
			  if(_Beacon.BType == BeaconType.BC02){
				  return true;
			  }
			  Iterator iter = _CharacteristicHashMap.GetObject().entrySet().iterator();
			  while(iter.hasNext())
			  {
			   Map.Entry entry = (Map.Entry) iter.next();
			   CharacteristicType key = (CharacteristicType)entry.getKey();
			   BluetoothGattCharacteristic val = (BluetoothGattCharacteristic)entry.getValue();
			   if(key == CharacteristicType.Token){
				  if(val != null){
					  Log.i("IsNeedToken", "");
					  
					  _thisActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(_ConfigCallBack != null){
									_ConfigCallBack.OnNeedToken();
								 }
							}
						});
					  
					  return true;
				  }
			  }
		   }			
		}
		
		}catch (Exception ex)
		{
			Log.e("IsNeedToken", "" + ex.toString());
		}		
		return false;
	};
	
	
	
	private class WriteConfigTask extends AsyncTask<Void, Integer, Integer>
	{
		private Beacon _WriteBeacon;
		WriteConfigTask(Beacon beacon){
			 this._WriteBeacon = beacon;
	   	}
	    @Override
	    protected void onPreExecute()
	    {
	    }
	    
	    /**
	     * Counts entries with the same test doInBackground uses before writing, so TotalCount
	     * equals the writes the loop will issue unless GetItemValue throws; if the outer loop
	     * fails, it falls back to SizeIsNotNull.
	     */
	    public int GetWriteCount(){
			try
			{
				int count = 0;
			  Iterator iter = _CharacteristicHashMap.GetObject().entrySet().iterator();
			  while(iter.hasNext())
			  {
			   Map.Entry entry = (Map.Entry) iter.next();
			   CharacteristicType key = (CharacteristicType)entry.getKey();
			   BluetoothGattCharacteristic val = (BluetoothGattCharacteristic)entry.getValue();
			   if(val != null){			
					 try
					  {
						  byte[] bytes = BeaconCharacteristicHandle.GetItemValue(_WriteBeacon,
									key, _Beacon.BType);
						  if(bytes != null){
							  count++;
						  }
					  } catch (Exception ex)
					  {
						  Log.e("GetWriteCount", "" + ex.toString());
					  }
			   }
		   }
		   return count;
		}catch (Exception ex)
		{
			  return _CharacteristicHashMap.SizeIsNotNull();
		}
	}
	    
	    
		@Override
		protected Integer doInBackground(Void... params)
		{
			 int index = 0;
			try
			{			  
			  
			   Iterator iter = _CharacteristicHashMap.GetObject().entrySet().iterator();
			   if(_WriteNote == null) return index;
			   // Set before any write is issued, since write acknowledgements can reach the note
			   // while this loop is still running.
			   _WriteNote.TotalCount = GetWriteCount();
			   while(iter.hasNext())
			   {
			    Map.Entry entry = (Map.Entry) iter.next();
			    CharacteristicType key = (CharacteristicType)entry.getKey();
			    BluetoothGattCharacteristic val = (BluetoothGattCharacteristic)entry.getValue();
			    if(val != null){
			    	 try
					  {
						  byte[] bytes = BeaconCharacteristicHandle.GetItemValue(_WriteBeacon,
									key, _Beacon.BType);
						  if(bytes != null){
							  Log.i("WirteConfig", ""+ key.toString());
							  val.setValue(bytes);
							  _BluetoothGatt.writeCharacteristic(val);
							  _WriteNote.Add(val.getUuid().toString());
							  // The pause comes after each issued write that is not the last
							  // entry, even when the remaining entries produce no bytes.
							  if(iter.hasNext()){	
								  Thread.sleep(_Interval); 
							  } 
							  index++; 
						  }
					  } catch (Exception ex)
					  {
						  Log.e("WirteConfig", "" + ex.toString());
					  }
			    }
			   }			
			}catch (Exception ex)
			{
				Log.e("WirteConfig", "" + ex.toString());
				// -1 marks a failure outside the per-entry handling and, like 0, is reported as a
				// failed write.
				index = -1;
			}
			return index;
		}

		@Override
		protected void onPostExecute(Integer integer)
	    {	 
			
			// 0 or -1 drops the note so that late write acknowledgements are ignored.
			// onPostExecute already runs on the UI thread, so runOnUiThread calls the callback at
			// once.
			if(integer <= 0){
				_WriteNote = null;
				
				_thisActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_ConfigCallBack != null){
							_ConfigCallBack.OnWrited(false);
						 }
					}
				});
				
			}else{
				_thisActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_ConfigCallBack != null){
							_ConfigCallBack.OnWrited(true);
						 }
					}
				});
			}
			
			// Clearing the field lets the next WirteConfig start a task.
			writeConfigTask = null;
	    }
		 
	    @Override
	    protected void onProgressUpdate(Integer... values)
	    {		
	    	
	    }		

	}
	
	
	
	private class ReadConfigTask extends AsyncTask<Void, Integer, Integer>
	{
		private Beacon _ReadBeacon;
		ReadConfigTask(){
			 this._ReadBeacon = _Beacon;
	   	}
	    @Override
	    protected void onPreExecute()
	    {
	    }
	    
		@Override
		protected Integer doInBackground(Void... params)
		{
			 int index = 0;
			try
			{			  
			  
			   Iterator iter = _CharacteristicHashMap.GetObject().entrySet().iterator();
			   if(_ReadNote == null) return index;
			   // Taken from the map before any read is issued, for the same reason as the write
			   // task's TotalCount.
			   _ReadNote.TotalCount = _CharacteristicHashMap.SizeIsNotNull();
			   while(iter.hasNext())
			   {
			    Map.Entry entry = (Map.Entry) iter.next();
			    CharacteristicType key = (CharacteristicType)entry.getKey();
			    BluetoothGattCharacteristic val = (BluetoothGattCharacteristic)entry.getValue();
			    if(val != null){
		    		  // Unlike the write task, there is no per-entry catch, so an interrupted
		    		  // sleep or any other exception ends the loop and returns -1.
		    		  _BluetoothGatt.readCharacteristic(val);
					  _ReadNote.Add(val.getUuid().toString());
					  if(iter.hasNext()){	
						  Thread.sleep(_Interval); 
					  } 
					  index++; 
			    }
			   }			
			}catch (Exception ex)
			{
				Log.e("ReadConfig", "" + ex.toString());
				index = -1;
			}
			return index;
		}

		@Override
		protected void onPostExecute(Integer integer)
	    {
			 // Success sends nothing here; OnReaded(beacon, true) comes from onCharacteristicRead
			 // once the note is complete.
			 if(integer <= 0){
				 _ReadNote = null;
				 _thisActivity.runOnUiThread(new Runnable()
				 {
					public void run()
					{
						if(_ConfigCallBack != null){
							_ConfigCallBack.OnReaded(null,false);
						}
					}
				 });
			 }
			 readConfigTask = null;
	    }
		 
	    @Override
	    protected void onProgressUpdate(Integer... values)
	    {		
	    	
	    }		

	}
	
}
