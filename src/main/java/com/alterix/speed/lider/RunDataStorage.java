/*
 * Holds one run's data and its status codes; ExtractAll fills the fields from a received byte
 * record. Bytes 0 to 3 hold the run number, followed by fixed-width type and payment fields and
 * then pipe-terminated client, address and additional-info fields. ReceivedTime is stamped with
 * the local time of parsing. The constructor ignores its arguments, so every field starts at the
 * defaults declared here.
 */
package com.alterix.speed.lider;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RunDataStorage implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/* ****************CONSTANTES DA CLASSE************************* */
	public static final int RUN_ACCEPTED = 0;
	public static final int RUN_REJECTED = 1;
	public static final int RUN_TIMEOUT = 2;
	public static final int RUN_ABORTED_BY_BS = 3;
	public static final int RUN_ABORTED_BY_CL = 4;

	public static final int RUN_CALL_ACCEPTED = 1;
	public static final int RUN_CALL_RECEIVED = 0;
	
	
	/* ****************VARIÁVEIS DA CLASSE************************* */
	public int Code = -1;
	public long RunNumber = 0;
	public String RunType = "";
	public String RunPayment = "";
	public String Client = "";
	public String Address = "";
	public String AdditionalInfo = "";
	public boolean Collected = false;
	public String ReceivedTime = "";
	public String CollectedTime = "";
	public String FinishedTime = "";
	/**
	 * Two-element position arrays; ExtractAll does not fill them.
	 */
	public long[] ReceivedPosition = new long[2];
	public long[] CollectedPosition = new long[2];
	public long[] FinishedPosition = new long[2];
	public int RunStatus = -1;
	public int RunCallStatus = RUN_CALL_RECEIVED;
    
	/* ***************FUNÇÕES DA CLASSE*********************** */
	public RunDataStorage(Context context,Handler handler){}
	
	public void ExtractAll(byte[] runData)
	{
		/* The first 9 bytes (run number and 5 more) are binary: one character each */
		String Data = new String(runData, 0, 9, java.nio.charset.Charset.forName("ISO-8859-1"))
				+ new String(runData, 9, runData.length - 9);
		// String indexes match byte offsets for the first 9 bytes; later offsets match only while
		// each remaining byte decodes to one character.
		int startindex = 0 ;
		int endindex = 0;
		
		/* RunNumber */
		RunNumber = 	(
						((runData[0] & 0xFF) << 24) +
						((runData[1] & 0xFF) << 16) +
						((runData[2] & 0xFF) << 8) +
						(runData[3] & 0xFF)
						);
		
		/* RunType */
		startindex = 9;
		// RunType is characters 9 to 15 and character 16 is skipped; RunPayment is 17 to 25 and
		// character 26 is skipped, so Client starts at 27.
		endindex = startindex + 7;
		RunType = Data.substring(startindex, endindex);
		
		/* RunPayment */
		startindex = endindex + 1;
		endindex = startindex + 9;
		RunPayment = Data.substring(startindex,endindex);
		startindex = endindex + 1;
		
		/* Client */
		Data = Data.substring(startindex);
		// Without a '|', indexOf gives -1 and substring throws, stopping extraction with the later
		// fields left unchanged.
		endindex = Data.indexOf('|');
		startindex = 0;
		Client = Data.substring(startindex, endindex);
		startindex = endindex + 2;
		
		/* Address */
		Data = Data.substring(endindex + 1); /* Depois despreza primeira parte */
		endindex = Data.indexOf('|');
		Address = Data.substring(0, endindex);
		
		/* AdditionalInfo */
		Data = Data.substring(endindex + 1); /* Depois despreza primeira parte */
		endindex = Data.indexOf('|');
		// AdditionalInfo also needs a terminating '|'.
		AdditionalInfo = Data.substring(0, endindex);
		
		/* ReceivedTime */
		final SimpleDateFormat AuxDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		// Day-month-year and 24-hour time of parsing, not a time carried in the record.
		ReceivedTime = AuxDate.format(new Date());
		
	}

}
