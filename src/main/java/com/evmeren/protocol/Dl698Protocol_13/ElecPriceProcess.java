/*
 * Runs one terminal's electricity-price download task. It first authenticates against the
 * encryptor using the first meter's address, then sends that authentication to the terminal to
 * obtain random number 2 and the ESAM serial. For each meter, it turns the meter's note into
 * plaintext, encrypts it through the one-class or two-class parameter update, and sends the
 * resulting note as a price-download command. Each send goes through getSendResult, which
 * registers a response queue in the shared global object, keyed by task id, and waits for the
 * reply. Authentication must succeed before any meter is handled, because its random number 2
 * feeds every update call. Failures and the closing result are reported as MSG_RESPONSE events
 * built by makeResponse.
 */
package com.evmeren.protocol.Dl698Protocol_13;

import com.evmeren.commObjectPara.TaskResultObject;
import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.listener.EventLsnrManager;
import com.evmeren.fe.commdefine.param.ErrorCode;
import com.evmeren.fe.commdefine.param.TaskTermRelations;
import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.fe.commdefine.task.ResponseItem;
import com.evmeren.fe.commdefine.task.TaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfo;
import com.evmeren.fe.commdefine.task.TermTaskInfoLocal;
import com.evmeren.front.download.GlobalResource;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.encrypt.Encryptor;
import com.evmeren.qmy.util.CommMethods;
import com.evmeren.util.HexDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单个终端的电价下发类
 */
public class ElecPriceProcess implements Runnable {

	private final static Logger log = LoggerFactory.getLogger(ElecPriceProcess.class);
	/**
	 * Read from the shared global object when the instance is built, and read again at the start
	 * of run, so run uses the encryptor current when the thread starts.
	 */
	private Encryptor encryptor = ShareGlobalObj.getInstance().getEncryptor();
	/**
	 * Holds the task being processed: its meter list drives the loop, and its key, asset number
	 * and function code go into every response.
	 */
	private TermTaskInfo chTask;
	/**
	 * Placed in the authentication note and in every update note built in run.
	 */
	private final static String OperatorCode = "12345678";
	/**
	 * Used as the second field of the note when an APDU exists (one-class update).
	 */
	private final static String OneClassPassword = "00000099";
	/**
	 * Used as the second field of the note when the APDU is empty (two-class update).
	 */
	private final static String TwoClassPassword = "00000098";
	private ShareGlobalObj shareGlobalObj = ShareGlobalObj.getInstance();

	/**
	 * The task must carry at least one meter, since run reads element 0 outside any try block.
	 */
	public ElecPriceProcess(TermTaskInfo chTask) {
		this.chTask = chTask;
	}

