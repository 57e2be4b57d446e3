/*
 * Parses the classpath XML once, while the class initializes, into two maps per protocol version:
 * data identifier to its attributes, and data identifier to its ordered data-field items with bit
 * items nested under them. The getters fold every version other than 97 onto 13 and return an
 * immutable empty map when that version was not loaded. A load failure is only logged, keeping
 * whatever was read before it, possibly nothing.
 */
package com.evmeren.fe.dl645;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DL/T 645 数据标识字典, 按规约版本(13: 645-2007, 97: 645-1997)存放:
 * 数据标识 -> 标识属性(Dl645ProtocolItem), 数据标识 -> 数据域各项(Dl645DataItem).
 * 数据标识按报文传输顺序(DI0在前)写成十六进制, 如 04000101 写作 01010004.
 * 首次使用时由类路径上的 DataItem645.xml 装入.
 */
public class Dl645Global {
	private static final Logger log = LoggerFactory.getLogger(Dl645Global.class);
	/**
	 * Declared after log so the constructor can already log; being static, the XML is read once,
	 * before getInstance can return.
	 */
	private static final Dl645Global instance = new Dl645Global("DataItem645.xml");

	private final Map<Integer, Map<String, Dl645ProtocolItem>> itemMaps = new HashMap<>();
	private final Map<Integer, Map<String, List<Dl645DataItem>>> configMaps = new HashMap<>();

	public static Dl645Global getInstance() {
		return instance;
	}

	/** version 为电表的规约版本: 97 为 645-1997, 其余(0、13、64507、64513 等)按 645-2007 */
	public Map<String, Dl645ProtocolItem> getDl645ItemMap(int version) {
		return itemMaps.getOrDefault(version == 97 ? 97 : 13, Collections.emptyMap());
	}

	public Map<String, List<Dl645DataItem>> getDl645ConfigMap(int version) {
		return configMaps.getOrDefault(version == 97 ? 97 : 13, Collections.emptyMap());
	}

	private Dl645Global(String resource) {
		// The relative name resolves against this class's package; a missing resource makes parse
		// throw, which lands in the catch below.
		try (InputStream in = Dl645Global.class.getResourceAsStream(resource)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			NodeList protocols = root.getElementsByTagName("protocol");
			for (int i = 0; i < protocols.getLength(); i++) {
				Element protocol = (Element) protocols.item(i);
				int version = Integer.parseInt(protocol.getAttribute("version"));
				// computeIfAbsent merges protocol elements that share a version; a repeated flag
				// replaces the earlier entry in both maps.
				Map<String, Dl645ProtocolItem> items = itemMaps.computeIfAbsent(version, k -> new HashMap<>());
				Map<String, List<Dl645DataItem>> configs = configMaps.computeIfAbsent(version, k -> new HashMap<>());
				// Finds item elements at any depth under the protocol, whereas dataItems reads
				// only direct children.
				NodeList flags = protocol.getElementsByTagName("item");
				for (int j = 0; j < flags.getLength(); j++) {
					Element flag = (Element) flags.item(j);
					Dl645ProtocolItem item = new Dl645ProtocolItem();
					item.setName(flag.getAttribute("name"));
					item.setIsCurve("true".equals(flag.getAttribute("curve")));
					item.setIsEvent("true".equals(flag.getAttribute("event")));
					item.setValuetype(intAttr(flag, "valuetype"));
					items.put(flag.getAttribute("flag"), item);
					configs.put(flag.getAttribute("flag"), dataItems(flag, "data"));
				}
			}
			log.info("【配置】645数据项字典加载完毕,数据标识[{}]个", itemMaps.values().stream().mapToInt(Map::size).sum());
		} catch (Exception e) {
			log.error("【配置】645数据项字典{}加载失败", resource, e);
		}
	}

	private static List<Dl645DataItem> dataItems(Element parent, String tag) {
		List<Dl645DataItem> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Skips text, comment and differently named nodes, so only direct children with the
			// given tag become items, in document order.
			if (!(nodes.item(i) instanceof Element) || !tag.equals(nodes.item(i).getNodeName())) {
				continue;
			}
			Element e = (Element) nodes.item(i);
			Dl645DataItem d = new Dl645DataItem();
			d.setCode(e.getAttribute("code"));
			d.setName(e.getAttribute("name"));
			d.setDataStyle(intAttr(e, "style"));
			d.setLen(intAttr(e, "len"));
			d.setPointCnt(intAttr(e, "point"));
			d.setPos(intAttr(e, "pos"));
			// The same recursion reads the element's direct bit children as its child items.
			List<Dl645DataItem> bits = dataItems(e, "bit");
			d.setChildDataItem(bits.isEmpty() ? null : bits);
			list.add(d);
		}
		return list;
	}

	private static int intAttr(Element e, String name) {
		String v = e.getAttribute(name);
		// A missing or empty attribute gives 0; a non-numeric one throws NumberFormatException,
		// which aborts the whole load into the catch.
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}
}
