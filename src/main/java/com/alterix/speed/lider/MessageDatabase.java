package com.alterix.speed.lider;

/**
 * One message from the central as stored in tb_msgs.
 */
public class MessageDatabase {

	int Code;               // Código da entrada
	int MsgID;              // Número da mensagem na central
	String MsgRecTime;      // Horário do recebimento
	String MsgRecPos;       // Posição do táxi no recebimento
	String MsgReaded;       // READED ou UNREADED
	String MsgType;         // UNCONFIRMED (186) ou QUESTION (170)
	String MsgResponse;     // Resposta dada
	String MsgText;         // Texto da mensagem

	public int getCode() {
		return this.Code;
	}

	public void setCode(int code) {
		this.Code = code;
	}

	public int getMsgID() {
		return this.MsgID;
	}

	public void setMsgID(int msg_id) {
		this.MsgID = msg_id;
	}

	public String getMsgRecTime() {
		return this.MsgRecTime;
	}

	public void setMsgRecTime(String msg_time) {
		this.MsgRecTime = msg_time;
	}

	public String getMsgRecPos() {
		return this.MsgRecPos;
	}

	public void setMsgRecPos(String msg_pos) {
		this.MsgRecPos = msg_pos;
	}

	public String getMsgReaded() {
		return this.MsgReaded;
	}

	public void setMsgReaded(String msg_readed) {
		this.MsgReaded = msg_readed;
	}

	public String getMsgType() {
		return this.MsgType;
	}

	public void setMsgType(String msg_type) {
		this.MsgType = msg_type;
	}

	public String getMsgResponse() {
		return this.MsgResponse;
	}

	public void setMsgResponse(String msg_response) {
		this.MsgResponse = msg_response;
	}

	public String getMsgText() {
		return this.MsgText;
	}

	public void setMsgText(String msg_text) {
		this.MsgText = msg_text;
	}
}
