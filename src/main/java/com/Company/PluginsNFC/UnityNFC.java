/*
 * Connects Android NFC to a Unity scene, in the style of the host activity feeding each NFC intent
 * to onIntent. The constructor gets the NFC adapter and registers a Beam callback. onIntent uses
 * the mode set by SetStatus (0 read, 1 write, 2 clear) to read the UID and pages 4–15, write the
 * string from SetWriteTag, or blank those pages. Read results reach Unity through
 * sendPushNotification, which uses the names from SetlistenerGameObjectName, so that setter should
 * run before tags arrive. Page text is encoded and decoded with the charset name from
 * SetCodingType.
 */
package com.Company.PluginsNFC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.charset.Charset;

public class UnityNFC {	
	
	public final static String LOGTAG = "UnityNFC";
	
	//初始化
	public boolean IsInit = false;	
	/**
	 * Stays null when the constructor gets a null argument or the device has no NFC; IsInit
	 * becomes true only after an adapter is found.
	 */
	public NfcAdapter mNfcAdapter = null;	
	//設定變數
	private Activity mActivity = null; 		//Activity 用來呼叫現在運行的 Activity
	private Context mContext = null; 		//Context	用來取得NFC輔助器
	private String listenerGameObjectName 	= ""; //指定傳送畫面物件名	
	private String ReceivingFunName 		= ""; // 指定資訊接收函式名	
	//內部變數
	private String strReadID = "";
	private String strReadTag = "";
	private String strWriteTag = "";	
	//功能變數參數
	private int nStatus = 0;	
	/**
	 * Looked up by Charset.forName on every page read or write, so an unknown name throws there
	 * rather than in SetCodingType.
	 */
	private String strCodingType = "US-ASCII"; // (預設編碼表US-ASCII)=>NFC
	
	//初始化
	public UnityNFC(Activity _Activity, Context _Context)
	{		
		//如果Activity Or Context 為空，直接離開
		if (_Activity == null || _Context == null)
        {
			// Returning here leaves IsInit false and mNfcAdapter null, so GetNFC_DriveStatus
			// reports 0 and onIntent never touches a tag.
			return;
		}
		//如果有，覆寫到mActivity、mContext
		mActivity = _Activity;
		mContext = _Context;
		//允許獲取操作NFC設備(NFC輔助器)
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        //如沒有NFC設備，則退出
        if (mNfcAdapter == null) {
            Log.i(LOGTAG, "This device doesn't support NFC.");
            return;
        }
        IsInit = true;
        
        // Register callback
        NfcAdapter.CreateNdefMessageCallback mCreateNdefMessageCallback = new NfcAdapter.CreateNdefMessageCallback() {
            @Override
            public NdefMessage createNdefMessage(NfcEvent event) {
            	Log.d(LOGTAG, "createNdefMessage");
                // The millisecond timestamp makes each pushed message differ.
                String text = ("Beam me up, Android!\n\n" +
                    "Beam Time: " + System.currentTimeMillis());
                return new NdefMessage(
                    new NdefRecord[] { createMime(
                            "application/vnd.com.example.android.beam", text.getBytes())
                });
            }
        };        
        mNfcAdapter.setNdefPushMessageCallback(mCreateNdefMessageCallback, mActivity);
	}
	
