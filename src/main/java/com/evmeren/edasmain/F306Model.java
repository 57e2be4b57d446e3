/*
 * Holds fifteen String values, each behind a plain getter and setter, with no parsing, validation
 * or checks between fields. The class has no behaviour of its own, so the code that fills or reads
 * an instance decides what format every value takes.
 */
package com.evmeren.edasmain;

/**
 * Package-private, so only classes in this package can create or use it. It has only the implicit
 * no-argument constructor, so every field is null until its setter is called.
 */
class F306Model {
	private String TASK_NO;
	private String MSG645;
	private String TASK_SIGN;
	private String PRIORITY;
	private String REPORT_FLAG;
	private String STORAGE_DEPTH;
	private String USER_CLASS;
	private String TASK_START;
	private String TASK_END;
	private String PERIODIC_ATTRIBUTE;
	private String CYCLE_INTERVAL;
	private String PROTOCOL_NO;
	private String REORGANIZATION_RULES;
	/**
	 * Like every other field, the length fields are kept as text. Nothing here checks that they
	 * hold digits or that they agree with any other field.
	 */
	private String EXPECTED_RESP_LEN;
	private String MSG_LEN;

	public String getTASK_NO() {
		return TASK_NO;
	}
	/**
	 * Each setter stores the reference it is given, including null or an empty string, and each
	 * getter returns it unchanged. Every getter and setter pair below works the same way.
	 */
	public void setTASK_NO(String tASK_NO) {
		TASK_NO = tASK_NO;
	}
	public String getMSG645() {
		return MSG645;
	}
	public void setMSG645(String mSG645) {
		MSG645 = mSG645;
	}
	public String getTASK_SIGN() {
		return TASK_SIGN;
	}
	public void setTASK_SIGN(String tASK_SIGN) {
		TASK_SIGN = tASK_SIGN;
	}
	public String getPRIORITY() {
		return PRIORITY;
	}
	public void setPRIORITY(String pRIORITY) {
		PRIORITY = pRIORITY;
	}
	public String getREPORT_FLAG() {
		return REPORT_FLAG;
	}
	public void setREPORT_FLAG(String rEPORT_FLAG) {
		REPORT_FLAG = rEPORT_FLAG;
	}
	public String getSTORAGE_DEPTH() {
		return STORAGE_DEPTH;
	}
	public void setSTORAGE_DEPTH(String sTORAGE_DEPTH) {
		STORAGE_DEPTH = sTORAGE_DEPTH;
	}
	public String getUSER_CLASS() {
		return USER_CLASS;
	}
	public void setUSER_CLASS(String uSER_CLASS) {
		USER_CLASS = uSER_CLASS;
	}
	public String getTASK_START() {
		return TASK_START;
	}
	public void setTASK_START(String tASK_START) {
		TASK_START = tASK_START;
	}
	public String getTASK_END() {
		return TASK_END;
	}
	public void setTASK_END(String tASK_END) {
		TASK_END = tASK_END;
	}
	public String getPERIODIC_ATTRIBUTE() {
		return PERIODIC_ATTRIBUTE;
	}
	public void setPERIODIC_ATTRIBUTE(String pERIODIC_ATTRIBUTE) {
		PERIODIC_ATTRIBUTE = pERIODIC_ATTRIBUTE;
	}
	public String getCYCLE_INTERVAL() {
		return CYCLE_INTERVAL;
	}
	public void setCYCLE_INTERVAL(String cYCLE_INTERVAL) {
		CYCLE_INTERVAL = cYCLE_INTERVAL;
	}
	public String getPROTOCOL_NO() {
		return PROTOCOL_NO;
	}
	public void setPROTOCOL_NO(String pROTOCOL_NO) {
		PROTOCOL_NO = pROTOCOL_NO;
	}
	public String getREORGANIZATION_RULES() {
		return REORGANIZATION_RULES;
	}
	public void setREORGANIZATION_RULES(String rEORGANIZATION_RULES) {
		REORGANIZATION_RULES = rEORGANIZATION_RULES;
	}
	public String getEXPECTED_RESP_LEN() {
		return EXPECTED_RESP_LEN;
	}
	public void setEXPECTED_RESP_LEN(String eXPECTED_RESP_LEN) {
		EXPECTED_RESP_LEN = eXPECTED_RESP_LEN;
	}
	public String getMSG_LEN() {
		return MSG_LEN;
	}
	public void setMSG_LEN(String mSG_LEN) {
		MSG_LEN = mSG_LEN;
	}

}
