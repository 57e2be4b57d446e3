package com.evmeren.qmy.rpc;

/**
 * Each operation returns a Result and declares no checked exceptions. Most take the script file
 * path as a String near the end.
 */
public interface EncryptService {
	/**
	 * 创建随机数
	 * @param i 长度
	 * @return
	 */
	public Result CreateRand(int i);

	/**
	 * 检查密钥是否存在
	 * @return
	 */
	public Result Sm1_CheckKey();
	
	/**
	 * 物联表做为服务器端参数更新
	 * @param len 协议长度
	 * @param randNum 随机数
	 * @param PackageData 参数更新内容
	 * @param kmcKey kmc密钥
	 * @param sScriptPath 脚本文件路径
	 * @return
	 */
	public Result NMeter_Formal_ParameterUpdate(int len, String randNum, String PackageData, String kmcKey, String sScriptPath);

	/**
	 * 物联表作为服务器端参数更新(非对称)
	 * @param len 协议长度
	 * @param randNum 随机数
	 * @param PackageData 参数更新内容
	 * @param Certification 证书id
	 * @param sScriptPath 脚本文件路径
	 * @return
	 */
	public Result NMeter_Formal_ParameterElseUpdate(int len, String randNum, String PackageData, String Certification, String sScriptPath);

	/**
	 * 物联表作为服务器，插卡，控制命令（拉合闸，报警灯，复位工作）
	 * @param len 协议长度
	 * @param randnum 随机数
	 * @param PackageData 命令内容
	 * @param kmckey kmc密钥
	 * @param sScriptFilePath 脚本文件路径
	 * @return
	 */
	public Result NMeter_Formal_UserControl(int len, String randnum, String PackageData, String kmckey, String sScriptFilePath);

	/**
	 * 对终端身份认证
	 * @param len 数据长度
	 * @param MacData mac地址
	 * @return
	 */
	public Result IdentityAuthentication(int len, String MacData);

	/**
	 * 刷卡，控制命令（拉合闸，报警灯，复位工作）
	 * @param len 数据长度
	 * @param Data 命令内容
	 * @return
	 */
	public Result UserControl(int len, String Data);

	/**
	 * 参数更新
	 * @param PackageData 参数更新内容
	 * @return
	 */
	public Result ParameterUpdate(String PackageData);

	/**
	 * 参数更新(非对称)
	 * @param len 数据长度
	 * @param PackageData mac地址
	 * @param CertificateData 命令内容
	 * @return
	 */
	public Result ParameterElseUpdate(int len, String PackageData, String CertificateData);

	/**
	 * 参数更新需要的信息（非对称）
	 * @param t_Param 参数更新内容
	 * @return
	 */
	public Result Parameter1(String t_Param);

	/**
	 * 参数更新需要的信息（对称）
	 * @param t_Param 参数更新内容
	 * @return
	 */
	public Result Parameter2(String t_Param);

	/**
	 * 增加钱包（售电，远程充值）
	 * @param Item 充值内容
	 * @return
	 */
	public Result InCreasePurse(String Item);




	/////////////////////////////////////////////////////////
	/**
	 * 终端作为客户端主动认证会话初始化
	 * @param flag 标志位
	 * @param SAMERand SAM卡随机数
	 * @param PackageData 认证内容
	 * @param sScriptFilePath 脚本文件路径
	 * @return
	 */
	public Result Obj_Meter_Formal_InitSession(int flag, String SAMERand, String PackageData, String sScriptFilePath);

	/**
	 * 终端作为客户端主动认证会话验证
	 * @param flag 标志位
	 * @param CipherText 命令内容
	 * @param Mac 洋链路地址
	 * @param Certification 证书
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Meter_Formal_VerifySession(int flag, String CipherText, String Mac, String Certification,
			String sScriptFilePath);

	/**
	 * 终端身份认证获取会话密钥
	 * @param flag 标志位
	 * @param IdentityAuthData 身份认证数据
	 * @param Mac mac地址
	 * @param Ra 认证类型
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Meter_Formal_GetSessionData(int flag, String IdentityAuthData, String Mac,
			int Ra, String sScriptFilePath);

	/**
	 * 由费控物联管理终端向终端发送密文协商失败验证
	 * @param flag 标志位
	 * @param MeterId 表id
	 * @param CipherText 密文命令
	 * @param Mac mac地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Meter_Formal_VerifyMeterData(int flag, int MeterId, String CipherText,
			String Mac, String Certification, String sScriptFilePath);

	/**
	 * 由费控物联管理终端向终端下达密文恢复会话指令
	 * @param flag 标志位
	 * @param MeterId 表id
	 * @param MAC2 链路地址
	 * @param MAC3 链路地址
	 * @param CT 密文
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Meter_Formal_SetESAMData(int flag, int MeterId, String MAC2, String MAC3,
			String CT, String sScriptFilePath, String Certification);

	/**
	 * 终端作为客户端主动认证获取钱包
	 * @param flag 标志位
	 * @param CT 密文
	 * @param Mac mac地址
	 * @param Ra 认证信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Meter_Formal_GetPurseData(int flag, String CT, String Mac,
			int Ra, String sScriptFilePath);





	//////////////////////////////////////////////
	/**
	 * 向物联表管理终端发遮蔽密钥申请获取R1
	 * @return
	 */
	public Result Terminal_Formal_GetR1();

