/*
 * Java side of a native card-reader library: a static block loads two shared libraries, and most
 * methods are native entry points for opening the reader, resetting card slots, exchanging
 * commands and reading or writing several memory-card types. The Java helpers build on
 * SP_SendCommand: a command is written as hex text, converted to bytes and sent to a slot, and the
 * reply comes back as hex text with a trailing 90 00 status word removed. IRK_Auth resets the SAM
 * and card slots and hands the card ATR to AuthenticateUKMF, which runs a challenge through both
 * and compares the two results.
 */
package com.mireto.lib;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 把本类定义为可持续化类 必须实现 Parcelable接口 public interface Parcelable
 */
public class ReaderJni implements Parcelable{

	/**
	 * The slots that AuthenticateUKMF and IRK_Auth use: 0x20 for the card and 0x21 for the SAM.
	 */
	private final byte CPU_CARD = 0x20;
	private final byte SAM1_CARD = 0x21;
	
	/**
	 * 加载本地库，参数与Android工程中的lib文件夹下的so文件名保持一致
	 */
	static {
		// Every native method resolves against these libraries; if either fails to load, class
		// initialisation throws UnsatisfiedLinkError and no method of this class can be used.
		System.loadLibrary("MH_ReadPassWord");
		System.loadLibrary("TZX_A");
	}

	// 构造函数
	public ReaderJni() {

	}

	public static native int ReadPassWord(String ID, byte[] PassWord);

	public native int SP_GetLibVer(/*out*/byte[] sBuffer);
	
	public native int SP_ReaderOpen(/*in*/  Activity mctx,/*in,out*/byte[] bBuffer);
	public native int SP_ReaderClose();
	public native int SP_ResetCard(/*in*/byte bCardslot,/*out*/byte[] sAtr,/*out*/int[] sAtrlen);   
	public native int SP_ReaderStatus(byte bCardslot,byte[] sAtr);   
	public native int SP_ReadSicardBasicInfo(/*in*/byte[] sInDatabuf,/*out*/byte[] sBadBuf);
	public native int SP_ReadIDInfo( 
			/*out*/byte[] sName,
			/*out*/byte[] sGender,
			/*out*/byte[] sIdnumber,
			/*out*/byte[] sGlobe,
			/*out*/byte[] sBirthday,
			/*out*/byte[] sAddress);
	/**
	 * SP_SendCommand_ASC passes the command byte count here and reads the reply length from
	 * recvLen[0], treating a return of 0 as success.
	 */
	public native int SP_SendCommand(byte bcardslot, long SengDatalen, byte[] SendBuf,byte[] recvBuf,int[] recvLen) ;  
	public native int SP_IRKAuth();
	
	/**
	 * The functions from here take an icdev handle; the Java helpers in this class use only
	 * SP_SendCommand and SP_ResetCard.
	 */
	public native int ic_init(Activity mctx,int baudrateindex,long unuse) ; 
	public native int ic_exit(int icdev) ; 
	public native int srd_ver(int index,int scl_blk,byte[] ver) ;
	public native int lib_ver(byte[] pszVer);  
	public native int get_status(int icdev, int[] pStatus) ; 
	public native int send_cmd(int icdev, byte cAddr, byte cLength,byte[] pData) ;  
	public native int receive_cmd(int icdev, byte[] pData) ;  
	public native short rf_cpu_trn(int icdev, byte[] InData, byte[] OutData) ; 

	/* 102卡基本函数 */
	public native int srd_102(int icdev, int offset, int len, int flags, byte[] data) ;
	public native int swrSC_102(int icdev, int flags, int len, int offset, byte[] data) ;
	public native int swr_102(int icdev, int offset, int len, int flags, byte[] data) ;
	public native int ser_102(int icdev, int offset, int len, int flags) ;

	/* 102卡发行函数 */
	public native int csc_102(int icdev, int sectorMode, byte[] password) ;
	public native int rsc_102(int icdev, int sectorMode, byte[] password) ;
	public native int wsc_102(int icdev, int sectorMode, byte[] password) ;
	public native int rsct_102(int icdev, int[] sectorMode) ;