	@Override
	public void run() {

		encryptor = ShareGlobalObj.getInstance().getEncryptor();
		List<MeterInfo> meterInfos = chTask.getMeterInfos();
		// Only this meter is used for authentication; the dispersion factor derived from it is
		// reused for every meter in the loop.
		MeterInfo firstMeterInfo = meterInfos.get(0);

		log.debug("收到终端为[{}]电表为[{}]的电价下发的任务", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr());
		boolean sendResult = false;
		// 携带者随机数和密文
		log.debug("准备身份认证,终端为[{}]电表为[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr());
		StringBuffer rand1 = new StringBuffer();
		StringBuffer enData = new StringBuffer();
		// This value is the dispersion factor logged below and passed to each encryptor call in
		// this run.
		String InEsamIdStr = CommMethods.StretchStringByLen(firstMeterInfo.getMeterAddr(), "0", 16);
		log.debug("终端为[{}]电表为[{}]的分散因子为[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr(), InEsamIdStr);
		int ret = 0;
		try {
			StringBuffer RandAndEndata = new StringBuffer();
			// On return code 0, the buffer holds random number 1 in its first 16 hex characters
			// and the ciphertext after it. A shorter buffer makes substring throw, which is caught
			// and reported as an authentication failure.
			ret = encryptor.IdentityAuthentication(1, InEsamIdStr, RandAndEndata, "0");
			rand1.append(RandAndEndata.substring(0, 16));
			enData.append(RandAndEndata.substring(16));
		} catch (Exception e) {
			log.error("调用加密机的身份认证函数出错了,报错堆栈如下", e);
			makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
			return;
		}
		if (ret == 0) {
			log.debug("身份认证调用加密机成功,终端为[{}]电表为[{}]的随机数为[{}];密文为[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr(),
					rand1.toString(), enData.toString());
			// 先将随机数和密文进行拼装，然后下发终端，由终端进行身份认证
			Map<String, String> identifyInfo = new HashMap<String, String>();
			// Authentication note: the mark, then operator code, ciphertext, random number 1 and
			// dispersion factor, separated by colons.
			String note = "FF000007;" + OperatorCode + ":" + enData.toString() + ":" + rand1.toString() + ":" + InEsamIdStr;
			// On success this fills identifyInfo with random number 2 under FF000007001 and the
			// ESAM serial under FF000007002.
			sendResult = prepareIdentifyMsg(firstMeterInfo.getMeterAddr(), firstMeterInfo.getMeterID(), firstMeterInfo.getBakString(),
					note, identifyInfo);
			if (sendResult) {
				log.debug("终端为[{}]电表为[{}]收到身份认证返回", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr());
				// 获取随机数2和esam序列号
				String random2 = identifyInfo.get("FF000007001");
				String esamSn = identifyInfo.get("FF000007002");
				log.debug("终端为[{}]电表为[{}]收到身份认证返回数据为:随机数2[{}],ESAM序列号为[{}]", chTask.getTmnlAssetNo(),
						firstMeterInfo.getMeterAddr(), random2, esamSn);
				// Each meter is handled on its own: a bad note or encryptor error sends an error
				// response and moves to the next meter. The variables note and ret are reused
				// across iterations.
				for (int i = 0; i < meterInfos.size(); i++) {
					try {
						MeterInfo meterInfo = meterInfos.get(i);
						String[] notes = meterInfo.getNote().split(";");
						String dataMark = "";
						try {
							// Maps the symbolic mark to a hex data mark; marks it does not
							// recognise come back unchanged.
							dataMark = formatDataMark(notes[0]);
							log.debug("终端为[{}]电表为[{}]计算出来的数据标识为:[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr(), dataMark);
						} catch (Exception e) {
							log.error("接口送入的电价下发NOTE的datamark数据有误", e);
							makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "接口送入的电价下发NOTE的datamark数据有误");
							continue;
						}
						String PutData = "";
						// note的格式为datamark;参数1:参数2...
						// 若无操作码和操作者等明文数据，把多费率对象的值拼装即可
						if (notes.length < 2) {
							log.debug("后台送入的电价操作的NOTE无分隔,NOTE为[{}]数据将从DataFlagSummary中取出", meterInfo.getNote());
							Map<String, String> dataFlagSummaryMap = meterInfo.getDataFlagSummary();
							int rateNum = 0;
							// These four flags are tried in order. Each value that is neither
							// empty nor "0" is appended as a 4-byte field with 4 decimals, and
							// rateNum counts them.
							String[] dataFlags = { "01020504", "02020504", "03020504", "04020504" };
							for (int j = 0; j < dataFlags.length; j++) {
								String flag = dataFlags[j];
								String val = dataFlagSummaryMap.get(flag);
								log.debug("终端为[{}]电表为[{}]从DataFlagSummary取出FLAG为[{}];值为[{}]", chTask.getTmnlAssetNo(),
										meterInfo.getMeterAddr(), flag, val);
								if (!val.isEmpty() && !val.equals("0")) {
									rateNum++;
								} else {
									continue;
								}
								// Example: "0.5" becomes formatVal(4, "0.5", 4). Three leading
								// zeros are added, then "0", then "5", then padding to 8
								// characters, giving "00005000".
								PutData = PutData += formatVal(4, val, 4);
							}
							// With exactly one rate present, the data mark is replaced. getApdu
							// below still reads the raw notes[0], so the APDU choice follows the
							// note's mark, not this replacement.
							if (rateNum == 1) {
								dataMark = "01020504";
							}
							log.debug("终端为[{}]电表为[{}]从接口送来数据为[{}]即将送入加密机函数的明文数据为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(),
									meterInfo.getNote(), PutData);
						} else {
							try {
								// Only reached when the note has a ';' part, which formatData
								// reads as notes[1].
								PutData = formatData(meterInfo.getNote());
								log.debug("终端为[{}]电表为[{}]从接口送来数据为[{}]即将送入加密机函数的明文数据为[{}]", chTask.getTmnlAssetNo(),
										meterInfo.getMeterAddr(), meterInfo.getNote(), PutData);
							} catch (Exception e1) {
								log.error("接口送入的电价下发NOTE数据有误", e1);
								makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "接口送入的电价下发NOTE数据有误");
								continue;
							}
						}
						String apdu = "";
						try {
							// An empty APDU selects the two-class path below; a non-empty one
							// selects the one-class path.
							apdu = getApdu(notes[0]);
							log.debug("终端为[{}]电表为[{}]从接口送来数据为[{}]即将送入加密机函数的APDU为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(),
									meterInfo.getNote(), apdu);
						} catch (Exception e) {
							log.error("接口送入的电价下发NOTE数据有误,生成送往加密机的APDU有误", e);
							makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "接口送入的电价下发NOTE数据有误,生成送往加密机的APDU有误");
							continue;
						}
						StringBuffer OutData = new StringBuffer();
						String encData = "";
						String mac = "";
						// 无APDU时按二类参数更新，明文前拼接数据标识
						if (apdu.isEmpty()) {
							// The data mark is passed through HexDump's byte conversion and placed
							// in front of the plaintext before encryption.
							PutData = HexDump.toHexString(HexDump.hexStringToBByteArray(dataMark)).toString() + PutData;
							log.debug("终端为[{}]电表为[{}]从明文数据修改为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), PutData);
							try {
								ret = encryptor.NMeter_Formal_ParameterElseUpdate(1, random2, InEsamIdStr, "", PutData, OutData);
								log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}];输出为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), OutData.toString());
								// The last 8 hex characters of the output are taken as the MAC and
								// the rest as ciphertext. Output shorter than 8 characters throws
								// and is reported as an encryptor error.
								encData = OutData.substring(0, OutData.length() - 8);
								log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}]密文数据为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), encData);
								mac = OutData.substring(OutData.length() - 8);
								log.debug("二类参数调用加密机成功,终端为[{}]电表为[{}]MAC数据为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), mac);
							} catch (Exception e) {
								log.error("调用加密机的二类参数更新函数出错了,报错堆栈如下", e);
								makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "调用加密机的二类参数更新函数出错");
								continue;
							}

							// The outgoing note has the form
							// mark;password:operator:ciphertext:MAC.
							note = dataMark + ";" + TwoClassPassword + ":" + OperatorCode + ":" + encData + ":" + mac;
						} else {
							// 一类参数更新
							try {
								// Same split of the output as the two-class path, but the APDU is
								// passed to the encryptor.
								ret = encryptor.NMeter_Formal_ParameterUpdate(1, random2, InEsamIdStr, apdu, PutData, OutData);
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}];输出为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), OutData.toString());
								encData = OutData.substring(0, OutData.length() - 8);
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]密文数据为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), encData);
								mac = OutData.substring(OutData.length() - 8);
								log.debug("一类参数调用加密机成功,终端为[{}]电表为[{}]MAC数据为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), mac);
							} catch (Exception e) {
								log.error("调用加密机的一类参数更新函数出错了,报错堆栈如下", e);
								makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "调用加密机的一类参数更新函数出错");
								continue;
							}
							note = dataMark + ";" + OneClassPassword + ":" + OperatorCode + ":" + encData + ":" + mac;
						}
						// ret holds the code of whichever update call ran. A meter whose download
						// succeeds gets no response of its own; only failures are reported per
						// meter.
						if (ret == 0) {
							log.debug("终端为[{}]电表为[{}]最终NOTE为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), note);
							Map<String, String> downElecPriceMap = new HashMap<String, String>();
							// The reply map is filled by the send but not read here.
							if (!prepareDownElecPrice(meterInfo.getMeterAddr(), meterInfo.getMeterID(), meterInfo.getBakString(), note, downElecPriceMap)) {
								makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "电价下发失败");
							}
						} else {
							log.error("参数调用加密机失败,终端为[{}]电表为[{}]RET为[{}]", chTask.getTmnlAssetNo(), meterInfo.getMeterAddr(), ret);
							makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "参数调用加密机失败");
						}
					} catch (Exception e) {
						log.error("终端为[{}]的电价下发流程出错", chTask.getTmnlAssetNo(), e);
						makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "电价下发流程出错");
					}

				}// 有多少表下发多少次流程
				try {
					log.debug("所有电表下发结束,即将返回后台一个原始响应,原始任务号为[{}]", chTask.getKey());
					// Sent after the loop even when some meters failed, carrying the first meter's
					// original note under the original task key.
					makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), firstMeterInfo.getNote());
				} catch (Exception e) {
					log.error("返回一个使用原taskId的总的响应错误", e);
				}

			} else {
				// Covers both a send that timed out or failed and a reply missing the expected
				// authentication data.
				log.error("身份认证下发失败,终端为[{}]电表为[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr());
				makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证下发失败");
				return;
			}
		} else {
			log.error("身份认证调用加密机失败,终端为[{}]电表为[{}]RET=[{}]", chTask.getTmnlAssetNo(), firstMeterInfo.getMeterAddr(), ret);
			makeResponse(chTask.getKey(), chTask.getTmnlAssetNo(), chTask.getFuncCode(), "身份认证调用加密机失败");
			return;
		}
	}

	/**
	 * Examples: "CLASS1ONE3" gives "03010504", and any other CLASS1ONE suffix besides 1 to 3 gives
	 * "04010504". "CLASS2ONETPRDTDATA5" gives "05000104". CLASS2 or "20" marks matching no inner
	 * branch fall through and are returned as given.
	 */
	private String formatDataMark(String noteMark) throws Exception {
		if (noteMark.startsWith("CLASS1ONE")) {// 电价写成CLASS1ONE1，1-4代表费率
			if (noteMark.equals("CLASS1ONE1")) {
				return "01010504";
			} else if (noteMark.equals("CLASS1ONE2")) {
				return "02010504";
			} else if (noteMark.equals("CLASS1ONE3")) {
				return "03010504";
			} else {
				return "04010504";
			}
		} else if (noteMark.startsWith("CLASS1TWO")) {// 电价写成CLASS1TWO1，1-4代表费率
			if (noteMark.equals("CLASS1TWO1")) {
				return "01020504";
			} else if (noteMark.equals("CLASS1TWO2")) {
				return "02020504";
			} else if (noteMark.equals("CLASS1TWO3")) {
				return "03020504";
			} else {
				return "04020504";
			}
		} else if (noteMark.equals("07")) {
			return "08010004";
		} else if (noteMark.startsWith("CLASS2ONE")) {
			if (noteMark.equals("CLASS2ONETZDATA")) { // 两套时区表切换时间
				return "00000104";
			} else if (noteMark.equals("CLASS2ONETZTDATA")) { // 两套日时段表切换时间
				return "01000104";
			} else if (noteMark.startsWith("CLASS2ONETPRDTDATA")) {
				// leftPad widens the suffix to two characters: "5" becomes "05", and "12" stays
				// "12".
				String day = StringUtils.leftPad(noteMark.substring("CLASS2ONETPRDTDATA".length()), 2, "0");
				return day + "000104";
			}
		} else if (noteMark.startsWith("CLASS2TWO")) {
			if (noteMark.equals("CLASS2TWOTZDATA")) {
				return "00000204";
			} else if (noteMark.equals("CLASS2TWOTZTDATA")) {
				return "01000204";
			} else if (noteMark.startsWith("CLASS2TWOTPRDTDATA")) {
				String day = StringUtils.leftPad(noteMark.substring("CLASS2TWOTPRDTDATA".length()), 2, "0");
				return day + "000204";
			}
		} else if (noteMark.startsWith("20")) {
			if (noteMark.equals("204")) {
				return "01020004";
			} else if (noteMark.equals("205")) {
				return "02020004";
			} else if (noteMark.equals("206")) {
				return "03020004";
			} else if (noteMark.equals("207")) {
				return "04020004";
			}
		}

		// 其余标识原样返回
		return noteMark;

	}

	/**
	 * Builds the plaintext from the parameters after ';'. A CLASS1 value becomes 4 bytes with 4
	 * decimals. Each CLASS2 "a+b" pair becomes a as 2 bytes and b as 1 byte, both with no
	 * decimals. Example: "CLASS2ONETZDATA;0101+1:0601+2" gives "0101"+"01"+"0601"+"02" =
	 * "010101060102". "07" gives 5 bytes and 204 to 207 give 1 byte. Any other mark throws, and
	 * the caller reports an error. A CLASS2 mark matching no inner branch returns an empty string.
	 */
	private String formatData(String noteStr) throws Exception {
		StringBuffer plaintext = new StringBuffer();
		String[] notes = noteStr.split(";");
		String dataMark = notes[0];
		String[] params = notes[1].split(":");
		if (dataMark.startsWith("CLASS1")) {
			return formatVal(4, params[0], 4);
		} else if (dataMark.startsWith("CLASS2")) {
			StringBuffer sf = new StringBuffer();
			if (dataMark.equals("CLASS2ONETZDATA") || dataMark.equals("CLASS2TWOTZDATA")) { // 两套时区表切换时间
				for (int i = 0; i < params.length; i++) {
					String[] tzs = params[i].split("\\+");
					sf.append(formatVal(2, tzs[0], 0));
					sf.append(formatVal(1, tzs[1], 0));
				}
				return sf.toString();
			} else if (dataMark.equals("CLASS2ONETZTDATA") || dataMark.equals("CLASS2TWOTZTDATA")) { // 两套日时段表切换时间
				for (int i = 0; i < params.length; i++) {
					String[] tzs = params[i].split("\\+");
					sf.append(formatVal(2, tzs[0], 0));
					sf.append(formatVal(1, tzs[1], 0));
				}
				return sf.toString();
			} else if (dataMark.startsWith("CLASS2ONEPRDTDATA") || dataMark.startsWith("CLASS2TWOPRDTDATA")
					|| dataMark.startsWith("CLASS2ONETPRDTDATA") || dataMark.startsWith("CLASS2TWOTPRDTDATA")) {
				for (int i = 0; i < params.length; i++) {
					String[] tzs = params[i].split("\\+");
					sf.append(formatVal(2, tzs[0], 0));
					sf.append(formatVal(1, tzs[1], 0));
				}
				return sf.toString();

			}
		} else if (dataMark.equals("07")) {
			return formatVal(5, params[0], 0);
		} else if (dataMark.equals("207")) {
			return formatVal(1, params[0], 0);
		} else if (dataMark.equals("204")) {
			return formatVal(1, params[0], 0);
		} else if (dataMark.equals("205")) {
			return formatVal(1, params[0], 0);
		} else if (dataMark.equals("206")) {
			return formatVal(1, params[0], 0);
		} else {
			throw new Exception("后台送入的电价操作的数据标识有误");
		}

		return plaintext.toString();
	}

	/**
	 * Keyed on the raw note mark: CLASS1 marks, or any mark ending in "020504", get the first
	 * APDU. Marks starting with "07" get the second. Everything else gets an empty string, which
	 * selects the two-class update.
	 */
	private String getApdu(String noteMark) {
		String apdu = "";
		if (noteMark.startsWith("CLASS1") || noteMark.endsWith("020504")) {
			apdu = "835A810E08";
		} else if (noteMark.startsWith("07")) {
			apdu = "835A810909";
		} else {
			apdu = "";
		}
		return apdu;
	}

	/**
	 * Produces a fixed-width digit string of len*2 characters. The integer part is left-padded so
	 * that pointNum digit positions remain after it; the fraction digits follow, and the result is
	 * right-padded with zeros. Non-numeric input returns null. So does a result wider than the
	 * field: formatVal(1, "123", 0) yields "123", which is longer than 2, so it returns null.
	 */
	private String formatVal(int len, String val, int pointNum) {
		// len为字节数，pointNum为小数位数
		len = len * 2;// 字节数换算为十六进制字符数
		if (!checkNumber(val)) {
			return null;
		}
		String[] tmpVal = val.split("\\.");
		StringBuffer strBuff = new StringBuffer();
		while (strBuff.length() < len - pointNum - tmpVal[0].length()) {
			strBuff.append("0");
		}
		strBuff.append(tmpVal[0]);
		if (tmpVal.length > 1) {
			strBuff.append(tmpVal[1]);
		}
		while (len - strBuff.length() > 0) {
			strBuff.append("0");
		}
		if (strBuff.length() >= 0 && strBuff.length() <= len) {
			return strBuff.toString();
		}
		return null;
	}

	/**
	 * Every response, error or final, is built the same way: error code OK, task status 3, and one
	 * item whose code and value both hold the note text. The note text is therefore the only thing
	 * that tells the receiver what happened. It is wrapped as result type 2 and published as a
	 * MSG_RESPONSE event.
	 */
	private void makeResponse(long taskId, String tmnlAssetNo, short funCode, String note) {
		TerminalObject termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
		if (termObj == null) {
			// A terminal missing from the cache is loaded once and looked up again; if it is still
			// absent, no response is sent.
			GlobalResource.getInstance().loadRTmnlParam(tmnlAssetNo);
		}
		termObj = shareGlobalObj.getTmnlByAssetNo(tmnlAssetNo);
		if (termObj == null) {
			log.error("终端资产号[{}]在加载完档案后仍然为空", tmnlAssetNo);
			return;
		}

		Response resp = new Response();
		resp.setTaskId(taskId);
		resp.setTerminalAddr(termObj.getTerminalAllAddr());
		resp.setFuncCode(funCode);
		resp.setTmnlAssetNo(tmnlAssetNo);
		resp.setErrorCode(ErrorCode.OK);
		resp.setTaskStatus((short) 3);
		List<ResponseItem> responseItems = new ArrayList<ResponseItem>();

		ResponseItem item = new ResponseItem();
		item.setCode(note);
		item.setValue(note);
		item.setErrorCode((short) ErrorCode.OK.getId());
		responseItems.add(item);
		resp.setResponseItems(responseItems);
		resp.setNote("结束");
		log.debug("准备发送到总线的响应Response为[{}]", resp.toString());
		TaskResultObject resultObj = new TaskResultObject();
		resultObj.setResultParaObj(resp);
		resultObj.setResultType(2);
		resultObj.setRetMsgLen(0);
		resultObj.setRetMsgBuf(null);
		resultObj.setTaskID(taskId);
		EventSource es = null;
		es = new EventSource(EventType.MSG_RESPONSE);
		es.setAttribute("object", resultObj);
		EventLsnrManager.onEvent(es);

	}

	/**
	 * The whole string must match: digits, optionally followed by one further character and more
	 * digits. So "12.5" passes, while "-1" and "" fail.
	 */
	private boolean checkNumber(String check) {
		String pattern = "[0-9]+(.[0-9]+)?";
		// 创建 Pattern 对象
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(check);
		boolean isValid = m.matches();
		return isValid;
	}

	/**
	 * Wraps a single-meter authentication command (command type 3, function code 16) in a new task
	 * and sends it.
	 */
	private boolean prepareIdentifyMsg(String meterAddr, Long meterId, String bakString, String note, Map<String, String> resultInfo) {

		TermTaskInfo termTaskInfo = new TermTaskInfo();
		termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());

		long taskId = 0;
		// The new id is "1" followed by the shared task id, for example 42 becomes 142.
		taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
		termTaskInfo.setKey(taskId);
		termTaskInfo.setFuncCode((short) 16);
		List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setCmdType(3);// 设置身份认证
		meterInfo.setIdentityType(0);
		meterInfo.setMeterAddr(meterAddr);
		meterInfo.setMeterID(meterId);
		meterInfo.setBakString(bakString);
		meterInfo.setNote(note);

		meterInfos.add(meterInfo);
		termTaskInfo.setMeterInfos(meterInfos);
		termTaskInfo.setObjList(chTask.getObjList());

		Map<String, String> mapInfo = new HashMap<String, String>();
		boolean result = getSendResult(termTaskInfo, mapInfo);
		if (result) {
			String realNote = "FF000007";
			String retDataStr = mapInfo.get(realNote);// 随机数2+esam序列号
			log.debug("收到农排电表安全认证的内容如下[{}]", retDataStr);
			// A reply missing the FF000007 item, or under 12 bytes, counts as failure even though
			// the send itself succeeded.
			if (retDataStr == null) {
				return false;
			}
			byte[] retData = HexDump.hexStringToByteArray(retDataStr);
			if (retData.length < 12) {
				return false;
			}
			// 解析随机数2
			byte[] random2 = new byte[4];
			// Bytes 0 to 3 are random number 2 and bytes 4 to 11 the ESAM serial; each is turned
			// into hex with HexDump.toHexRString.
			System.arraycopy(retData, 0, random2, 0, 4);
			String random2Str = HexDump.toHexRString(random2).toString();
			resultInfo.put(realNote + "001", random2Str);
			// 解析esam序列号
			byte[] esamSn = new byte[8];
			System.arraycopy(retData, 4, esamSn, 0, 8);
			String esamSnStr = HexDump.toHexRString(esamSn).toString();
			resultInfo.put(realNote + "002", esamSnStr);
		}
		return result;
	}

	/**
	 * Same construction as prepareIdentifyMsg, but with command type 20 and the encrypted note.
	 * The reply item keyed by the note's mark is only logged.
	 */
	private boolean prepareDownElecPrice(String meterAddr, Long meterId, String bakString, String note, Map<String, String> resultInfo) {

		TermTaskInfo termTaskInfo = new TermTaskInfo();
		termTaskInfo.setTmnlAssetNo(chTask.getTmnlAssetNo());

		long taskId = 0;
		taskId = Long.parseLong(String.format("1%d", ShareGlobalObj.getInstance().getTaskId()));
		termTaskInfo.setKey(taskId);
		termTaskInfo.setFuncCode((short) 16);
		List<MeterInfo> meterInfos = new ArrayList<MeterInfo>();
		MeterInfo meterInfo = new MeterInfo();
		meterInfo.setCmdType(20);// 电价下发类型
		meterInfo.setIdentityType(0);
		meterInfo.setMeterAddr(meterAddr);
		meterInfo.setMeterID(meterId);
		meterInfo.setBakString(bakString);
		meterInfo.setNote(note);
		meterInfos.add(meterInfo);
		termTaskInfo.setMeterInfos(meterInfos);
		termTaskInfo.setObjList(chTask.getObjList());

		Map<String, String> mapInfo = new HashMap<String, String>();
		boolean result = getSendResult(termTaskInfo, mapInfo);
		if (result) {
			String realNote = note.split(";")[0];
			String retDataStr = mapInfo.get(realNote);

			log.debug("收到农排电价下发的内容如下[{}]", retDataStr);
		}
		return result;
	}

	/**
	 * Converts the task through ImageTask, registers a response queue under the resulting task id,
	 * and blocks until a Response arrives or the wait ends. The reply's items are then copied into
	 * resultInfo.
	 */
	private boolean getSendResult(TermTaskInfo task, Map<String, String> resultInfo) // 获取到农排结果数据的收发函数
	{
		TermTaskInfoLocal termTaskInfo = new TermTaskInfoLocal();
		TaskInfo taskInfo = new TaskInfo();
		// ImageTask fills termTaskInfo and taskInfo; the task id used for the queue comes from
		// termTaskInfo.
		TaskTermRelations chRet = ShareGlobalObj.getInstance().getImageFrontTask().ImageTask(task, termTaskInfo, taskInfo);

		termTaskInfo.setTaskType((short) 6);

		// 存放前置机返回的响应，以任务ID为键
		shareGlobalObj.getResponseMap().put(termTaskInfo.getTaskId(), new LinkedBlockingQueue<Response>());

		// The queue is put in place before the task is appended, so a response for this id finds
		// its queue. When ImageTask reports an error, nothing is appended, yet the wait below
		// still runs.
		if (chRet.getErrMsg() == null) {
			log.debug("农排终端资产号:[{}]任务生产ID:[{}]", task.getTmnlAssetNo(), chRet.getTaskId());
			// 保存任务信息和前置下发的任务
			ShareGlobalObj.getInstance().appendFrontTaskInfo(termTaskInfo.getTaskId(), taskInfo);
			ShareGlobalObj.getInstance().appendFrontTermTaskInfo(termTaskInfo);

		} else {
			log.error("农排终端资产号:[{}]任务生产失败:[{}]", task.getTmnlAssetNo(), chRet.getErrMsg());
		}
		try {
			// Waits up to 120 seconds; on timeout the queue is removed and false is returned.
			Response response = shareGlobalObj.getResponseMap().get(termTaskInfo.getTaskId()).poll(120, TimeUnit.SECONDS);

			if (response == null) {
				shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
				return false;
			}

			List<ResponseItem> responseItems = response.getResponseItems();
			if (responseItems != null) {
				for (int i = 0; i < responseItems.size(); i++) {
					// Response items map code to value. DbData codes map name to
					// String.valueOf(value), and a later duplicate key overwrites an earlier one.
					resultInfo.put(responseItems.get(i).getCode(), responseItems.get(i).getValue());
				}
			}
			List<DbData> dbDataItems = response.getDbDatas();
			if (dbDataItems != null) {
				for (int i = 0; i < dbDataItems.size(); i++) {
					ArrayList<DataCode> dataCodes = dbDataItems.get(i).getDataCodes();
					for (int j = 0; j < dataCodes.size(); j++) {
						resultInfo.put(dataCodes.get(j).getName(), String.valueOf((Object) dataCodes.get(j).getValue()));
					}
				}
			}
			// The queue is removed once the reply has been read.
			shareGlobalObj.getResponseMap().remove(termTaskInfo.getTaskId());
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
		return true;
	}

}
