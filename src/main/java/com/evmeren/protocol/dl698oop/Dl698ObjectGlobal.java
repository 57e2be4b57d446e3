/*
 * Loads protocol tables once from the shared property map and answers lookups from them.
 * getInstance builds the single instance lazily under a lock. The constructor routes each entry by
 * key prefix into the security-mode, clear-code conversion or object clear-code map, logging and
 * skipping entries that fail to parse. checkEncryptIo prefers a configured mode and otherwise
 * falls back to fixed rules by OI and service. The remaining methods derive item lists, stored
 * clear codes and value types from strings.
 */
package com.evmeren.protocol.dl698oop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.protocol.Dl698Protocol_13.PropertiesUtils;

/**
 * 面向对象协议的全局配置表：安全传输方式、明码转换表、对象明码表。
 * 由 sm.properties 加载（PropertiesUtils）：
 * oop.encryptIo.&lt;OI&gt;.&lt;服务 5读取/6设置/7操作&gt;=应用数据方式,验证方式（覆盖默认的安全传输方式）；
 * oop.fnClearCode.&lt;业务明码&gt;=面向对象明码1,明码2…；
 * oop.fnItem.&lt;面向对象明码&gt;=对象标识OI（十六进制）
 */
public class Dl698ObjectGlobal {
	private static final Logger log = LoggerFactory.getLogger(Dl698ObjectGlobal.class);

	private static final String ENCRYPT_PREFIX = "oop.encryptIo.";
	private static final String FN_CLEARCODE_PREFIX = "oop.fnClearCode.";
	private static final String FN_ITEM_PREFIX = "oop.fnItem.";

	private static Dl698ObjectGlobal instance;

	// key: OI(4位十六进制) + "." + 服务类型
	private final Map<String, int[]> encryptIoMap = new HashMap<String, int[]>();
	/**
	 * Keyed by business clear code exactly as written; each maps to one or more object clear codes
	 * in listed order.
	 */
	private final Map<String, List<String>> fnClearCodeMap = new HashMap<String, List<String>>();
	/**
	 * Keyed by object clear code, holding the OI parsed from hex.
	 */
	private final Map<String, Dl698ObjectFnItem> fnItemMap = new HashMap<String, Dl698ObjectFnItem>();

	private Dl698ObjectGlobal() {
		for (Map.Entry<String, String> e : PropertiesUtils.getPropMap().entrySet()) {
			String key = e.getKey().trim();
			String value = e.getValue().trim();
			try {
				if (key.startsWith(ENCRYPT_PREFIX)) {
					String[] v = value.split(",");
					// The key suffix is uppercased, so oop.encryptIo.f101.5 is stored as F101.5 to
					// match checkEncryptIo; a value without a comma throws and is skipped.
					encryptIoMap.put(key.substring(ENCRYPT_PREFIX.length()).toUpperCase(),
							new int[] { Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()) });
				} else if (key.startsWith(FN_CLEARCODE_PREFIX)) {
					List<String> codes = new ArrayList<String>();
					for (String c : value.split(",")) {
						codes.add(c.trim());
					}
					fnClearCodeMap.put(key.substring(FN_CLEARCODE_PREFIX.length()), codes);
				} else if (key.startsWith(FN_ITEM_PREFIX)) {
					String code = key.substring(FN_ITEM_PREFIX.length());
					fnItemMap.put(code, new Dl698ObjectFnItem(code, Integer.parseInt(value, 16)));
				}
			} catch (Exception ex) {
				log.error("【配置】面向对象配置项[{}={}]非法,忽略", key, value);
			}
		}
		log.info("【配置】面向对象安全传输方式[{}]项,明码转换[{}]项,对象明码[{}]项", encryptIoMap.size(), fnClearCodeMap.size(), fnItemMap.size());
	}

	/**
	 * Synchronized so that concurrent first calls build the tables only once.
	 */
	public static synchronized Dl698ObjectGlobal getInstance() {
		if (instance == null) {
			instance = new Dl698ObjectGlobal();
		}
		return instance;
	}

	/**
	 * 对象在某服务下的安全传输方式
	 * @param oiHex 对象标识，4位十六进制
	 * @param serviceType 服务：5 读取，6 设置，7 操作
	 * @return {应用数据方式, 数据验证方式}：{1,1} 明文+随机数（读取，安全模式参数 F101 除外），{1,0} 明文+SID_MAC（设置、操作），
	 *         {2,3} 密文+SID（采集档案 6000），{3,0} 密文+SID_MAC（控制 8000-8002、文件 F001）；{0,-1} 不加密
	 */
	public int[] checkEncryptIo(String oiHex, int serviceType) {
		String oi = oiHex.toUpperCase();
		int[] conf = encryptIoMap.get(oi + "." + serviceType);
		if (conf != null) {
			// Returns a copy so callers cannot change the stored mode.
			return Arrays.copyOf(conf, 2);
		}
		switch (serviceType) {
		case 5:
			// 安全模式参数 F101 是判断是否需加密的依据(询问安全模式即读它), 明文读取
			return oi.equals("F101") ? new int[] { 0, -1 } : new int[] { 1, 1 };
		case 6:
		case 7:
			// Example with no configured entry: ("8001", 6) returns {3, 0}, while ("4000", 7)
			// falls through to {1, 0}.
			if (oi.equals("6000")) {
				return new int[] { 2, 3 };
			}
			if (oi.equals("8000") || oi.equals("8001") || oi.equals("8002") || oi.equals("F001")) {
				return new int[] { 3, 0 };
			}
			return new int[] { 1, 0 };
		// Any service other than 5, 6 or 7 is sent unencrypted unless configured.
		default:
			return new int[] { 0, -1 };
		}
	}

	public Map<String, Dl698ObjectFnItem> getFnItemMap() {
		return fnItemMap;
	}

	public Map<String, List<String>> getFnClearCodeMap() {
		return fnClearCodeMap;
	}

	/** 补招等任务的数据项按明码转换表转为面向对象明码, 无转换的(已是OAD)原样 */
	public List<Item> convertCodes(List<Item> codes) {
		List<Item> items = new ArrayList<Item>();
		for (Item code : codes) {
			// Unmapped codes pass through as themselves; a mapped code fans out to one item per
			// target, each carrying the original value.
			for (String clearCode : fnClearCodeMap.getOrDefault(code.getCode(), Arrays.asList(code.getCode()))) {
				items.add(new Item(clearCode, code.getValue()));
			}
		}
		return items;
	}

	/**
	 * 数据项明码加上所属记录对象的OI，得到入库明码：明码末字节前插入 "%04X"(OI)
	 */
	public String getClearCode(String code, int parentOi) {
		// Example: code "12345678" with parentOi 0x6012 gives "123456601278"; the OI is padded to
		// four hex digits, and code must have at least two characters.
		return String.format("%s%04X%s", code.substring(0, code.length() - 2), parentOi, code.substring(code.length() - 2));
	}

	/**
	 * 数据项的值类型：对象属性明码（"OOOO01AA…"）的属性编号，其它明码为空串
	 */
	public String getValueType(String clearCode) {
		// Characters 4-5 must be "01"; the byte at 6-7 keeps its low five bits, so "00100122"
		// gives "2".
		if (clearCode.length() >= 8 && clearCode.startsWith("01", 4)) {
			return String.valueOf(Integer.parseInt(clearCode.substring(6, 8), 16) & 0x1F);
		}
		return "";
	}
}
