/*
 * Turns one run record from RunDataStorage into a form where almost every field is text. The run
 * number becomes a string, and each of the three packed taxi positions is decoded by Convlat and
 * ConvLong into a "latitude,longitude" string. The numeric status becomes a Portuguese label, and
 * the other fields are copied as they are. Getters and setters then expose each field. The
 * no-argument constructor leaves every String null and both ints 0, so a record built that way has
 * to be filled through the setters.
 */
package com.alterix.speed.lider;

public class RunDatabase {
	
	int Code;                   // Código da entrada
	String RunNumber;           // Número da corrida
	String RunType;             // Tipo da corrida
	String RunPayment;          // Plano de pagamento
	String Client;              // Nome do cliente
	String Address;             // Endereço da corrida
	String AdditionalInfo;      // Informação adicional
	String ReceivedTime;        // Horário que a mensagem de corrida foi recebida
	String CollectedTime;       // Horário do embarque
	String FinishedTime;          // Horário do término da corrida (desembarque)
	String ReceivedPosition;    // Posição do táxi quando a corrida foi recebida
	String CollectedPosition;   // Posição do táxi no embarque
	String FinishedPosition;      // Posição do táxi no término da corrida (desembarque)
	String RunStatus;           // Status da corrida (aceita, recusada, cancelada....)
	/**
	 * Kept as the raw int from RunDataStorage, unlike RunStatus, which the constructor replaces
	 * with a text label.
	 */
	int RunCallStatus;
     
    // Empty constructor
	public RunDatabase(){
         
    }
    
    // constructor
	public RunDatabase(RunDataStorage RunData){
         Code=RunData.Code;
         // String.valueOf turns the stored run number into text, so getRunNumber always hands back
         // a String.
         RunNumber=String.valueOf(RunData.RunNumber);
         RunType=RunData.RunType;
         RunPayment=RunData.RunPayment;
         Client=RunData.Client;
         Address=RunData.Address;
         AdditionalInfo=RunData.AdditionalInfo;
         ReceivedTime=RunData.ReceivedTime;
         CollectedTime=RunData.CollectedTime;
         FinishedTime=RunData.FinishedTime;
         // Each position array is read at index 0 as latitude and index 1 as longitude. The two
         // decoded doubles are joined by a single comma with no space.
         ReceivedPosition=String.valueOf(Convlat(RunData.ReceivedPosition[0]))+ "," + String.valueOf(ConvLong(RunData.ReceivedPosition[1]));
         CollectedPosition=String.valueOf(Convlat(RunData.CollectedPosition[0]))+ "," + String.valueOf(ConvLong(RunData.CollectedPosition[1]));
         FinishedPosition=String.valueOf(Convlat(RunData.FinishedPosition[0]))+ "," + String.valueOf(ConvLong(RunData.FinishedPosition[1]));
         // The status is compared against the five RunDataStorage constants in turn, and any other
         // value becomes "INDISPONÍVEL".
         if (RunData.RunStatus == RunDataStorage.RUN_ACCEPTED ){
        	 RunStatus="ACEITA";
         } else if (RunData.RunStatus == RunDataStorage.RUN_REJECTED ){
        	 RunStatus="RECUSADA";
         } else if (RunData.RunStatus == RunDataStorage.RUN_TIMEOUT ){
        	 RunStatus="RECUSADA POR TIMEOUT";
         } else if (RunData.RunStatus == RunDataStorage.RUN_ABORTED_BY_BS ){
        	 RunStatus="CANCELADA PELA CENTRAL";
         } else if (RunData.RunStatus == RunDataStorage.RUN_ABORTED_BY_CL ){
        	 RunStatus="CANCELADA PELO CLIENTE";
         }  else {
        	 RunStatus="INDISPONÍVEL";
         }
         RunCallStatus=RunData.RunCallStatus;
    }
    public int getCode(){
        return this.Code;
    }
     
    public void setCode(int code){
        this.Code = code;
    }
    
    public String getRunNumber(){
        return this.RunNumber;
    }
     
    public void setRunNumber(String run_number){
        this.RunNumber = run_number;
    }
    
    public String getRunType(){
        return this.RunType;
    }
     
    public void setRunType(String run_type){
        this.RunType = run_type;
    }
    