	/**
	 * 初始化会话
	 * @param CT 密文
	 * @param MD628 mac地址
	 * @param Certification 证书信息
	 * @param MeterMac 表mac地址
	 * @param MeterRandom
	 * @param Counter
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_SessionInitRec(
			String CT, String MD628, String Certification,String MeterMac, String MeterRandom, 
			String Counter, String sScriptFilePath);

	/**
	 * 验证密钥协商参数
	 * @param CT 密文
	 * @param MD628
	 * @param MeterRandom 表随机数
	 * @param RTUCounter Rtu计数器
	 * @param MeterCounter
	 * @param RTUNo
	 * @param RTURandom rtu随机数	
	 * @param RTUEncryptKey rtu加密密钥
	 * @param RTUIntegrityKey rtu完整性密钥
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_SessionKeyConsult(
			String CT, String MD628, String MeterRandom,
			String RTUCounter, String MeterCounter, String RTUNo,
			String RTURandom, String RTUEncryptKey, String RTUIntegrityKey, String sScriptFilePath);

	/**
	 * 验证密钥协商参数2
	 * @param CT 密文
	 * @param Mac 链路地址
	 * @param Certification 证书
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_SessionConsultVerify(
			String CT, String Mac, String Certification, String sScriptFilePath);

	/**
	 * 验证密文会话恢复
	 * @param CT 密文
	 * @param MD628 Mac地址
	 * @param MeterMac 表Mac地址
	 * @param Certification 证书信息
	 * @param MeterRandom 表随机数
	 * @param Counter 协商会话计数器
	 * @param sScriptFilePath 脚本路径
	 * @param RTUNo RTU终端编号
	 * @return
	 */
	public Result Terminal_Formal_SessionRecoveryVerify(
			String CT, String MD628, String MeterMac,
			String Certification, String MeterRandom, String Counter,
			String sScriptFilePath, String RTUNo, String flag);

	/**
	 * MAC任务数据验证
	 * @param MAC MAC地址
	 * @param MeterMac 表MAC地址
	 * @param Counter 协商会话计数器
	 * @param RTUNo RTU终端编号
	 * @param sScriptFilePath 脚本路径
	 * @param Key 秘钥
	 * @return
	 */
	public Result Terminal_Formal_MACVerify(
			String MAC, String MeterMac, String Counter, String RTUNo, String sScriptFilePath, String Key);

	/**
	 * 远程模式下（SM2）RTU外部认证
	 * @param CT 密文
	 * @param MeterMac 表MAC地址
	 * @param Mac MAC地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_ExternalAuth(
			String CT, String MeterMac, String Mac, String Certification, String sScriptFilePath);

	/**
	 * 远程模式下（SM2）证书状态拉黑
	 * @param SeriseNo 序列号
	 * @param PublicHash 公钥散列值
	 * @param IssuerHash 签发着散列值
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_CertificateStateChange(
			String SeriseNo, String PublicHash, String IssuerHash, String sScriptFilePath);

	/**
	 * 远程模式下（SM2）初始化保险箱
	 * @param ESAM_BX 终端地址
	 * @param PortNum 串口号
	 * @param Eid esamid
	 * @param InscType 保险箱类型
	 * @param sScriptFilePath 脚本路径
	 * @param MacSeries mac序列号
	 * @param IndexInfo 索引信息
	 * @return
	 */
	public Result Terminal_Formal_SetOfflineCounter(
			String ESAM_BX, String PortNum, String Eid, String InscType, String sScriptFilePath, String MacSeries, String IndexInfo);

	/**
	 * 远程模式下（SM2）更新数据解密密钥
	 * @param InscTag 保险箱标签
	 * @param DataTag 数据标签
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_ChangeDataAuthorize(
			String InscTag, String DataTag, String sScriptFilePath);

	/**
	 * 远程模式下（SM2）CA证书更新
	 * @param TerminalSerial 终端序列号
	 * @param MeterNo 表计数器
	 * @param CASerial CA序列号
	 * @param SignKey 公钥
	 * @param SginMac 数据mac
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Terminal_Formal_CACertificateUpdate(
			String TerminalSerial, String MeterNo, String CASerial, String SignKey, String SginMac, String sScriptFilePath);

	/**
	 * 远程模式下（SM2）获取加密后的电表秘钥
	 * @param KMCKey KMC密钥
	 * @param ESAM ESAM地址
	 * @param MeterKey 电表密钥
	 * @param sScriptFilePath 脚本路径
	 * @param flag 标志位
	 * @return
	 */
	public Result Terminal_Formal_GetCipherMeterKey(
			String KMCKey, String ESAM, String MeterKey, String sScriptFilePath, int flag);

