/*
 * Finds a USB device with a fixed vendor and product ID, asks for permission to use it, opens it,
 * claims its first interface and picks two endpoints, then moves raw byte buffers over them.
 * initReaderDevice runs enumerateDevice, findInterface, openDevice and assignEndpoint in that
 * order. Each step clears the shared deviceStatus flag on entry and sets it only on success, and
 * the next step runs only while the flag is true. usbTransfer relies on the connection and
 * endpoints this sequence stores in fields, so it must follow an initReaderDevice call that
 * returned 0.
 */
package com.mireto.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class ReaderDevice {
	private UsbManager myUsbManager ; 
	private UsbDevice myUsbDevice ; 
	private UsbInterface myInterface ;
	public UsbDeviceConnection myDeviceConnection ;
	
	    private final int VendorID = 0x0471;
	    private final int  ProductID = 0x0666;  
	    /**
	     * Because each setup step resets this to false on entry, a true left by an earlier step
	     * cannot make a later failed step look successful.
	     */
	    private boolean  deviceStatus = false;
		private UsbEndpoint epOut ;
		private UsbEndpoint epIn ;   
		private static final String ACTION_USB_PERMISSION ="com.mireto.lib.USB_PERMISSION";
		Activity myactivity ;
		
	
		    /**
		     * Endpoint 3 of the claimed interface is used for sending and endpoint 2 for
		     * receiving; deviceStatus ends true only when both are assigned.
		     */
		    private void  assignEndpoint( )  
		    {  
		    deviceStatus = false;  
		    if (myInterface.getEndpoint(3) != null) {  
		      epOut = myInterface.getEndpoint(3);
		      
		    } else {  
		    	deviceStatus = false;  
		    	return ; 
		    } 
		    
		    if (myInterface.getEndpoint(2) != null) {
		      epIn = myInterface.getEndpoint(2);
		      deviceStatus = true;
		      return;
		    } else {
		    	deviceStatus = false;
		    	return ;
	    	}  
		  }
		    
		    private void openDevice()  
		    {
		      deviceStatus = false;
		      if (myInterface != null)
		      {
		        UsbDeviceConnection conn = null;
		        // Permission is only requested, asynchronously, in enumerateDevice; if it has not
		        // been granted yet, conn stays null and initReaderDevice returns -3.
		        if (myUsbManager.hasPermission(myUsbDevice)) {
		          conn = myUsbManager.openDevice(myUsbDevice);
		        }    
		        if (conn == null) {
		        	deviceStatus = false;
		        	return;
		        }    
		        // With force true the kernel driver is detached if needed; on failure the
		        // connection is closed so no half-open handle is left in myDeviceConnection.
		        if (conn.claimInterface(myInterface, true))
		        {
		          myDeviceConnection = conn;
		          deviceStatus = true;
		        } else {
		        	deviceStatus = false;
		          conn.close();
		        }
		      }
		    }
		    
		    private void findInterface()  
		    {
		      deviceStatus = false;
		      if(myUsbDevice!=null)
		      {	 
			      // Only interface 0 is used; openDevice claims it and assignEndpoint reads its
			      // endpoints.
			      UsbInterface intf = myUsbDevice.getInterface(0);
			      myInterface = intf;
			      deviceStatus = true;   
		      }
		      else
		      {
		    	  deviceStatus = false;
		      }
		    }

		    private void enumerateDevice()  
		    {
		    	deviceStatus = false;
		      if (myUsbManager == null) {	
		    	  deviceStatus = false;
		    	  return ;
		      }
		      PendingIntent permissionIntent = PendingIntent.getBroadcast(myactivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
		      HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();      
		      if (!deviceList.isEmpty()) {
		    	StringBuffer sb = new StringBuffer();
		        // Every listed device is checked; if several match the IDs, the last one in the
		        // map's iteration order is kept.
		        for (UsbDevice device : deviceList.values()) {
		          sb.append(device.toString());
		          sb.append("\n");
		         if (device.getVendorId() != VendorID || device.getProductId() != ProductID) 
		          {		        
		        	 continue;  
		          }    
                             myUsbDevice = device;
                             deviceStatus = true; 
		        }
		        // requestPermission returns at once and the answer comes later as a broadcast of
		        // ACTION_USB_PERMISSION, which nothing here waits for; with no match a short toast
		        // is shown and deviceStatus stays false.
		        if(myUsbDevice!=null)
                               myUsbManager.requestPermission(myUsbDevice, permissionIntent);
		        else 
		        	Toast.makeText(myactivity, "usbDevice null", Toast.LENGTH_SHORT).show();
		        
		      }else{ 			      
		        deviceStatus = false;  
		      }
		      
		    }
		    
			 /**
			  * Builds lowercase hex, two characters per byte: the high-nibble test pads with a
			  * leading 0, so 0x0A gives "0a" and 0x00 gives "00", while the &0xFF drops the sign
			  * extension of the char cast, so 0x9F gives "9f".
			  */
			 String get_recv_data_str(byte[] rcv_buff ,int len)	{		
			        StringBuffer sb = new StringBuffer();		    
			        for (int i = 0; i < len; ++i)
			        {
			        	char cTemp = 0;
			        	cTemp = (char)rcv_buff[i];
				    if ((cTemp&0xF0) == 0)
				    {
				        sb.append(0);
				    }
				    sb.append(Integer.toHexString(cTemp&0xFF));
			        }
			        return sb.toString();
			   }
		    
		    /**
		     * flags 0 writes len bytes on epOut and returns the bulkTransfer result; any other
		     * value reads into dataBuff from epIn. Both directions log the bytes as hex.
		     */
		    public int usbTransfer(int flags, byte[] dataBuff, int len, int timeoutMillis)
		    {
		      int rc =0;
		      if (flags == 0)
		      {
		    	  String s = get_recv_data_str(dataBuff,len);
		    	  Log.v("myNDKjni","==>"+s);
		    	return myDeviceConnection.bulkTransfer(epOut, dataBuff, len, timeoutMillis);
		      }
		      
		      // rc is the byte count read, or negative on failure; a negative rc makes the logged
		      // hex empty and is returned unchanged.
		      rc = myDeviceConnection.bulkTransfer(epIn, dataBuff, len, timeoutMillis);
		      String s = get_recv_data_str(dataBuff,rc);
		      Log.v("myNDKjni","<=="+s);
		      
		      return rc;
		    }
		    
		    /**
		     * Returns 0 when all four steps succeed, otherwise the failing step: -1 no matching
		     * device, -2 no device for the interface, -3 open or claim failed, -4 endpoints not
		     * assigned.
		     */
		    public int initReaderDevice(Activity mactivity)
		    {
		    	int rc = 0;
		    	myUsbManager = (UsbManager)mactivity.getSystemService(Context.USB_SERVICE);
		    	myactivity = mactivity;
		    	enumerateDevice();
		    	if (deviceStatus == true)
		    	{
		    		findInterface();
		    		if (deviceStatus == true)
		    		{
		    			openDevice();
		    			if (deviceStatus == true)
		    			{
		    				assignEndpoint( );
		    				if (deviceStatus == true)
		    				{
		    					return 0;
		    				}
		    				else return -4 ;
		    			}
		    			else return -3 ;
		    		}
		    		else return -2;
		    	}
		    	else return -1;
		    	    	
		    }
}
