package com.evmeren.protocol.Dl698OOP;

import com.evmeren.commObjectPara.TerminalObject;
import com.evmeren.fe.commdefine.task.Item;
import com.evmeren.fe.commdefine.task.MeterInfo;
import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.Dl698Object;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.protocol.dl698oop.apdu.ActionRequest;
import com.evmeren.protocol.dl698oop.apdu.ActionRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequest;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.GetRequestNormalList;
import com.evmeren.protocol.dl698oop.apdu.GetRequestRecord;
import com.evmeren.protocol.dl698oop.apdu.SetRequest;
import com.evmeren.protocol.dl698oop.apdu.SetRequestItem;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormal;
import com.evmeren.protocol.dl698oop.apdu.SetRequestNormalList;
import com.evmeren.protocol.dl698oop.data.Data;
import com.evmeren.protocol.dl698oop.data.Data_DateTime_S;
import com.evmeren.protocol.dl698oop.data.Data_Null;
import com.evmeren.protocol.dl698oop.data.Data_OctetString;
import com.evmeren.protocol.dl698oop.data.Data_Structure;
import com.evmeren.protocol.dl698oop.data.Data_VisibleString;
import com.evmeren.protocol.dl698oop.enumtype.E_DIR;
import com.evmeren.protocol.dl698oop.enumtype.E_DataType;
import com.evmeren.protocol.dl698oop.enumtype.E_FuncCode;
import com.evmeren.protocol.dl698oop.enumtype.E_PRM;
import com.evmeren.protocol.dl698oop.reportcomponent.AF;
import com.evmeren.protocol.dl698oop.reportcomponent.CSD;
import com.evmeren.protocol.dl698oop.reportcomponent.ControlField;
import com.evmeren.protocol.dl698oop.reportcomponent.OAD;
import com.evmeren.protocol.dl698oop.reportcomponent.OMD;
import com.evmeren.protocol.dl698oop.reportcomponent.PIID;
import com.evmeren.protocol.dl698oop.reportcomponent.RCSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector2;
import com.evmeren.protocol.dl698oop.reportcomponent.RSD_Selector9;
import com.evmeren.protocol.dl698oop.reportcomponent.SID_MAC;
import com.evmeren.protocol.dl698oop.reportcomponent.TI;
import com.evmeren.protocol.main.ConvertCodeValueToData;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dl698OOPTransParent
{
	private static final Logger log = LoggerFactory.getLogger(Dl698OOPTransParent.class);

	public Dl698Object buildClearControlTask(MeterInfo meterInfo, String note)
	{
		String meterAddr = meterInfo.getMeterAddr();
		short seqNum = 0;
		OMD omd =null;
		Data data = null;
		
		List<Item> itemList = new ArrayList<>();
		if (note.equalsIgnoreCase("03"))
		{
			omd = new OMD("8000028200FF");
			itemList.add(new Item("800002820001", "F205010200FF,1"));
			itemList.add(new Item("800002820002", "0"));
		}
		else if (note.equalsIgnoreCase("04"))
		{
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", "0"));
			itemList.add(new Item("800002810004", "True"));
		}
		else if (note.startsWith("09"))
		{
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", note.split(":")[1]));
			itemList.add(new Item("800002810004", "False"));
		}
		else if (note.startsWith("08"))
		{
			omd = new OMD("8000028100FF");
			itemList.add(new Item("800002810001", "F205010200FF,1"));
			itemList.add(new Item("800002810002", "1"));
			itemList.add(new Item("800002810003", note.split(":")[1]));
			itemList.add(new Item("800002810004", "True"));
		}
		else if (note.equalsIgnoreCase("07"))
		{
			omd = new OMD("8000028200FF");
			itemList.add(new Item("800002820001", "F205010200FF,1"));
			itemList.add(new Item("800002820002", "1"));
		}
		else if(note.equalsIgnoreCase("05"))
		{
			omd = new OMD("8001027F00FF");
			itemList.add(new Item("8001027F0001", new Data_Null().toStringValue()));
		}
		else if(note.equalsIgnoreCase("06"))
		{
			omd = new OMD("8001028000FF");
			itemList.add(new Item("800102800001", new Data_Null().toStringValue()));
		}
		else if(note.equalsIgnoreCase("01"))
		{
			omd = new OMD("8002027F00FF");
			List<Data> tmpDataList = new ArrayList<>();
			tmpDataList.add(new Data(E_DataType.OCTETSTRING.getDataType(), new Data_OctetString("FFFFFF")));
			tmpDataList.add(new Data(E_DataType.VISIABLESTRING.getDataType(), new Data_VisibleString("告警")));
			itemList.add(new Item("8002027F0001", new Data_Structure(tmpDataList).toStringValue()));
		}
		else if(note.equalsIgnoreCase("02"))
		{
			omd = new OMD("8002028000FF");
			itemList.add(new Item("800202800001", new Data_Null().toStringValue()));
		} else
		{
			return null;
		}
		data = (Data) new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
		
	
		ActionRequest request = null;
	
		PIID piid = new PIID(0, seqNum);
		boolean isTimeTag=false;
		if (omd.getOi()==0x8000 || omd.getOi()==0x8001 || omd.getOi()==0x8002)
		{
			isTimeTag=true;
		}
		
		ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
		request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
		
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ActionRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	
	
	public Dl698Object buildGetRequestTask(MeterInfo meterInfo, String note)
	{
		String meterAddr = meterInfo.getMeterAddr();
		
		short seqNum = 0;
		
		boolean isTimeTag = false;
		List<OAD> oadList = new ArrayList<>();
		GetRequest request = null;
		if (!note.startsWith("0503"))
		{
			String[] oads = note.split(";");
			for (String oad : oads)
			{
				OAD oad1 = new OAD(oad);
				if (oad1.getOi() == 0x8000 || oad1.getOi() == 0x8001)
				{
					isTimeTag = true;
				}
				oadList.add(new OAD(oad));
			}

			PIID piid = new PIID(0, seqNum);

			if (oadList.isEmpty() || oadList.size() != 1)
			{
				GetRequestNormalList requestNormalList = new GetRequestNormalList(piid, oadList);
				request = new GetRequest(GetRequestNormalList.getChoice(), requestNormalList);
			}
			else
			{
				GetRequestNormal requestNormal = new GetRequestNormal(piid, oadList.get(0));
				request = new GetRequest(GetRequestNormal.getChoice(), requestNormal);
			}
		}
		else
		{
			String[] notes = note.split(";");
			OAD oad = new OAD(notes[1]);
			String[] selectStr = notes[2].split(":");
			if(selectStr[0].equals("9"))
			{
				RSD_Selector9 selector9 = new RSD_Selector9(Integer.parseInt(selectStr[1]));
				
				RSD rsd = new RSD(RSD_Selector9.getChoice(), selector9);
				List<CSD> csdList = new ArrayList<>();
				if(notes.length == 4)
				{
					csdList.add(new CSD(new OAD("2021010200FF")));
					csdList.add(new CSD(new OAD(notes[3])));
				}
				RCSD rcsd = new RCSD(csdList);
				
				PIID piid = new PIID(0, seqNum);
				
				GetRequestRecord requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
				request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);
			}
			else if(selectStr[0].equals("2"))
			{
				OAD timeOad = new OAD("2021010200FF");
				
				Data_DateTime_S dateTime_S = new Data_DateTime_S(notes[3]);
				Data_DateTime_S endTime = new Data_DateTime_S(notes[4]);
				
				String[] tiStrings = notes[5].split(":");
				
				TI ti = new TI(Integer.parseInt(tiStrings[0]), Integer.parseInt(tiStrings[1]));

				Data stTimeData = new Data(28, dateTime_S);
				Data endTimeData = new Data(28, endTime);
				Data tiData = new Data(84, ti);
				
				RSD_Selector2 selector2 = new RSD_Selector2(timeOad, stTimeData, endTimeData, tiData);
				
				RSD rsd = new RSD(RSD_Selector2.getChoice(), selector2);
		
				List<CSD> csdList = new ArrayList<>();
				if(notes.length == 7)
				{
					csdList.add(new CSD(new OAD("2021010200FF")));
					csdList.add(new CSD(new OAD(notes[6])));
				}
				RCSD rcsd = new RCSD(csdList);
				
				PIID piid = new PIID(0, seqNum);
				
				GetRequestRecord requestRecord = new GetRequestRecord(piid, oad, rsd, rcsd);
				request = new GetRequest(GetRequestRecord.getChoice(), requestRecord);
			}
			else
			{
				log.error("不支持的Selector类型:[{}]", selectStr[0]);
				return null;
			}
		}

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(GetRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	
	public Dl698Object buildSetRequestTask(MeterInfo meterInfo, String note, TerminalObject tmpTermObj)
	{
		String meterAddr=meterInfo.getMeterAddr();
		short seqNum = 0;
		
		String[] fnList = note.split("#");
		List<Item> itemList = new ArrayList<>();
		OAD oad = null;
		Data data = new Data(0,new Data_Null());
		String[] itemArray;
		
		SetRequest request = null;
		PIID piid = new PIID(0, seqNum);
		boolean isTimeTag=false;
		if (fnList.length > 1)
		{
			List<SetRequestItem> setItemList = new ArrayList<>();
			for (String fn : fnList)
			{
				itemList = new ArrayList<>();
				itemArray = fn.split(";");
				oad = new OAD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
				if(oad.getOi()==0x8000 || oad.getOi()==0x8001)
				{
					isTimeTag=true;
				}
				for (int k = 1; k < itemArray.length; k++)
				{
					String key = itemArray[k].substring(0, itemArray[k].indexOf(":"));
					String value = itemArray[k].substring(itemArray[k].indexOf(":") + 1, itemArray[k].length());
					itemList.add(new Item(key, value));
				}
	
				data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), itemList).get(0);
				SetRequestItem setItem = new SetRequestItem(oad, data);
				setItemList.add(setItem);
			}
	
			SetRequestNormalList setRequestNormallist = new SetRequestNormalList(piid, setItemList);
			request = new SetRequest(SetRequestNormalList.getChoice(), setRequestNormallist);
		} else if (fnList.length == 1)
		{
			itemArray = fnList[0].split(";");
			oad = new OAD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
			if(oad.getOi()==0x8000 || oad.getOi()==0x8001)
			{
				isTimeTag=true;
			}
			for (int i = 1; i < itemArray.length; i++)
			{
				String key = itemArray[i].substring(0, itemArray[i].indexOf(":"));
				String value = itemArray[i].substring(itemArray[i].indexOf(":") + 1, itemArray[i].length());
				itemList.add(new Item(key, value));
			}
				
			data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCodeValue(), itemList).get(0);
			SetRequestNormal setRequestNormal = new SetRequestNormal(piid, oad, data);
			request = new SetRequest(SetRequestNormal.getChoice(), setRequestNormal);
		} else
		{
			return null;
		}
		
		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(SetRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
	
	public Dl698Object buildActionRequestTask(MeterInfo meterInfo, String note, TerminalObject tmpTermObj)
	{
		String meterAddr=meterInfo.getMeterAddr();
		short seqNum = 0;
		String meterNo = tmpTermObj.getSmOOPData().getMeterNo();
		String completerMeterNo = String.format("%016d", Long.parseLong(meterNo));
		
		String[] fnList = note.split("#");
		List<Item> itemList = new ArrayList<>();
		OMD omd = null;
		Data data = new Data(0,new Data_Null());
		String[] itemArray;
		boolean isTimeTag=false;
		ActionRequest request = null;
		PIID piid = new PIID(0, seqNum);
		SID_MAC sid_mac = null;
		
		if (fnList.length == 1)
		{
			itemArray = fnList[0].split(";");
			omd = new OMD(itemArray[0].substring(0, itemArray[0].indexOf(":")));
			for (int i = 1; i < itemArray.length; i++)
			{
				String key = itemArray[i].substring(0, itemArray[i].indexOf(":"));
				String value = itemArray[i].substring(itemArray[i].indexOf(":") + 1, itemArray[i].length());
				itemList.add(new Item(key, value));
			}
	
			if (!omd.getClearCode().equalsIgnoreCase("F100020600FF") && !omd.getClearCode().equalsIgnoreCase("F100020400FF"))
			{
				data = (Data)new ConvertCodeValueToData().parseItem(omd.getClearCode(), itemList).get(0);
			}
			if (omd.getClearCode().equalsIgnoreCase("F100020400FF"))
			{
				OAD oad = new OAD(itemList.remove(0).getCode());
				data = (Data)new ConvertCodeValueToData().parseItem(oad.getClearCode(), itemList).get(0);
	
				StringBuffer dataStr = new StringBuffer();
				sid_mac = esamDataUpdate(tmpTermObj, completerMeterNo, oad, data.build(), dataStr);
				if (sid_mac == null)
				{
					return null;
				}
	
				itemList=new ArrayList<>();
				itemList.add(new Item("F10002040001", new Data_OctetString(dataStr.toString()).toStringValue()));
				itemList.add(new Item("F10002040002", sid_mac.toStringValue()));
				data = (Data)new ConvertCodeValueToData().parseItem("F100020400FF",itemList).get(0);
					
				omd= new OMD("F100020400FF");
	
			} else if (omd.getClearCode().equalsIgnoreCase("F100020600FF"))
			{
				sid_mac = esamPurseAction(tmpTermObj, completerMeterNo, itemList);
				if(sid_mac==null)
				{
					return null;
				}
				List<Item> newList = new ArrayList<>();
				for (Item i : itemList)
				{
					newList.add(i);
	
					if (i.getCode().equalsIgnoreCase("F10002060004"))
					{
						newList.add(new Item("F10002060005", sid_mac.toStringValue()));
					}
				}
				data = (Data)new ConvertCodeValueToData().parseItem("F100020600FF", newList).get(0);
			}
			
			if (omd.getOi()==0x8000 || omd.getOi()==0x8001)
			{
				isTimeTag=true;
			}
			ActionRequestNormal actionRequestNormal = new ActionRequestNormal(piid, omd, data);
			request = new ActionRequest(ActionRequestNormal.getChoice(), actionRequestNormal);
		} else
		{
			log.error("面向对象电表操作下发报文格式错误,fn数量为[{}]", fnList.length);
			return null;
		}

		ControlField controlField = new ControlField(E_DIR.DOWN.getDir(), E_PRM.CLIENT.getPrm(), E_FuncCode.USERDATA.getFuncCode());
		AF af = new AF(0, meterAddr, ShareGlobalObj.getInstance().getMasterNo());
		APDU apdu = new APDU(ActionRequest.getApduTag(), request, isTimeTag);
		Dl698Object exResult = new Dl698Object(controlField, af, apdu);

		byte[] sendBuff = exResult.build();
		log.debug("InnerBuff = [{}]", ConvertUtils.bytes2hex(sendBuff));
		
		return exResult;
	}
}