	/* 102卡修改函数 */
	public native int cesc_102(int icdev, int passwordMode, int passwordAddr, byte[] dataIn) ;
	public native int resc_102(int icdev, int passwordMode, int passwordAddr, byte[] dataIN) ;
	public native int wesc_102(int icdev, int passwordMode, int passwordAddr, byte[] dataIn) ;
	public native int resct_102(int icdev, int passwordMode, int[] passwordAddr) ;

	/* 102卡其他函数 */
	public native int clrpr_102(int icdev, int bOption) ; 
	public native int clrrd_102(int icdev, int bloodValue) ; 
	public native int fakefus_102(int icdev, int bOption) ;
	public native int psnl_102(int icdev) ;
	public native int chk_102(int icdev) ;

	/* 接触式CPU/SAM卡函数  */
	public native int set_cpusam_para(int icdev, int ClockMode, int BaudRate, int Protocol ) ; 
	public native int cpu_slt_reset(int icdev, int slot, int[] lenth, byte[] ATRBuffer) ;
	public native int cpu_slt_protocol(int icdev, int Mode, int send_length, byte[] sendbuffer, int[] rece_length, byte[] rebuffer) ;
	public native int cpu_slt_apdu(int icdev, int Mode, int length, byte[] buffer,
			int[] rec_length, byte[] recbuffer);