	private NdefRecord createMime(String mimeType, byte[] content ) {
	    Log.d(LOGTAG, "createMime");
	    // A MIME-media record with an empty id; the type bytes come from the MIME string as
	    // US-ASCII.
	    return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(Charset.forName("US-ASCII")), new byte[0], content);
	    }
	
	public void onIntent(Intent intent) {
        //NFC UID Read ( Android Support Tech Type = NfcA NfcB NfcF NfcV |  IsoDep NdefFormatable     )
        if(nStatus == 0) {
			// Runs in mode 0 even when the intent has no tag; a null ID array makes
			// ByteArrayToHexString throw, which readID catches, so Unity still gets "readID_" with
			// an empty value.
			readID(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
        }

        //Get Tag Info ( Write Clear Read )
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);  
		if(tagFromIntent!=null){
			// Tag operations run only when the adapter is enabled (status 2).
			if(GetNFC_DriveStatus() == 2) {
				if(nStatus == 0) {
					readTag(tagFromIntent);
				} else if(nStatus == 1) {
					writeTag(tagFromIntent,strWriteTag);
				} else if(nStatus == 2) {
					clearTag(tagFromIntent);
				} else {
					Log.e(LOGTAG, "nStatus not found : "+nStatus);	
				}
			}
		} else {
			Log.e(LOGTAG, "tagFromIntent == null");			
		}
				
	}
	
	//給 createNdefMessage 使用
	public void processIntent(Intent intent) {
	    Log.d(LOGTAG, "processIntent");
	    // Only one message sent during the beam
	    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
	            NfcAdapter.EXTRA_NDEF_MESSAGES);
	    // Expects the beam intent to carry at least one NDEF message; only its first record's
	    // payload is logged, decoded with the platform default charset.
	    NdefMessage msg = (NdefMessage) rawMsgs[0];
	    Log.d(LOGTAG, new String(msg.getRecords()[0].getPayload()));
	}
	
	
	
	//NFC Read UID
	private void readID(byte[] ReadID)
	{
		strReadID = "";
		try 
		{			
			strReadID = ByteArrayToHexString(ReadID);//Convert Byte to Hexadecimal
		} 
		catch (Exception e) 
		{
		      Log.e(LOGTAG, "Exception ByteArrayToHexString...", e);
		}
		finally 
		{
			sendPushNotification("readID",strReadID);	
		}	
	}
	
	//NFC Read Type 2 Tag
	private void readTag(Tag tag) {            
		Log.d(LOGTAG, "readTag " + tag.toString() );
        // Returns null for tags without MIFARE Ultralight support; in that case nothing is sent to
        // Unity.
        MifareUltralight ultralight = MifareUltralight.get(tag);
        if(ultralight == null) { 
        	Log.i(LOGTAG, "MifareUltralight.get(tag) == NULL");
        } else {
        	try 
            {
		        strReadTag = "";
		        ultralight.connect();
	            int nPage = 0;
		        // i runs 1 to 3, so nPage is 4, 8, 12; each readPages call returns four 4-byte
		        // pages, covering pages 4–15 (48 bytes) in total.
		        for(int i=1; i < (16/4); i++) {
		        	nPage = i*4;
		        	byte[] payload = ultralight.readPages(nPage);
		        	strReadTag +=  new String(payload, Charset.forName(strCodingType));
		        }
		        
            }
        	catch (IOException e) 
            {
		        Log.e(LOGTAG, "IOException while writing MifareUltralightmessage...", e);
		    }
            finally 
            {
            	// The finally block also runs after an IOException, so Unity receives whatever
            	// pages were appended before the failure; if close throws, no notification is
            	// sent.
            	if (ultralight != null) 
            	{		        
			        try 
			        {
			        	Log.i(LOGTAG, "readTag Success: "+strReadTag);
			            ultralight.close();
			            sendPushNotification("readTag",strReadTag);
			        } 
			        catch (IOException e) 
			        {
			            Log.e(LOGTAG, "Error closing tag...", e);
			        }
			    }
            }
        }
    }
	
	//NFC Write Type 2 Tag
	private void writeTag(Tag tag,String strTag) {
		Log.i(LOGTAG, "writeTag: "+strTag);
		MifareUltralight ultralight = MifareUltralight.get(tag);
		if(ultralight == null) {
			Log.i(LOGTAG, "MifareUltralight.get(tag) == NULL");
			return;
		}
		try 
	    {
			ultralight.connect();
			int nCount = 0;
			int nStart = 0;
			int nEnd = 0;
			// Writes pages 4–15, four characters each, so at most 48 characters are stored. nCount
			// picks the chunk: for "HELLO", page 4 gets "HELL", page 5 gets "O" plus three spaces,
			// and pages 6–15 get four spaces.
			for(int i=4; i < 16; i++) {
				nStart = 0 + nCount * 4;
				nEnd = 4 + nCount * 4;
				String strToWrite="";
				// A length exactly equal to nStart yields an empty substring padded to four
				// spaces, the same as the else branch.
				if( strTag.length() >= nStart ) {			
					if( strTag.length() < nEnd ){
						nEnd = strTag.length() ;
					}
					strToWrite = strTag.substring(nStart, nEnd);
					int nLeftBlank = nEnd - nStart;			
					for(int j=nLeftBlank ; j < 4 ; j++) {
						strToWrite +=" ";
					}
				} else {
					strToWrite ="    ";
				}
				// Each page gets exactly 4 bytes only if the charset maps each character to one
				// byte, as US-ASCII does.
				ultralight.writePage(i,strToWrite.getBytes(Charset.forName(strCodingType)));
				nCount += 1;
			}
	    }
		catch (IOException e) 
	    {
	        Log.e(LOGTAG, "IOException while closing MifareUltralight...", e);
	    } 
		finally 
	    {	       
	        try {
	        	Log.i(LOGTAG, "write NFC Tag  Success");
	            ultralight.close();
	        } catch (IOException e) {
	            Log.e(LOGTAG, "IOException while closing MifareUltralight...", e);
	        }
	    }		
	}
	
	//NFC Clear Type 2 Tag
	private void clearTag(Tag tag) {
		Log.i(LOGTAG, "clearTag");
		MifareUltralight ultralight = MifareUltralight.get(tag);
		if(ultralight == null) {
			Log.i(LOGTAG, "MifareUltralight.get(tag) == NULL");
			return;
		}
		try 
	    {
			ultralight.connect();
			// Blanks the same page range that readTag reads and writeTag fills.
			for(int i=4; i < 16; i++) {	
				String strToWrite = "    ";
				ultralight.writePage(i,strToWrite.getBytes(Charset.forName(strCodingType)));				
			}
	    }
		catch (IOException e) 
	    {
	        Log.e(LOGTAG, "IOException while closing MifareUltralight...", e);
	    } 
		finally 
	    {	       
	        try {
	        	Log.i(LOGTAG, "clear NFC Tag  Success");
	            ultralight.close();
	        } catch (IOException e) {
	            Log.e(LOGTAG, "IOException while closing MifareUltralight...", e);
	        }
	    }		
	}
	
	//Function
	//NFC Drive Status 
	public int GetNFC_DriveStatus() 
	{
		// Returns 0 for no adapter, 1 for NFC switched off, 2 for on; onIntent requires 2.
		if (mNfcAdapter == null) 
		{
            Log.i(LOGTAG, "This device doesn't support NFC.");
            return 0;
        }
		else 
		{			
			if (!mNfcAdapter.isEnabled()) 
			{
				Log.i(LOGTAG, "NFC Off.");
				return 1;				
			}
			Log.i(LOGTAG, "NFC On.");
			return 2;
		}
	}
	
	public String GetReadID() {
		Log.i(LOGTAG, "GetReadID: "+strReadID);
		return strReadID;
	}
	
	public String GetReadTag() {
		Log.i(LOGTAG, "GetReadTag: "+strReadTag);
		return strReadTag;
	}
	
	//讓UNITY能用editor做ReadID、ReadTag、WriteTag、ClearTag
	public void SetStatus(int _nStatus) {
		Log.i(LOGTAG, ""+_nStatus);
		// Takes effect on the next intent passed to onIntent.
		nStatus = _nStatus;
	}
	
	//設定寫入物件
	public void SetWriteTag(String WriteTag){
		strWriteTag = WriteTag;
	}
	
	//加入不同的解碼
	public void SetCodingType(String CodingType){		
		strCodingType = CodingType;	//(預設編碼表US-ASCII from NFC)
	}
	
	//指定傳送畫面物件名
	public void SetlistenerGameObjectName(String listenerGameObjName,String mReceivingFunName)
	{		
		listenerGameObjectName = listenerGameObjName;
		ReceivingFunName = mReceivingFunName;		
	}

	//將 PushType+"_"+message 回傳到指定物件的 ReceivingFunName function
	//for unity
	public void sendPushNotification(String PushType, String message)
	{
		// The payload joins type and value with an underscore, e.g. "readID_04A1B2".
		UnityPlayer.UnitySendMessage(listenerGameObjectName, ReceivingFunName, PushType+"_"+message);		
	}
	
	//Byte=>HEX String
	private String ByteArrayToHexString(byte[] inarray) {
	    int i, j, in;
	    String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
	    String out= "";
	    // Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255, giving
	    // "FF". Each byte yields two uppercase digits, and an empty array gives "".
	    for(j = 0 ; j < inarray.length ; ++j) {
	        in = inarray[j] & 0xff;
	        i = (in >> 4) & 0x0f;
	        out += hex[i];
	        i = in & 0x0f;
	        out += hex[i];
	        }
	    return out;
	}
	
	
}
