/*
 * Interprets a meter's reply to a forwarded valve open/close frame and writes the result into the
 * task Response. recSet188Report validates its inputs, looks the terminal up in the shared
 * ShareGlobalObj and compares the meter address in the frame with the task's. It then reads the
 * control byte and two status bytes at fixed offsets from index. How the status bytes are judged
 * depends on the province code from ShareGlobalObj: "7" decodes status bits, "2" matches whole
 * byte pairs, and any other code returns 0 without touching the response.
 */
package com.evmeren.protocol.Dl188Protocol;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl188TransParent {
	private static final Logger log = LoggerFactory.getLogger(Dl188TransParent.class);
	/**   公共变量类实例化**/
	private ShareGlobalObj shareGlobalObjVar = ShareGlobalObj.getInstance();

	/**
	 * Used here only for reverseData, which leaves its frame-building state untouched.
	 */
	private DataForward188Report report = new DataForward188Report();

	/**
	 * 188透明转发解析
	 * @param meterInfo				电表信息
	 * @param terminalStr 	        终端地址
	 * @param recbuf 	            接收返回数据
	 * @param recLen 	            接收返回数据长度
	 * @param response		        返回响应信息
	 * @param index 				起始位置
	 * @return int				    -1 终端信息缺失  0 其他    188 正在开关阀 1 已处理开/关阀响应
	 */
	public int recSet188Report(MeterInfo meterInfo,String terminalStr ,byte[] recbuf,int recLen,
			Response response,int index) throws Exception{
		// step 1: 合数据合法性
		if (meterInfo == null) {
			throw new Exception("meterInfo == null  in Dl188TransParent Error#1");
		}
		if (recbuf == null) {
			throw new Exception("recBuf == null  in Dl188TransParent Error#1");
		}
		// recLen is only checked to be positive; later reads go by index and fixed offsets, so a
		// frame shorter than index + 16 bytes raises ArrayIndexOutOfBoundsException.
		if (recbuf.length <= 0 || recLen <= 0){
			throw new Exception("recbuf <=0 ||recLen<=0 in Dl188TransParent Error#1");
		}
		log.debug("××××××××××接收188写数据返回:[{}]",HexDump.toHexString(recbuf).toString());

		// step 2: 获取终端信息
		String meterId = String.valueOf(meterInfo.getMeterID());    // 电表id
		String meterAddr = null;                                    // 电表地址
		// A terminal missing from ShareGlobalObj aborts with an exception.
		TerminalObject to = shareGlobalObjVar
				.getTerminalPara(terminalStr);
		if (to == null) {
			throw new Exception("终端地址:"+terminalStr+"找不到");
		}
		TerminalObject tmpTermObj = shareGlobalObjVar
				.getTerminalPara(terminalStr);
		// Reached only when the second lookup gives null; the caller then sees -1.
		if (tmpTermObj == null) {
			log.error("tmpTermObj == null in Dl188TransParent Error #1");
			return -1;
		}
		// step 3：进行表地址合法性合验证
		meterAddr = report.reverseData(recbuf, index+2, 7);
		// Keeps as many trailing digits as the task address has, e.g. for a 12-digit address the
		// two leading pad digits are cut; a task address longer than 14 throws.
		meterAddr = meterAddr.substring(14-meterInfo.getMeterAddr().length());
		// A mismatch is only logged; parsing goes on with this frame.
		if(!meterAddr.equals(meterInfo.getMeterAddr())  ) {
			log.error(
					"上行报文中表地址和下行任务中表地址不一致:任务中表地址:[{}] 上行报文地址 :[{}]  [{}] ",meterInfo.getMeterAddr(),meterAddr, meterInfo.toString()
			);
			// 表信息不对 ,不理会
		}
		//step 4. 获取控制域,状态域
		int ctr0 = recbuf[9+index]&0xff;
		int sta0 = recbuf[14+index]&0xff;
		int sta1 = recbuf[15+index]&0xff;
		/**处理开关阀**/
		if(shareGlobalObjVar.getSysProvince().equals("7")){
			if(ctr0 ==0x84){
				/**
				 * 控制域：84H 数据域状态:
						* 第一字节
					bit0、1 00
					bit2 0: 储压正常 1: 储能欠压
					bit3 0: 执行成功 1: 执行失败
					bit4 0: 时钟正常 1: 时钟超差
					bit5 0: 合闸成功 1: 合闸失败
					bit6 0: 开阀成功 1: 开阀失败
					bit7 0: 执行合闸 1: 拉闸中
					*第二个字节：0（为扩展预留）
				 * **/
				response.setContinue(false);
				// Bit 3 forces case 3; otherwise the low two bits choose. E.g. 0x09 gives 3, 0x01
				// gives 1, and 0x02 gives 2, which has no case and falls through to return 0 with
				// no items set.
				switch(((sta0&0x08)!=0)?3:(sta0&0x3)){
					case 0:
					case 1:
						response.setErrorCode(ErrorCode.OK);
						// 组装响应实体类
						ResponseItem responseItems = new ResponseItem();
						responseItems.setValue(meterId);
						responseItems.setStatus((short)1);
						responseItems.setErrorCode((short)ErrorCode.OK.getId());
						responseItems.setPn((short)0);
						responseItems.setFn((short)1);
						responseItems.setCode(meterInfo.getNote());
						List<ResponseItem> itemList = new ArrayList<ResponseItem>();
						itemList.add(responseItems);
						response.setResponseItems(itemList);
						response.setTaskStatus((short) 3);
						String resItem = String.format("MeterID=%s, ErrorCode=%s, Value=%s",
								meterId, response.getErrorCode(), responseItems.getCode());
						log.debug("开/关阀成功,resPonseItem=[{}]", resItem);
						return 1;
					// Also reached when the low bits are 11 with bit 3 clear; the response code
					// stays OK while the item carries NakAnswer, and the caller still gets 1.
					case 3:
						/** 状态异常 **/
						response.setErrorCode(ErrorCode.OK);
						// 组装响应实体类
						ResponseItem responseItems1 = new ResponseItem();
						responseItems1.setValue(meterId);
						responseItems1.setStatus((short)1);
						responseItems1.setErrorCode((short)ErrorCode.NakAnswer.getId());
						responseItems1.setPn((short)0);
						responseItems1.setFn((short)1);
						responseItems1.setCode(meterInfo.getNote());
						List<ResponseItem> itemList1 = new ArrayList<ResponseItem>();
						itemList1.add(responseItems1);
						response.setResponseItems(itemList1);
						response.setTaskStatus((short) 3);
						String resItem1 = String.format("MeterID=%s, ErrorCode=%s, Value=%s",
								meterId, response.getErrorCode(), responseItems1.getCode());
						log.debug("状态异常,resPonseItem=[{}]", resItem1);
						return 1;


				}

			}
		}else if(shareGlobalObjVar.getSysProvince().equals("2")){
			/**
			 * 控制域：84H 数据域状态:
			 * 第一字节：第7位：1表示电流大于额定电流，0表示电流小于额定电流或不检测此项；
			 * 第6位：1表示电表短路故障，0表示短路故障不成立；
			 * 第5位：0=透支关；1=透支开；
			 * 第4位：回传的开阀神采，0=未购气关阀(热关阀)；1=已购气开阀(冷开阀)；**（开阀才有这说法）**
			 * 第3位：阀门操作，0=关阀；1=开阀；
			 * 第2位：0=实际未检测到阀门的导通状况；1=检测到阀门的导通状况；**（开阀才有这说法）**
			 * 第1位：0=格式1；1=格式2；
			 * 第0位：阀门实时状态，0=阀关；1=阀开；
			 * 第二个字节：0（为扩展预留）
			 ***/
			if(ctr0 ==0x84){
				// Set before the status check, so every 0x84 reply ends continuation even when no
				// branch matches.
				response.setContinue(false);
				// The matching pairs aa/aa or 55/55 mean the valve operation finished.
				if((sta0==0xaa && sta1==0xaa)||(sta0==0x55&&sta1==0x55)){
					/**
					 * 0xaa/0x55：开/关阀成功
					 */
					response.setErrorCode(ErrorCode.OK);
					// 组装响应实体类
					ResponseItem responseItems = new ResponseItem();
					responseItems.setValue(meterId);
					responseItems.setStatus((short)1);
					responseItems.setErrorCode((short)ErrorCode.OK.getId());
					responseItems.setPn((short)0);
					responseItems.setFn((short)1);
					responseItems.setCode(meterInfo.getNote());
					List<ResponseItem> itemList = new ArrayList<ResponseItem>();
					itemList.add(responseItems);
					response.setResponseItems(itemList);
					response.setTaskStatus((short) 3);
					String resItem = String.format("MeterID=%s, ErrorCode=%s, Value=%s",
							meterId, response.getErrorCode(), responseItems.getCode());
					log.debug("开/关阀成功,resPonseItem=[{}]", resItem);
					return 1;
				}else if(sta0 ==0xff &&sta1==0xff){
					/**
					 * 0xff/0xff：开/关阀失败
					 */
					response.setErrorCode(ErrorCode.NakAnswer);
					// 组装响应实体类
					ResponseItem responseItems = new ResponseItem();
					responseItems.setValue(meterId);
					responseItems.setStatus((short)1);
					responseItems.setErrorCode((short)ErrorCode.NakAnswer.getId());
					responseItems.setPn((short)0);
					responseItems.setFn((short)1);
					responseItems.setCode(meterInfo.getNote());
					List<ResponseItem> itemList = new ArrayList<ResponseItem>();
					itemList.add(responseItems);
					response.setResponseItems(itemList);
					response.setTaskStatus((short) 3);
					String resItem = String.format("MeterID=%s, ErrorCode=%s, Value=%s",
							meterId, response.getErrorCode(), responseItems.getCode());
					log.debug("开/关阀失败,resPonseItem=[{}]", resItem);
					return 0;
				}else if(sta1 ==0x00 &&(sta0==0xaa || sta0==0x55)){
					// A sta1 of zero with aa or 55 in sta0 means the valve is still moving; the
					// task status is left unset and 188 signals that the operation is in progress.
					response.setErrorCode(ErrorCode.Open_Close_Executing);
					// 组装响应实体类
					ResponseItem responseItems = new ResponseItem();
					responseItems.setValue(meterId);
					responseItems.setStatus((short)1);
					responseItems.setErrorCode((short)ErrorCode.Open_Close_Executing.getId());
					responseItems.setPn((short)0);
					responseItems.setFn((short)1);
					responseItems.setCode(meterInfo.getNote());
					List<ResponseItem> itemList = new ArrayList<ResponseItem>();
					itemList.add(responseItems);
					response.setResponseItems(itemList);
					String resItem = String.format("MeterID=%s, ErrorCode=%s, Value=%s",
							meterId, response.getErrorCode(), responseItems.getCode());
					log.debug("正在开/关阀,resPonseItem=[{}]", resItem);
					return 188;
				}
			}
		}
		// Reached for other control codes, unmatched status pairs, case 2 in province 7 and any
		// other province.
		return 0;
	}
}
