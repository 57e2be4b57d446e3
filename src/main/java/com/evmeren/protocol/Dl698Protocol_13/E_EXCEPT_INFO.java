/*
 * Data record for one meter exception interval, with start and end times and readings; Lombok
 * generates its accessors.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import lombok.Data;

@Data
class E_EXCEPT_INFO {
	
		private long exceptSn;
		private String  terminalId; 
		private long meterId;
		private String  startTime; 
		private String  endTime;  
		private double  startCapR; 
		private double  endCapR; 
		private double  sumCapR;

}
