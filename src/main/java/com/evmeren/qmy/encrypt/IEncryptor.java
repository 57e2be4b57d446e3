/*
 * Binds Java methods, through JNA, to functions exported by a native shared library, so Java code
 * can call its terminal, meter and key-management routines directly. JNA matches each method by
 * its name to the exported symbol of the same name, passes Java int as a 32-bit C int and Pointer
 * as a raw native address, and returns the function's int result unchanged. The whole program
 * shares one proxy, the instance field, and every call goes through it to the same loaded library.
 */
package com.evmeren.qmy.encrypt;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Extending Library is what lets Native.load build a proxy for this interface. JNA does not check
 * the argument count or types against the native function, so each signature here must match the
 * library's exported declaration exactly, or the call corrupts the stack or reads the wrong
 * values. Pointer arguments carry no size: the caller must pass memory already allocated, for
 * example JNA Memory, large enough for whatever the native side reads or writes there.
 */
public interface IEncryptor extends Library {  
  
	/**
	 * As an interface field this is implicitly public static final, so the library is loaded once,
	 * when the interface is first initialized, typically on the first access to instance. The name
	 * is an absolute path, so JNA opens exactly that file at the filesystem root instead of
	 * searching the library path. If loading fails, the UnsatisfiedLinkError escapes interface
	 * initialization, and any later use of the interface fails with NoClassDefFoundError.
	 */
	public static IEncryptor instance = (IEncryptor) Native.load("/libSM.so", IEncryptor.class);
	
    /*设置IP地址*/     
    public int SetIp(Pointer errMessage,Pointer GwAddress,Pointer GwPort);
  
    /*设备身份认证*/     
    public int IdentityAuthentication(int serips,Pointer TerminalAddr,Pointer errMessage);
    
    /*用户身份认证以及终端身份认证*/     
    public int UserControl(int serips,Pointer TerminalAddr,Pointer errMessage);
    
    /*低功耗电表钱包初始化-对高级钱包电表进行钱包初始化*/     
    public int InCreasePurse(Pointer WalletInit,Pointer errMessage);
    
    /*高级应用电表密钥更新*/     
    public int ParameterUpdate(Pointer ParaUpdate,Pointer errMessage);
    
    /*密钥以外类跟客户,客户编号，购电参数等*/     
    public int ParameterElseUpdate(int tasknumber ,Pointer ParaUpdatata,Pointer data,Pointer errMessage);
    
    
    /*参数1线路判定相关数据*/     
    public int Parameter1(Pointer data1,Pointer errMessage);
    
    /*参数2终端端口设置*/     
    public int Parameter2(Pointer data1,Pointer errMessage);
    
    /*密钥管理第1组报文返回*/     
    public int Terminal_Formal_SessionInitRec(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
    							Pointer data6,Pointer data7,Pointer data8,Pointer data9,Pointer data10,Pointer errMessage);
    
    /*密钥管理第3组报文返回*/     
    public int Terminal_Formal_SessionKeyConsult(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
    								Pointer data6,Pointer data7,Pointer data8,Pointer data9,Pointer data10,
    								Pointer data11,Pointer data12,Pointer data13,Pointer data14,Pointer data15,
    								Pointer data16,Pointer data17,Pointer data18,Pointer data19,Pointer data20,
    								Pointer data21,Pointer errMessage);
    
    /*密钥管理第5组报文返回*/     
    public int Terminal_Formal_SymmetricKeyUpdate(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
    								Pointer errMessage);
    
  /*密钥管理第7组报文返回*/     
  public int Terminal_Formal_CACertificateUpdate(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
  								Pointer data6,Pointer errMessage);
  
  /*密钥管理第9组报文返回*/     
  public int Terminal_Formal_ExternalAuth(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
  								Pointer errMessage);
  
  /*密钥管理第11组报文返回*/     
  public int Terminal_Formal_CertificateStateChange(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
          						Pointer errMessage);  
  
  /*密钥协商会话验证*/     
  public int Terminal_Formal_SessionConsultVerify(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer errMessage);
  
  /*密钥协商会话恢复*/     
  public int Terminal_Formal_SessionRecoveryVerify(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
  								Pointer data6,Pointer data7,Pointer data8,Pointer data9,Pointer data10,
  								Pointer data11,Pointer data12,Pointer data13,Pointer data14,Pointer data15,
  								Pointer data16,Pointer errMessage);
  /*MAC验证返回*/     
  public int Terminal_Formal_MACVerify(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
  						Pointer data6,Pointer errMessage);
    
	/*主站时钟 脱机计数*/     
	public int Terminal_Formal_SetOfflineCounter(Pointer data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
				Pointer data6,Pointer data7,Pointer errMessage); 

   /*获取加密电表密钥*/     
    public int Terminal_Formal_GetCipherMeterKey(Pointer data1,Pointer data2,Pointer data3,Pointer data4,int data5,
			Pointer data6);
    
    /*获取加密数据*/     
    public int Terminal_Formal_EncTaskData(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);
    
    /*建立会话*/     
    public int Obj_Meter_Formal_InitSession(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);
    
    /*命令认证*/     
    public int Obj_Meter_Formal_VerifySession(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6);
    
    /*会话认证*/     
    public int Obj_Meter_Formal_GetSessionData(int data1,Pointer data2,Pointer data3,int data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8,Pointer data9);
    
    /*获取本地钱包文件表*/     
    public int Obj_Meter_Formal_GetPurseData(int data1,Pointer data2,Pointer data3,int data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8,Pointer data9);
    
    /*验证本地钱包文件*/     
    public int Obj_Meter_Formal_VerifyMeterData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);
    
    /*电表参数更新*/     
    public int Obj_Meter_Formal_SetESAMData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8,Pointer data9,Pointer data10,Pointer data11);
    
    /*建立会话*/     
    public int Obj_Terminal_Formal_InitSession(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8);
    
    /*命令认证*/     
    public int Obj_Terminal_Formal_VerifySession(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);

    
    /*密文读取*/     
    public int Obj_Terminal_Formal_VerifyReadData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);

    /*包装数据*/     
    public int Obj_Terminal_Formal_VerifyReportData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8);

    /*解包数据*/     
    public int Obj_Terminal_Formal_GetResponseData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8,Pointer data9);

    /*密文认证*/     
    public int Obj_Terminal_Formal_GetSessionData(int data1,Pointer data2,Pointer data3,int data4,Pointer data5,
			Pointer data6,Pointer data7,Pointer data8,Pointer data9);
    
    /*获取加密数据*/     
    public int Obj_Terminal_Formal_VerifyTerminalData(int data1,int data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6,Pointer data7);
    
    /*参数更新任务*/     
    public int NMeter_Formal_ParameterUpdate(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6);

    /*参数配置任务*/     
    public int NMeter_Formal_ParameterElseUpdate(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6);
    /*客户编号更新/客户类型更新*/     
    public int NMeter_Formal_UserControl(int data1,Pointer data2,Pointer data3,Pointer data4,Pointer data5,
			Pointer data6);
    
}
