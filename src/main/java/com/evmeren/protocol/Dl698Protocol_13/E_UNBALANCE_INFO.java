/*
 * Data record of one unbalance event on a meter: start and end times and readings, the amount
 * used, a frozen amount, and a set of card, key and MAC strings kept as text; Lombok @Data
 * generates its getters, setters, equals, hashCode and toString.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import lombok.Data;

@Data
class E_UNBALANCE_INFO {
	
		private long unbalanceSn;
		private String  terminalId; 
		private long meterId; 
		private String  cardNo; 
		private String  startTime; 
		private double		 startCapR; 
		private String  endTime; 
		private double		 endCapR; 
		private double		 usedAmount;
		private String  userCardNo; 
		private String  esamSn; 
		private double  frozenAmount; 
		private String  offlineSn; 
		private String  keyVersion; 
		private String  computeId; 
		private String  shamRandom; 
		private String  machineSn; 
		private String  machineRandom; 
		private String  gtac; 
		private String  gmac; 
		private String  samtac; 
     
}