    public String getRunPayment(){
        return this.RunPayment;
    }
     
    public void setRunPayment(String run_payment){
    	this.RunPayment = run_payment;
    }
    
    /**
     * From here the accessor names differ from the fields. getRunClient/setRunClient use Client,
     * getRunAddData/setRunAddData use AdditionalInfo, and the Rec/Col accessors read and write the
     * Received and Collected fields.
     */
    public String getRunClient(){
        return this.Client;
    }
     
    public void setRunClient(String run_client){
        this.Client = run_client;
    }
    
    public String getRunAddress(){
        return this.Address;
    }
     
    public void setRunAddress(String run_address){
        this.Address = run_address;
    }
    
    public String getRunAddData(){
        return this.AdditionalInfo;
    }
     
    public void setRunAddData(String run_addDdata){
        this.AdditionalInfo = run_addDdata;
    }
    
    public String getRunRecTime(){
        return this.ReceivedTime;
    }
     
    public void setRunRecTime(String run_recTime){
        this.ReceivedTime = run_recTime;
    }
    public String getRunColTime(){
        return this.CollectedTime;
    }
     
    public void setRunColTime(String run_colTime){
        this.CollectedTime = run_colTime;
    }
    public String getRunFinishedTime(){
        return this.FinishedTime;
    }
     
    public void setRunFinishedTime(String run_finishedTime){
        this.FinishedTime = run_finishedTime;
    }
    
    public String getRunRecPos(){
        return this.ReceivedPosition;
    }
     
    public void setRunRecPos(String run_recPos){
        this.ReceivedPosition = run_recPos;
    }
    
    public String getRunColPos(){
        return this.CollectedPosition;
    }
     
    public void setRunColPos(String run_colPos){
        this.CollectedPosition = run_colPos;
    }
    
    public String getRunFinishedPos(){
        return this.FinishedPosition;
    }
     
    public void setRunFinishedPos(String run_finishedPos){
        this.FinishedPosition = run_finishedPos;
    }
    
    public String getRunStatus(){
        return this.RunStatus;
    }
     
    public void setRunStatus(String run_status){
        this.RunStatus = run_status;
    }
    
    public int getRunCallStatus(){
        return this.RunCallStatus;
    }
     
    public void setRunCallStatus(int run_status){
        this.RunCallStatus = run_status;
    }
    
	// Rebuilds the 32-bit value from its four bytes and scales it to degrees
	public double Convlat(long lat){
		    int b3,b2,b1,b0;
		    double Latitude;
		    // Only bits 0 to 31 of the long are used. Each step shifts the running total left 8
		    // bits and adds the next byte. For lat = 0x01020304 the chain gives 0x01, 0x0102,
		    // 0x010203 and finally b0 = 0x01020304, the low 32 bits as an int.
		    b3=(int)(lat>>24 & 0xFF);
			b2=(int)(lat>>16 & 0xFF) + (b3<<8);
			b1=(int)(lat>>8 & 0xFF) + (b2<<8);
			b0=(int)(lat & 0xFF) + (b1<<8);
			// Masking with 0x7FFFFFFF drops b0's sign bit. The remaining magnitude is multiplied
			// by 90.0 and divided by the negated MainActivity.LocDiv.
			Latitude=90.0*(b0 & 0x7FFFFFFF)/-MainActivity.LocDiv;
			
			return Latitude;
	}
	
	public double ConvLong(long lon){
		 int b3,b2,b1,b0;
		 double Longitude;
		    // This is the same byte rebuild as Convlat, but b0 is not masked afterwards. When byte
		    // 3 is 0x80 or more, b0 comes out negative; for lon = 0x80000000 it is
		    // Integer.MIN_VALUE.
		    b3=(int)(lon>>24 & 0xFF);
			b2=(int)(lon>>16 & 0xFF) + (b3<<8);
			b1=(int)(lon>>8 & 0xFF) + (b2<<8);
			b0=(int)(lon & 0xFF) + (b1<<8);
			// The outer (-1) cancels the negated divisor, and halving 360 gives 180. The result is
			// therefore 180.0 * b0 / MainActivity.LocDiv, keeping b0's sign.
			Longitude=(-1)*((360.0*(b0)/-MainActivity.LocDiv)/2.0);
		return Longitude;
	}
}