	/* 接触式存储卡函数  */
	public native int set_baud(int icdev, int baudrate) ;
	public native int srd_4442(int icdev, int offset, int length, byte[] data) ;
	public native int swr_4442(int icdev, int offset, int len,byte[] data) ;
	public native int prd_4442(int icdev, int offset, byte[] passwd) ;
	public native int pwr_4442(int icdev, int offset, int len,byte[] pwd) ;
	public native int csc_4442(int icdev, int wordmode, byte[] wordaddr) ;
	public native int wsc_4442(int icdev, int type, byte[] dat) ;
	public native int rsc_4442(int icdev, int type, byte[] dat) ;
	public native int rsct_4442(int icdev,int[] size) ;
	public native int chk_4442(int icdev) ;
	public native int swr_24c01a(int icdev, int offset, int length,byte[] data) ;
	public native int srd_24c01a(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c01a(int icdev) ;
	public native int swr_24c02(int icdev, int offset, int length, byte[] data) ;
	public native int srd_24c02(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c02(int icdev) ;
	public native int swr_24c04(int icdev, int offset, int length, byte[] data) ;
	public native int srd_24c04(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c04(int icdev) ;
	public native int swr_24c08(int icdev, int offset, int length, byte[] data) ;
	public native int srd_24c08(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c08(int icdev) ;
	public native int swr_24c16(int icdev, int offset, int length, byte[] data) ;
	public native int srd_24c16(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c16(int icdev) ;
	public native int swr_24c64(int icdev, int offset, int length, byte[] data) ;
	public native int srd_24c64(int icdev, int offset, int length, byte[] data) ;
	public native int chk_24c64(int icdev) ;
	public native int srd_4428(int icdev, int offset, int length, byte[] data) ;
	public native int swr_4428(int icdev, int offset, int length, byte[] data) ;
	public native int rdwpb_4428(int icdev, int offset, int length, byte[] data) ;
	public native int wrwpb_4428(int icdev, int offset, int length, byte[] data) ;
	public native int pwr_4428(int icdev, int offset, int length, byte[] data) ;
	public native int csc_4428(int icdev, int baudrate, byte[] data) ;
	public native int wsc_4428(int icdev, int type, byte[] data) ;
	public native int rsc_4428(int icdev, int type, byte[] data) ;
	public native int rsct_4428(int icdev, int[] size) ;
	public native int chk_4428(int icdev) ;

	/* 通用数据读写函数 */
	public native int rq_read_card_data(int icdev, int offset, byte[] dat) ;
	public native int rq_wrtite_card_data(int icdev, int offset, byte[] dat ) ;
	public native int rq_cal_cardpass(int icdev, int mode, byte[] dat) ; 

	// Parcelable接口要求实现的方法
	@Override
	public int describeContents() {
	// 0 means no file descriptors are marshalled.
	return 0;
	}

	/**
	 * Nothing is written, and createFromParcel builds a fresh instance, so a parcel round trip
	 * keeps no data; this works only because every field is a constant.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<ReaderJni> CREATOR = new Parcelable.Creator<ReaderJni>() {
	@Override
	public ReaderJni createFromParcel(Parcel in) {
	return new ReaderJni();
	}

	@Override
	public ReaderJni[] newArray(int size) {
	return new ReaderJni[size];
	}
	};

	//CPU卡函数实现
	
	final String SELECT_MF ="00A40000023F00";		
	/**
	 * Command constants are hex text, two characters per byte, converted to bytes by AsciiToHex
	 * inside SP_SendCommand_ASC.
	 */
	final String SELECT_DDF1 ="00A4010002DDF1";
	final String SELECT_DF01 ="00A4000002DF01";
	final String SELECT_DF0A ="00A4000002DF0A";
	final String SELECT_EF05 ="00A4020002EF05";
	final String SELECT_EF06 ="00A4020002EF06";
	final String SELECT_EF0C ="00A4020002EF0C";
	final String SELECT_MF_NAME ="00A404000F7378312E73682EC9E7BBE1B1A3D5CF";
	final String SELECT_MF_AID ="00A4040006D15600000500";
	final String READ_RECORD01 ="00B2010000";
	final String READ_RECORD07 ="00B2070000";
	final String READ_RECORDDA="00B2DA0000";
	final String GET_RANDOM ="0084000008";
	final String DELIVERY_KEY_DF0A="BFDE288110";
	final String DELIVERY_KEY_MF_EF0C="BFDE485018";
	final String DELIVERY_KEY_MF_EF0CU="BFDE484F183333303630307378";
	final String DELIVERY_KEY_MF_UKMF="BFDE481218";
	final String DELIVERY_KEY_IRK="BFDE670820";
	final String CIPHER_DATA="80FA000008";
	final String CIPHER_DATA_IRK="80FA000018";
	final String EXTERNAL_AUTH_MF="0082000410"; 
	

	
	 /**
	  * Same conversion as the one in ReaderDevice: lowercase hex, padded to two characters per
	  * byte, so 0x9F gives "9f"; bytesToHexString_bylen gives uppercase instead.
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
	 
		//16进制串转16进制数组
	public static int AsciiToHex(String Ascii,byte[] HexDataOut)
	{
	    // HexDataOut must hold at least Ascii.length()/2 bytes; the method always returns 0.
	    byte hconval=0;
	    byte lconval=0;
	    byte aHighbit;
	    byte aLowbit;
	    
	    byte[] stringArr = Ascii.getBytes();
	   
	    // An odd-length string has its last character ignored, since only whole pairs are read.
	    for (int i=0; i<Ascii.length()/2; i++)
	    {   	 
	        aHighbit = stringArr[2*i];
	        aLowbit = stringArr[2*i+1];
	        // A character outside 0-9, a-f and A-F matches no branch and leaves the nibble from
	        // the previous pair, or 0 on the first pair.
	        if (aHighbit>='a'&&aHighbit<='f')
	            hconval = (byte)((aHighbit-'a')+10);
	        if (aHighbit>='A'&&aHighbit<='F')
	            hconval =(byte)( (aHighbit-'A')+10);
	        if (aHighbit>='0'&&aHighbit<='9')
	            hconval = (byte)(aHighbit-'0');
	        if (aLowbit>='a'&&aLowbit<='f')
	            lconval = (byte)((aLowbit-'a')+10);
	        if (aLowbit>='A'&&aLowbit<='F')
	           lconval = (byte)((aLowbit-'A')+10);
	        if (aLowbit>='0'&&aLowbit<='9')
	            lconval = (byte)(aLowbit-'0');
	        // For "3F": '3' gives 3 and 'F' gives 15, so 3*16+15 = 63 = 0x3F.
	        HexDataOut[i]=(byte)(hconval*16+lconval);
	      
	    }
	    return 0;
	}
	
	// 转成Hex
	public static final String bytesToHexString_bylen(byte[] bArray, int len) {
	    // Only the first len bytes are converted, uppercase and padded, so {0x3B, 0x0F} with len 2
	    // gives "3B0F"; len must not exceed bArray.length.
	    StringBuffer sb = new StringBuffer(bArray.length);
	    String sTemp;
	    for (int i = 0; i < len; i++) {
	        sTemp = Integer.toHexString(0xFF & bArray[i]);
	        if (sTemp.length() < 2)
	            sb.append(0);
	        sb.append(sTemp.toUpperCase());
	    }
	    return sb.toString();
	}
	
	
	public int SP_SendCommand_ASC(byte CardSlot,String SendcmdString, String[] str_recv_arr) {
		int rc;
		// The 100-byte buffer fits commands of up to 200 hex characters; replies are read into 64
		// bytes.
		byte HexData[] = new byte[100];
		byte recv_data[] = new byte[64];
		int[] recv_len = new int[1];	
	
			AsciiToHex(SendcmdString ,HexData);
			rc = SP_SendCommand(CardSlot,SendcmdString.length()/2,HexData,recv_data,recv_len);
			// On a transport failure str_recv_arr is left as the caller passed it.
			if (rc != 0) { return -1;}

			//返回结果出来是9000还要重新进行处理
			String str_recv = get_recv_data_str(recv_data ,recv_len[0]);
			if (recv_len[0] >= 2) {
				// A reply ending in 90 00 has those two bytes dropped: a 6-byte reply yields 4
				// bytes, or 8 hex characters. Any other ending gives -2 with the status bytes
				// kept, and fewer than 2 bytes gives -3.
				if (recv_data[recv_len[0] - 2] == (byte) 0x90 && recv_data[recv_len[0] - 1] == (byte) 0x00) {					
					recv_len[0] = recv_len[0] - 2;
				} 
				else rc = -2;
			} 
			else rc = -3;

		// str_recv_arr[0] is set for every result except -1.
		str_recv = get_recv_data_str(recv_data ,recv_len[0]);
		str_recv_arr[0] = str_recv; 
		return rc;
	}
	
	int SP_cpu_slt_apdu_asc_cmd(byte CardSlot,String APDUcmd, byte[] relen, byte[] response_APDU) {
			int rc;
			byte[] send_buff = new byte[64];		
			String[] str_recv = new String[1];
			int len;
			len = APDUcmd.length();

			// 64 bytes of buffer allow at most 128 hex characters, so longer commands return -1
			// without being sent.
			if (len > send_buff.length * 2)
				return -1;
			rc = SP_SendCommand_ASC(CardSlot,APDUcmd, str_recv);	
			
			if (rc == 0) {				
				byte b_tmp[] = str_recv[0].getBytes();
				// The buffer is zeroed first so bytes left from earlier use never trail the new
				// text; it must hold the full hex text, twice the reply byte count. On failure it
				// is left untouched.
				clear_byte_array(response_APDU);
				for (int i = 0; i < b_tmp.length; i++)
					response_APDU[i] = b_tmp[i];
				return rc;
			}
			return rc;
	}

	//cpu_reset_asc函数
	String sp_cpu_reset_asc(byte cardslot, int icdev) {
		int rc;
		int[] retlen = new int[1];
		byte[] buff = new byte[64];
		// Returns "" when the reset fails, otherwise the ATR as uppercase hex.
		rc = SP_ResetCard(cardslot, buff, retlen);
		if (rc != 0)
			return "";
		return bytesToHexString_bylen(buff, retlen[0]); //转16进制字符串
	}
	
	//自定义函数清零byte数组中的内容
	int clear_byte_array(byte[] arr) {
		// Sets every element to 0 and always returns 0.
		for (int i = 0; i < arr.length; i++) {
			arr[i] = 0;
		}
		return 0;
	}
		
	int	AuthenticateUKMF(byte[] szAtrBuf){
		int ret = -1;	
		byte szRecvBuff[] = new byte[128];// a SELECT reply of up to 62 bytes, as hex text
		byte recv_len[] = new byte[1];	
		byte   szRandom[] = new byte[56];
		
		byte  	szInterData[] = new byte[512];//卡片内部认证返回数据	
		byte  	szRetData[] = new byte[512];//SAM卡加密返回数据	 		
		byte []  mybyte;
		byte []  cmdHead;
		
		clear_byte_array(szRecvBuff);
		// Each failing step returns its own code: -1 here, -2 for the random or internal
		// authentication, -3 to -5 for the SAM steps.
		ret = SP_cpu_slt_apdu_asc_cmd(CPU_CARD,SELECT_MF_NAME,recv_len,szRecvBuff);
		if (ret != 0) return -1;
		
		clear_byte_array(szRandom);
		// szRandom receives the challenge reply as hex text; its first 16 characters are what the
		// later commands reuse.
		ret = SP_cpu_slt_apdu_asc_cmd(CPU_CARD,GET_RANDOM,recv_len,szRandom);
		if (ret != 0) return -2;
		
		//内部认证：指令头 + 两份随机数 + "01"
		mybyte = new byte[44];
		// Character counts: 10 of header, 16 + 16 of random text and "01", 44 characters in all,
		// which AsciiToHex turns into 22 bytes.
		cmdHead = "0088000011".getBytes();
		for (int i = 0; i < 10; i++)
			mybyte[i] = cmdHead[i];
		for (int i = 0; i < 16; i++)
			mybyte[10+i] = szRandom[i];
		for (int i = 0; i < 16; i++)
			mybyte[26+i] = szRandom[i];
		mybyte[42]='0';
		mybyte[43]='1';
		clear_byte_array(szInterData);
		ret = SP_cpu_slt_apdu_asc_cmd(CPU_CARD,new String(mybyte),recv_len,szInterData);
		if (ret != 0) {return -2;}
			
		//IRK授权
		clear_byte_array(szRecvBuff);
		// The SAM must be selected before the key and cipher commands, which go to the same slot.
		ret = SP_cpu_slt_apdu_asc_cmd(SAM1_CARD,"00A4040006D15600000590",recv_len,szRecvBuff);
		if (ret != 0) {	return -3;}
		
		//SAM卡分散密钥：指令头 + ATR片段 + 分散因子 + 随机数
		mybyte = new byte[74];
		// Layout: 10 header characters, ATR text characters 18 to 33, a fixed 32-character value
		// and 16 random characters, 74 in all; szAtrBuf therefore needs at least 34 bytes.
		cmdHead = DELIVERY_KEY_IRK.getBytes();
		for (int i = 0; i < 10; i++)
			mybyte[i] = cmdHead[i];
		for (int i = 0; i < 16; i++)
			mybyte[i+10] = szAtrBuf[18+i];	
		cmdHead = "35333031303073783533303030307368".getBytes();
		for (int i = 0; i < 32; i++)
			mybyte[26+i] = cmdHead[i];

		for (int i = 0; i < 16; i++)
			mybyte[58+i] = szRandom[i];	
		clear_byte_array(szRecvBuff);
		ret = SP_cpu_slt_apdu_asc_cmd(SAM1_CARD,new String(mybyte),recv_len,szRecvBuff);
		if (ret != 0) {return -4;}
		
		mybyte = new byte[26];
		// 10 header characters plus the same 16 random characters, 26 in all, which are sent to
		// the SAM.
		cmdHead = CIPHER_DATA.getBytes();
		for (int i = 0; i < 10; i++)
			mybyte[i] = cmdHead[i];
		for (int i = 0; i < 16; i++)
			mybyte[10+i] = szRandom[i];	
		clear_byte_array(szRetData);
		ret = SP_cpu_slt_apdu_asc_cmd(SAM1_CARD,new String(mybyte),recv_len,szRetData);
		if (ret != 0) {return -5;}

		//比较卡片内部认证结果与SAM卡加密结果
		String str1 = new String(szRetData);
		String str2 = new String(szInterData);
		if (str1.equals(str2)){
			return 0;
		}else{
			return 1;
		}	
	}

	public int IRK_Auth() {
		// The SAM slot is reset first, then the card slot; an empty ATR gives -1 or -2, and only
		// the card ATR is passed on.
		String szAtrBuf = "";
		int icdev = 0;
		szAtrBuf = sp_cpu_reset_asc(SAM1_CARD,icdev);//取ATR号
		if (szAtrBuf.isEmpty()) return -1;
		
		szAtrBuf = sp_cpu_reset_asc(CPU_CARD,icdev);//取ATR号
		if (szAtrBuf.isEmpty()) return -2;		 		

		// The uppercase hex ATR is passed as its ASCII bytes, matching the hex text
		// AuthenticateUKMF copies into its command.
		return AuthenticateUKMF(szAtrBuf.getBytes());
	}
}