	/**
	 * 远程模式下（SM2）加密任务数据
	 * @param enumType 标志位
	 * @param sSerialID 序列号
	 * @param CertData 证书信息
	 * @param KMCKey KMC密钥
	 * @param Data 任务内容
	 * @param sScriptFilePath 脚本内容
	 * @return
	 */
	public Result Terminal_Formal_EncTaskData(
			int enumType, String sSerialID, String CertData, String KMCKey, String Data, String sScriptFilePath);



	//////////////////////////////////////////////////
	/**
	 * 终端作为服务器认证会话初始化
	 * @param flag 标志位
	 * @param SAMERand 随机密钥
	 * @param PackageData 认证内容
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_InitSession(
			int flag, String SAMERand, String PackageData, String Certification, String sScriptFilePath);

	/**
	 * 终端作为服务器认证会话验证(SM2)
	 * @param flag 标志位
	 * @param CipherText 认证内容
	 * @param Mac Amc地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @param Authenticator 认证方类型
	 * @return
	 */
	public Result Obj_Terminal_Formal_VerifySession(
			int flag, String CipherText, String Mac, String Certification, String sScriptFilePath, String Authenticator);

	/**
	 * 终端作为服务器端获取会话密钥（SM2）
	 * @param flag 标志位
	 * @param IdentityAuthData 认证数据
	 * @param Mac mac地址
	 * @param Authenticator 认证方类型
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_GetSessionData(
			int flag, String IdentityAuthData, String Mac, int Authenticator, String sScriptFilePath);

	/**
	 * 由终端向费控物联管理终端发送密文协商失败验证(SM2)
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param CipherText 加密内容
	 * @param Mac 数据mac
	 * @param Certification 证书
	 * @param sScriptPath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_VerifyTerminalData(
			int flag, int MeterId, String CipherText, String Mac, String Certification, String sScriptPath);

	/**
	 * 由终端向费控物联管理终端响应密文协商失败指令
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param MAC3 Mac地址
	 * @param MAC2 Mac地址
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_GetResponseData(
			int flag, int MeterId, String MAC3, String MAC2, String sScriptFilePath);

	/**
	 * 由终端向费控物联管理终端上报任务数据(SM2)
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param CipherText 加密内容
	 * @param Mac 数据Mac
	 * @param Certification 认证信息
	 * @param sScriptPath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_VerifyReportData(
			int flag, int MeterId, String CipherText, String Mac, String Certification, String sScriptPath);

	/**
	 * 由终端向费控物联管理终端上报任务数据(SM2)
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param CipherText 加密内容
	 * @param Mac 数据Mac
	 * @param Certification 认证信息
	 * @param sScriptPath 脚本路径
	 * @return
	 */
	public Result Obj_Terminal_Formal_VerifyReadData(
			int flag, int MeterId, String CipherText, String Mac, String Certification, String sScriptPath);





	//////////////////////////////////////////////////
	/**
	 * 管理终端获取会话密钥（SM2）
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param SessionData 会话内容
	 * @param Mac Mac地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Master_GetSessionData(
			int flag, int MeterId, String SessionData, String Mac, int Certification, String sScriptFilePath);

	/**
	 * 管理终端作为客户端与主站对称算法进行认证会话初始化
	 * @param flag 标志位
	 * @param CipherText 加密内容
	 * @param Mac Mac地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Master_Symmetrical_InitSession(
			int flag, String CipherText, String Mac, String Certification, String sScriptFilePath);

	/**
	 * 管理终端作为客户端与主站对称算法进行认证会话验证
	 * @param flag 标志位
	 * @param CT 认证内容
	 * @param Mac Mac地址
	 * @param Certification 证书信息
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Master_Symmetrical_VerifySession(
			int flag, String CT, String Mac, String Certification, String sScriptFilePath, String Authenticator);

	/**
	 * 管理终端作为服务器向主站发送会话信息
	 * @param flag 标志位
	 * @param MeterId 表计数器
	 * @param Data 数据内容
	 * @param Mac Mac地址
	 * @param sScriptFilePath 脚本路径
	 * @return
	 */
	public Result Obj_Master_VerifySessionData(
			int flag, int MeterId, String Data, String Mac, String Certification, String sScriptFilePath);
}
