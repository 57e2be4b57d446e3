/*
 * Routes meter and terminal encryption operations to one of two back ends, chosen on each call.
 * When ShareGlobalObj.getInstance().isSmUsed() is true, string inputs are copied into JNA Memory
 * blocks and output slots get empty blocks. The matching IEncryptor.instance call then runs. On a
 * zero return, the C strings left in the output blocks are appended to the caller's StringBuffers,
 * and a finally block releases every block. Otherwise the same inputs go to an EncryptService bean
 * fetched through SpringContextUtil, and its Result outputs are appended to the buffers by
 * position. In both cases the int return code goes back to the caller.
 */
package com.evmeren.qmy.encrypt;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.protocol.dl698oop.ConvertUtils;
import com.evmeren.protocol.dl698oop.apdu.APDU;
import com.evmeren.qmy.rpc.EncryptService;
import com.evmeren.qmy.rpc.Result;
import com.evmeren.qmy.util.SpringContextUtil;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Results reach callers in two ways: the int return code, and text appended to the StringBuffer
 * arguments. Output buffers are only appended to, never cleared. A caller that reuses a buffer
 * across calls therefore sees the old text followed by the new.
 */
public class Encryptor {

    /**
     * Shared by every method. Nonzero native codes are logged at error level and caught exceptions
     * with their stack trace; inputs and outputs, where logged at all, mostly go to debug.
     */
    private static final Logger log = LoggerFactory.getLogger(Encryptor.class);
    /**
     * Passed as the second argument to SpringContextUtil.getBean("encryptService", ...) on each
     * remote call and then overwritten with the cast result. The field is therefore mutable state
     * shared by all calls on this instance, not a value fixed at injection.
     */
    @Autowired
    private EncryptService encryptService;//默认加密服务
    /**
     * Read only by the methods that take encryptLayerSuffix, and only when that suffix is anything
     * other than the exact string "0", null included. Like encryptService, it is replaced by the
     * SpringContextUtil.getBean result before each use.
     */
    @Autowired
    private EncryptService encryptLYXService;//LYX加密服务

    /**
     * Allocates one native block for a single argument. A null or empty str marks an output slot:
     * it gets 3600 bytes when size is 0 or negative, or size + 1 bytes otherwise, so size 99 gives
     * 100 bytes. A non-empty str is an input: it gets str.length() + 1 bytes and the text is
     * written from offset 0, so "A1B2" takes 5 bytes.
     */
    private Pointer setMemory(String str, int size) {
        // Only a starting value; both branches below replace it with a new Memory block.
        Pointer pm = Pointer.NULL;
        int memorySize = 3600;
        if (StringUtils.isEmpty(str)) {
            // Every call site in this class passes size 0, so empty output slots here always
            // receive the 3600-byte default.
            if (size > 0) {
                memorySize = size + 1;
            }
            //出参,默认分配3600个字节
            pm = new Memory(memorySize);
        } else {
            //入参
            pm = new Memory(str.length() + 1);
            // The text fills the block from its first byte; the extra byte counted in length() + 1
            // leaves room for the string terminator that setString writes.
            pm.setString(0L, str);
        }
        return pm;
    }

    /**
     * Builds one block per string in argument order, so result index i lines up with strs[i]. The
     * callers depend on this when they hand ins[0], ins[1] and so on to the native call in the
     * same positions. A null entry passes StringUtils.isEmpty and so becomes a 3600-byte output
     * block rather than an input.
     */
    private Pointer[] setMemory(int size, String... strs) {
        Pointer[] pointers = new Pointer[strs.length];

        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = setMemory(strs[i], size);
        }
        return pointers;
    }

    /**
     * Overload used for output arguments. Each StringBuffer's current text decides the allocation:
     * an empty buffer gets the 3600-byte output block, while a buffer that already holds text is
     * sized and filled like an input. Callers must pass empty buffers to get full output space. A
     * null buffer throws NullPointerException at toString.
     */
    private Pointer[] setMemory(int size, StringBuffer... strs) {
        Pointer[] pointers = new Pointer[strs.length];

        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = setMemory(strs[i].toString(), size);
        }
        return pointers;
    }

    /**
     * Resets the native address held by each Pointer to zero through Pointer.nativeValue. Each
     * element has its own try, so an exception on one entry is logged and the loop still reaches
     * the remaining pointers. The operation methods call this in finally, after append has already
     * read the outputs through the same pointers.
     */
    private void releaseMemory(Pointer... pms) {
        for (int i = 0; i < pms.length; i++) {
            try {
                Pointer.nativeValue(pms[i], 0L);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Copies native outputs back to Java. For each pointer it reads the zero-terminated string at
     * offset 0 and appends it to outs[i]. The loop is bounded by pms, so outs must have at least
     * as many entries, in the order used to build pms. Every caller passes the same buffers in the
     * same order to setMemory and here.
     */
    private void append(Pointer[] pms, StringBuffer... outs) {
        for (int i = 0; i < pms.length; i++) {
            // getString stops at the first zero byte, so a result containing an embedded zero byte
            // would be cut at that point.
            outs[i].append(pms[i].getString(0));
        }
    }

    /**
     * Copies service outputs into buffers by position: outs[0] receives map entry 1, outs[1] entry
     * 2, and so on, so keys start at 1. The loop is bounded by outs, so extra map entries are
     * ignored. With four buffers, keys 1 to 4 are read. A missing key yields null, and
     * StringBuffer.append of a null StringBuffer adds the four characters null.
     */
    private void append(Map<Integer, StringBuffer> outPuts, StringBuffer... outs) {
        for (int i = 0; i < outs.length; i++) {
            outs[i].append(outPuts.get(i + 1));
        }
    }

    /**
     * Hands ip, port and ctime to IEncryptor.instance.SetIp as three native strings; ctime is
     * converted with Integer.toString, so 30 is sent as "30". Unlike the other methods, this one
     * ignores the isSmUsed flag and has no remote branch. An empty ip or port would be allocated
     * as a 3600-byte output block by setMemory.
     */
    public int setIP(String ip, String port, int ctime) {
        Pointer[] ins = setMemory(0, ip, port, Integer.toString(ctime));

        int r = IEncryptor.instance.SetIp(ins[0], ins[1], ins[2]);
        // The blocks are released only when SetIp returns 0. On a nonzero code the code is logged,
        // the blocks stay as allocated, and the code is still returned to the caller.
        if (r == 0) {
            releaseMemory(ins);
        } else {
            log.error("设置链接加密机服务器失败:[{}]", new Object[]{r});
        }
        return r;
    }

    /**
     * 电表身份认证函数
     *
     * @param flg
     * @param inStr              输入数据
     * @param RandAndEndata      输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int IdentityAuthentication(int flg, String inStr, StringBuffer RandAndEndata, String encryptLayerSuffix) {
        // The flag is read anew on every call, so changing it at run time switches the back end
        // for the next call. True selects the native call below; false selects a remote service
        // chosen by encryptLayerSuffix.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // A null or empty inStr would be allocated as a 3600-byte output block instead of an
            // input string, because setMemory treats emptiness as an output marker.
            Pointer[] ins = setMemory(0, inStr);
            // RandAndEndata should be empty on entry so that it gets a full 3600-byte output block
            // rather than a block sized to its current text.
            Pointer[] outs = setMemory(0, RandAndEndata);
            log.debug("IdentityAuthentication, input=[{}]", inStr);
            // Starts at -1 so that, if the native call throws, the catch logs the exception and
            // the method still returns a nonzero code.
            int r = -1;
            try {
                r = IEncryptor.instance.IdentityAuthentication(flg, ins[0], outs[0]);
                // The output is appended only on a zero code. On any other code RandAndEndata is
                // left untouched and only the code is logged.
                if (r == 0) {
                    append(outs, RandAndEndata);
                    log.debug("IdentityAuthentication, output=[{}]", RandAndEndata.toString());
                } else {
                    log.error("调用<电表身份认证函数>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Runs after append has read the output and also when the native call throws, so
                // both arrays are reset on every exit from the native branch.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            // The remote branch allocates no native memory and logs nothing; the return code comes
            // straight from the Result.
            Result result = null;
            //默认加密服务
            if ("0".equals(encryptLayerSuffix)) {
                // Only the exact string "0" reaches this branch. "00", " 0" and null all go to
                // encryptLYXService. The field is replaced by the cast result of
                // SpringContextUtil.getBean before it is used.
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.IdentityAuthentication(flg, inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.IdentityAuthentication(flg, inStr);
            }
            // Result entry 1 is appended to RandAndEndata whatever return code the service
            // reports, unlike the native branch, which appends only on success.
            append(result.getOutputs(), RandAndEndata);
            return result.getRet();
        }
    }


    /**
     * 控制命令加密函数
     *
     * @param flg
     * @param inStr              输入信息
     * @param dataOut            输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int UserControl(int flg, String inStr, StringBuffer dataOut, String encryptLayerSuffix) {
        // Same two-branch shape as IdentityAuthentication. flg is an int, so it goes straight to
        // the native call and only inStr needs a native block.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            Pointer[] ins = setMemory(0, inStr);
            Pointer[] outs = setMemory(0, dataOut);
            // flg and inStr are logged on separate lines before the call, so the input is recorded
            // even if the call then throws.
            log.debug("UserControl,input=[{}]\n[{}]", flg, inStr);
            int r = -1;
            try {
                // Native arguments are flg by value, then the input block, then the output block
                // that receives the result text.
                r = IEncryptor.instance.UserControl(flg, ins[0], outs[0]);
                if (r == 0) {
                    // dataOut gains the native text only here, after a zero code; append must run
                    // before the finally resets the pointers.
                    append(outs, dataOut);
                    log.debug("UserControl,output=[{}]", dataOut.toString());
                } else {
                    log.error("控制命令加密函数加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Both arrays are reset whether the call succeeded, failed with a code or threw.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // Same selection as in the other suffix-aware methods: only "0" picks encryptService,
            // and every other value, null included, picks encryptLYXService.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.UserControl(flg, inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.UserControl(flg, inStr);
            }
            // Only dataOut is filled from the result, taking entry 1 of the outputs.
            append(result.getOutputs(), dataOut);
            return result.getRet();
        }
    }

    /**
     * 钱包充值
     *
     * @param inStr              输入信息
     * @param dataOut            输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int InCreasePurse(String inStr, StringBuffer dataOut, String encryptLayerSuffix) {
        // Purse operation with one string input and one output, and no int arguments. Flag-driven
        // routing is as in the methods above.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // inStr is copied into a block of its length plus one byte; an empty inStr would
            // become a 3600-byte output block instead.
            Pointer[] ins = setMemory(0, inStr);
            Pointer[] outs = setMemory(0, dataOut);

            log.debug("InCreasePurse,input=[{}]", inStr);
            int r = -1;
            try {
                // The native call writes into the 3600-byte output block. What it writes is read
                // back only after a zero return.
                r = IEncryptor.instance.InCreasePurse(ins[0], outs[0]);
                if (r == 0) {
                    append(outs, dataOut);
                    log.debug("InCreasePurse,output=[{}]", dataOut.toString());
                } else {
                    log.error("钱包充值加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                // Exceptions from the native call or from append are logged and swallowed. The
                // caller sees them only through r, which stays -1 if the call itself threw.
                log.error("", e);
            } finally {
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // encryptLayerSuffix matters only in this branch; the native branch above ignores it.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.InCreasePurse(inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.InCreasePurse(inStr);
            }
            // Entry 1 of the service outputs is appended to dataOut regardless of the service
            // return code.
            append(result.getOutputs(), dataOut);
            return result.getRet();
        }
    }


    /**
     * 一类参数更新函数
     *
     * @param inStr              输入信息
     * @param dataOut            输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int ParameterUpdate(String inStr, StringBuffer dataOut, String encryptLayerSuffix) {
        // Structure matches InCreasePurse, with ParameterUpdate as the native and remote
        // operation.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            Pointer[] ins = setMemory(0, inStr);
            // An output buffer already holding text would be sized to that text instead of the
            // 3600-byte default, limiting the space the native call can write into.
            Pointer[] outs = setMemory(0, dataOut);

            log.debug("ParameterUpdate,input=[{}]", inStr);
            int r = -1;
            try {
                // One input block and one output block, in that order.
                r = IEncryptor.instance.ParameterUpdate(ins[0], outs[0]);
                if (r == 0) {
                    // append reads the output as a zero-terminated string from offset 0.
                    append(outs, dataOut);
                    log.debug("ParameterUpdate,output=[{}]", dataOut.toString());
                } else {
                    log.error("更新参数ParameterUpdate加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // These resets must stay after append, since append reads through the same pointer
                // objects.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // Remote routing by suffix, as in the other single-input update methods.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.ParameterUpdate(inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.ParameterUpdate(inStr);
            }
            // dataOut receives entry 1 of the result outputs.
            append(result.getOutputs(), dataOut);
            return result.getRet();
        }
    }


    /**
     * 二类参数更新函数
     *
     * @param InKeyState         密钥状态
     * @param RandDivApduData    输入数据
     * @param EsamNum            输入ESAM序列号
     * @param OutData            输出的参数内容
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int ParameterElseUpdate(int InKeyState, String RandDivApduData, String EsamNum, StringBuffer OutData, String encryptLayerSuffix) {
        // Two string inputs plus an int key state, with one output. The flag picks the native call
        // or the suffix-selected service.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The two inputs become ins[0] and ins[1] in the order RandDivApduData, EsamNum, which
            // is the order they take after InKeyState in the native call.
            Pointer[] ins = setMemory(0, RandDivApduData, EsamNum);
            Pointer[] outs = setMemory(0, OutData);
            // All three inputs are logged, InKeyState first, each on its own line.
            log.debug("ParameterElseUpdate, input=[{}]\n[{}]\n[{}]", InKeyState, RandDivApduData, EsamNum);
            int r = -1;
            try {
                // InKeyState is passed as a plain int ahead of the two string blocks, with the
                // single output block last.
                r = IEncryptor.instance.ParameterElseUpdate(InKeyState, ins[0], ins[1], outs[0]);
                if (r == 0) {
                    // OutData receives the native result only on a zero code.
                    append(outs, OutData);
                    log.debug("ParameterElseUpdate, OutData=[{}]", OutData.toString());
                } else {
                    log.error("电表 - 调用<二类参数更新>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Both arrays are reset in finally, after any append.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // Remote routing: "0" picks encryptService, any other value encryptLYXService.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                // The remote call receives the same three inputs unchanged, including the int key
                // state.
                result = encryptService.ParameterElseUpdate(InKeyState, RandDivApduData, EsamNum);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.ParameterElseUpdate(InKeyState, RandDivApduData, EsamNum);
            }
            // Result entry 1 is appended to OutData.
            append(result.getOutputs(), OutData);
            return result.getRet();
        }
    }


    /**
     * 更新参数Parameter1
     *
     * @param inStr              输入信息
     * @param dataOut            输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int Parameter1(String inStr, StringBuffer dataOut, String encryptLayerSuffix) {
        // Same routing and flow as ParameterUpdate, but through the Parameter1 operation on both
        // back ends.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // One input block for inStr, built only when the flag is set.
            Pointer[] ins = setMemory(0, inStr);
            Pointer[] outs = setMemory(0, dataOut);

            log.debug("Parameter1,input=[{}]", inStr);
            int r = -1;
            try {
                // Native call with one input pointer and one output pointer.
                r = IEncryptor.instance.Parameter1(ins[0], outs[0]);
                if (r == 0) {
                    // dataOut is extended only after a zero code.
                    append(outs, dataOut);
                    log.debug("Parameter1,output=[{}]", dataOut.toString());
                } else {
                    log.error("更新参数Parameter1加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally so both exits, normal or by exception, pass through it.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // Suffix "0" selects encryptService; anything else selects encryptLYXService.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.Parameter1(inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.Parameter1(inStr);
            }
            // Result entry 1 goes to dataOut.
            append(result.getOutputs(), dataOut);
            return result.getRet();
        }
    }


    /**
     * 更新参数Parameter2
     *
     * @param inStr              输入信息
     * @param dataOut            输出数据
     * @param encryptLayerSuffix 为"0"时调用默认加密服务，否则调用LYX加密服务
     * @return 加密机返回码，0表示成功
     */
    public int Parameter2(String inStr, StringBuffer dataOut, String encryptLayerSuffix) {
        // Same flow as Parameter1, through the Parameter2 operation on both back ends.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // inStr must be non-empty to be sent as input; an empty value would be allocated as an
            // output block.
            Pointer[] ins = setMemory(0, inStr);
            Pointer[] outs = setMemory(0, dataOut);
            log.debug("Parameter2,input=[{}]", inStr);
            int r = -1;
            try {
                // Native call with the input block followed by the output block.
                r = IEncryptor.instance.Parameter2(ins[0], outs[0]);
                if (r == 0) {
                    // Text is appended only on a zero code, before the finally resets the
                    // pointers.
                    append(outs, dataOut);
                    log.debug("Parameter2,output=[{}]", dataOut.toString());
                } else {
                    log.error("更新参数Parameter2加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally, matching every other native branch.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            Result result = null;
            // The suffix picks the service exactly as in Parameter1.
            if ("0".equals(encryptLayerSuffix)) {
                encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
                result = encryptService.Parameter2(inStr);
            } else {
                encryptLYXService = (EncryptService) SpringContextUtil.getBean("encryptLYXService", encryptLYXService);
                result = encryptLYXService.Parameter2(inStr);
            }
            // Result entry 1 is appended to dataOut.
            append(result.getOutputs(), dataOut);
            return result.getRet();
        }
    }


    /**
     * 终端会话初始化
     *
     * @param sPutState           输入状态
     * @param sPutTESAMNo         输入ESAM序列号
     * @param sPutVersionNum      输入版本号
     * @param sPutSessionID       输入会话ID
     * @param sPutR1              输入终端随机数R1
     * @param sPutTCK             输入会话密钥 TCK
     * @param sPutSIV             输入会话密钥 SIV
     * @param OutCertificate      输出证书
     * @param OutEncR1            输出密文 R1
     * @param OutMac              输出MAC
     * @param OutSign1            输出签名值
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_SessionInitRec(String sPutState
            , String sPutTESAMNo
            , String sPutVersionNum

            , String sPutSessionID
            , String sPutR1
            , String sPutTCK
            , String sPutSIV

            , StringBuffer OutCertificate
            , StringBuffer OutEncR1
            , StringBuffer OutMac
            , StringBuffer OutSign1) {

        // There is no encryptLayerSuffix here, so the remote branch always uses encryptService.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The seven inputs become ins[0] to ins[6] in parameter order. An empty one among
            // them, such as an empty sPutSIV, would be allocated as a 3600-byte output block
            // instead of carrying a value.
            Pointer[] ins = setMemory(0, sPutState, sPutTESAMNo, sPutVersionNum,
                    sPutSessionID, sPutR1, sPutTCK, sPutSIV);
            // Four output blocks in the order certificate, encrypted R1, MAC, signature. The
            // append call below must use the same order.
            Pointer[] outs = setMemory(0, OutCertificate, OutEncR1, OutMac, OutSign1);
            // All seven inputs are logged on separate lines before the native call.
            log.debug("Terminal_Formal_SessionInitRec,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    sPutState, sPutTESAMNo, sPutVersionNum, sPutSessionID, sPutR1, sPutTCK, sPutSIV);
            int r = -1;
            try {
                // The native call takes all seven input pointers, then all four output pointers.
                r = IEncryptor.instance.Terminal_Formal_SessionInitRec(ins[0], ins[1], ins[2], ins[3], ins[4], ins[5], ins[6],
                        outs[0], outs[1], outs[2], outs[3]);
                if (r == 0) {
                    // outs[0] goes to OutCertificate, outs[1] to OutEncR1, outs[2] to OutMac and
                    // outs[3] to OutSign1.
                    append(outs, OutCertificate, OutEncR1, OutMac, OutSign1);
                    log.debug("Terminal_Formal_SessionInitRec,output=[{}]\n[{}]\n[{}]\n[{}]",
                            OutCertificate.toString(), OutEncR1.toString(), OutMac.toString(), OutSign1.toString());
                } else {
                    log.error("终端会话初始化加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Eleven native blocks in all are reset here on every exit.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            // The remote branch replaces encryptService with the getBean result before calling it.
            encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
            Result result = encryptService.Terminal_Formal_SessionInitRec(sPutState, sPutTESAMNo, sPutVersionNum, sPutSessionID, sPutR1, sPutTCK,
                    sPutSIV);
            // Result entries 1 to 4 fill the four buffers in the same order as the native outputs.
            append(result.getOutputs(), OutCertificate, OutEncR1, OutMac, OutSign1);
            return result.getRet();
        }
    }


    /**
     * 终端会话密钥协商
     *
     * @param PutState               输入状态
     * @param PutTESAMNo             输入ESAM序列号
     * @param PutVersionNum          输入版本号
     * @param PutSessionID           输入会话ID
     * @param PutCRLCertificateNo    输入CRL证书列表序号
     * @param PutTerCertificateNo    输入终端证书序列号
     * @param PutTerminalCertificate 输入终端证书
     * @param PutEncR2               输入加密的终端随机数R2
     * @param PutSign2               输入签名值S2
     * @param PutR1                  输入终端随机数R1
     * @param OutEncM1               输出加密后的随机数M1
     * @param OutSign3               输出签名值S3
     * @param OutMac2                输出MAC2
     * @param OutSign4               输出签名值S4
     * @param OutSMK                 输出SMK
     * @param OutSEK                 输出SEK
     * @param OutSCK                 输出SCK
     * @param OutSIV                 输出SIV
     * @param OutTMK                 输出TMK
     * @param OutTEK                 输出TEK
     * @param OutTCK                 输出TCK
     * @param OutM1                  输出M1
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_SessionKeyConsult(String PutState, String PutTESAMNo, String PutVersionNum, String PutSessionID, String PutCRLCertificateNo,
                                                 String PutTerCertificateNo, String PutTerminalCertificate, String PutEncR2, String PutSign2, String PutR1,
                                                 StringBuffer OutEncM1, StringBuffer OutSign3, StringBuffer OutMac2, StringBuffer OutSign4,
                                                 StringBuffer OutSMK, StringBuffer OutSEK, StringBuffer OutSCK, StringBuffer OutSIV,
                                                 StringBuffer OutTMK, StringBuffer OutTEK, StringBuffer OutTCK, StringBuffer OutM1) {

        // Ten inputs and twelve outputs. The native branch returns from inside the if, so the
        // remote code after it runs only when the flag is false, without an else.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The ten inputs become ins[0] to ins[9] in parameter order, from PutState to PutR1.
            Pointer[] ins = setMemory(0, PutState, PutTESAMNo, PutVersionNum, PutSessionID, PutCRLCertificateNo, PutTerCertificateNo, PutTerminalCertificate, PutEncR2, PutSign2, PutR1);
            // Twelve output blocks of 3600 bytes each are allocated per call, from OutEncM1 to
            // OutM1, assuming the buffers arrive empty.
            Pointer[] outs = setMemory(0, OutEncM1, OutSign3, OutMac2, OutSign4, OutSMK, OutSEK, OutSCK, OutSIV, OutTMK, OutTEK, OutTCK, OutM1);
            log.debug("Terminal_Formal_SessionKeyConsult,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    PutState, PutTESAMNo, PutVersionNum, PutSessionID, PutCRLCertificateNo,
                    PutTerCertificateNo, PutTerminalCertificate, PutEncR2, PutSign2, PutR1);
            int r = -1;
            try {
                // Argument order is ins[0] to ins[9], then outs[0] to outs[11]. Any change to
                // either setMemory list must be mirrored here and in the append call.
                r = IEncryptor.instance.Terminal_Formal_SessionKeyConsult(ins[0], ins[1], ins[2], ins[3], ins[4], ins[5], ins[6], ins[7], ins[8], ins[9],
                        outs[0], outs[1], outs[2], outs[3], outs[4], outs[5], outs[6], outs[7], outs[8], outs[9], outs[10], outs[11]);
                if (r == 0) {
                    // All twelve buffers are filled on success, in the same order as the output
                    // blocks.
                    append(outs, OutEncM1, OutSign3, OutMac2, OutSign4, OutSMK, OutSEK, OutSCK, OutSIV, OutTMK, OutTEK, OutTCK, OutM1);
                    // Only the first four outputs go to the debug log. The remaining eight outputs
                    // are appended but not logged.
                    log.debug("Terminal_Formal_SessionKeyConsult,output=[{}]\n[{}]\n[{}]\n[{}]"
                            , OutEncM1, OutSign3, OutMac2, OutSign4);
                } else {
                    log.error("终端会话协商加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Twenty-two native blocks are reset here.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Reached only when the flag is false; encryptService is fetched anew before the call.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Terminal_Formal_SessionKeyConsult(PutState, PutTESAMNo, PutVersionNum, PutSessionID, PutCRLCertificateNo, PutTerCertificateNo, PutTerminalCertificate, PutEncR2, PutSign2, PutR1);
        // Result entries 1 to 12 fill the twelve buffers in declaration order.
        append(result.getOutputs(), OutEncM1, OutSign3, OutMac2, OutSign4, OutSMK, OutSEK, OutSCK, OutSIV, OutTMK, OutTEK, OutTCK, OutM1);
        return result.getRet();
    }


    /**
     * 终端对称密钥更新
     *
     * @param PutState      输入状态
     * @param PutTESAMNo    输入终端 ESAM 序列号
     * @param PutTMK        输入TMK
     * @param PutSIV        输入SIV
     * @param OutKeyNum     输出密钥数量
     * @param OutEncKeyData 输出的密钥数据
     * @return 加密机返回码，0表示成功；未使用国密加密机时返回-1
     */
    public int Terminal_Formal_SymmetricKeyUpdate(String PutState,
                                                  String PutTESAMNo,
                                                  String PutTMK,
                                                  String PutSIV,
                                                  StringBuffer OutKeyNum,
                                                  StringBuffer OutEncKeyData) {

        // Only a native implementation exists. When the flag is false the method returns -1 and
        // leaves both buffers unchanged.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Four string inputs in parameter order: state, ESAM number, TMK, SIV.
            Pointer[] ins = setMemory(0, PutState, PutTESAMNo, PutTMK, PutSIV);
            // Two outputs, key count then encrypted key data, each in a 3600-byte block when the
            // buffers are empty.
            Pointer[] outs = setMemory(0, OutKeyNum, OutEncKeyData);
            // This method writes no input debug line; only the outputs are logged, after success.
            int r = -1;
            try {
                // Four input pointers followed by two output pointers.
                r = IEncryptor.instance.Terminal_Formal_SymmetricKeyUpdate(ins[0], ins[1], ins[2], ins[3],
                        outs[0], outs[1]);
                if (r == 0) {
                    // OutKeyNum receives outs[0] and OutEncKeyData receives outs[1].
                    append(outs, OutKeyNum, OutEncKeyData);
                    log.debug("Terminal_Formal_SymmetricKeyUpdate,output=[{}]\n[{}]",
                            OutKeyNum, OutEncKeyData);
                } else {
                    log.error("终端对称密钥更新加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally, as in the other native branches.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        //如果是自己加密机逻辑，目前返回-1
        return -1;
    }


    /**
     * 终端证书更新
     *
     * @param PutCertificateState       输入证书状态
     * @param PutCertificateType        输入证书类型
     * @param PutTEK                    输入TEK
     * @param PutTCK                    输入TCK
     * @param PutSIV                    输入SIV
     * @param PutSessionR3              输入随机数R3
     * @param CACertificateCipherData   输出CA证书密文
     * @return 加密机返回码，0表示成功；未使用国密加密机时返回-1
     */
    public int Terminal_Formal_CACertificateUpdate(String PutCertificateState, String PutCertificateType, String PutTEK, String PutTCK, String PutSIV, String PutSessionR3, StringBuffer CACertificateCipherData) {

        // Native only, returning -1 when the flag is false, like the symmetric key update.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Six inputs in parameter order: certificate state, certificate type, TEK, TCK, SIV,
            // session R3.
            Pointer[] ins = setMemory(0, PutCertificateState, PutCertificateType, PutTEK, PutTCK, PutSIV, PutSessionR3);
            Pointer[] outs = setMemory(0, CACertificateCipherData);
            int r = -1;
            try {
                // Six input pointers, then the single output block for the certificate ciphertext.
                r = IEncryptor.instance.Terminal_Formal_CACertificateUpdate(ins[0], ins[1], ins[2], ins[3],ins[4], ins[5],
                        outs[0]);
                if (r == 0) {
                    // The buffer is extended only on a zero code.
                    append(outs, CACertificateCipherData);
                    log.debug("Terminal_Formal_CACertificateUpdate,output=[{}]", CACertificateCipherData);
                } else {
                    log.error("终端证书更新加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Returned without calling any service. The native branch also returns -1 when its call
        // throws, so a caller cannot tell these two cases apart by the code alone.
        return -1;
    }

    /**
     * 终端外部认证
     *
     * @return 加密机返回码，0表示成功；未使用国密加密机时返回-1
     */
    public int Terminal_Formal_ExternalAuth(String State, String ESAMNo, String R4, String ER4,String R5,StringBuffer ER5) {

        // Native only; -1 when the flag is false.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Five string inputs in the order State, ESAMNo, R4, ER4, R5.
            Pointer[] ins = setMemory(0, State, ESAMNo, R4, ER4, R5);
            Pointer[] outs = setMemory(0, ER5);
            // Unlike most methods here, the inputs are logged at info level, so they appear even
            // when debug logging is off.
            log.info("Terminal_Formal_ExternalAuth input:[{}],[{}],[{}],[{}],[{}]",State,ESAMNo,R4,ER4,R5);
            int r = -1;
            try {
                // Five input pointers followed by ER5's output block.
                r = IEncryptor.instance.Terminal_Formal_ExternalAuth(ins[0], ins[1], ins[2], ins[3], ins[4], outs[0]);
                if (r == 0) {
                    // ER5 receives outs[0] only after a zero code.
                    append(outs, ER5);
                    log.debug("Terminal_Formal_ExternalAuth,output=[{}]", ER5);
                } else {
                    log.error("终端外部认证加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // No service fallback exists for this operation.
        return -1;
    }

    /**
     * 终端证书状态改变(Certificate status change)
     *
     * @return 加密机返回码，0表示成功；未使用国密加密机时返回-1
     */
    public int Terminal_Formal_CertificateStateChange(String PutState, String PutTESAMNo, String PutCertificateState, String PutR6,StringBuffer OutER6,StringBuffer OutMac) {

        // Native only; -1 when the flag is false.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Four inputs: state, ESAM number, certificate state, R6.
            Pointer[] ins = setMemory(0, PutState, PutTESAMNo, PutCertificateState, PutR6);
            // Two outputs, OutER6 then OutMac, with no input debug line beforehand.
            Pointer[] outs = setMemory(0, OutER6,OutMac);
            int r = -1;
            try {
                // Four input pointers, then the two output pointers in the same order as the
                // buffers.
                r = IEncryptor.instance.Terminal_Formal_CertificateStateChange(ins[0], ins[1], ins[2], ins[3], outs[0], outs[1]);
                if (r == 0) {
                    // OutER6 takes outs[0] and OutMac takes outs[1].
                    append(outs, OutER6, OutMac);
                    log.debug("Terminal_Formal_CertificateStateChange,output=[{}]\n[{}]", OutER6, OutMac);
                } else {
                    log.error("终端对称密钥更新加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Returned when the flag is false; both buffers stay as passed.
        return -1;
    }


    /**
     * 终端会话协商验证
     *
     * @param PutTCK       输入TCK
     * @param PutSIV       输入SIV
     * @param PutR3        输入随机数R3
     * @param PutMac3      输入的校验码MAC3
     * @param OutSessionR3 输出随机数R3
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_SessionConsultVerify(String PutTCK, String PutSIV, String PutR3, String PutMac3, StringBuffer OutSessionR3) {

        // Four inputs and one output, with an encryptService fallback after the if block.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The inputs become ins[0] to ins[3] in parameter order, ending with PutMac3.
            Pointer[] ins = setMemory(0, PutTCK, PutSIV, PutR3, PutMac3);
            Pointer[] outs = setMemory(0, OutSessionR3);
            log.debug("Terminal_Formal_SessionConsultVerify,input=[{}]\n[{}]\n[{}]\n[{}]", PutTCK, PutSIV, PutR3, PutMac3);
            int r = -1;
            try {
                // Four input pointers, then the output block for the session R3.
                r = IEncryptor.instance.Terminal_Formal_SessionConsultVerify(ins[0], ins[1], ins[2], ins[3], outs[0]);
                if (r == 0) {
                    // OutSessionR3 is filled only after a zero code.
                    append(outs, OutSessionR3);
                    log.debug("Terminal_Formal_SessionConsultVerify,output=[{}]", OutSessionR3.toString());
                } else {
                    log.error("终端会话协商验证加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally on every exit from the native branch.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Reached only when the flag is false, since the native branch returns.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Terminal_Formal_SessionConsultVerify(PutTCK, PutSIV, PutR3, PutMac3);
        // Result entry 1 goes to OutSessionR3.
        append(result.getOutputs(), OutSessionR3);
        return result.getRet();
    }


    /**
     * 终端会话密钥恢复验证
     *
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_SessionRecoveryVerify(String state, String ESAMNo, String PutVersionNum,
                                                     String PutSessionID,String PutR1,String PutM1,String PutEncR2,
                                                     String PutR3,String PutMac,
                                                     StringBuffer OutSMK,StringBuffer OutSEK,StringBuffer OutSCK,
                                                     StringBuffer OutSIV,StringBuffer OutTMK,StringBuffer OutTEK,
                                                     StringBuffer OutTCK,StringBuffer OutSessionR3) {

        // Nine inputs and eight outputs, with an encryptService fallback after the if block.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The nine inputs in order: state, ESAMNo, version, session id, R1, M1, encrypted R2,
            // R3, MAC.
            Pointer[] ins = setMemory(0, state, ESAMNo, PutVersionNum,
                    PutSessionID,PutR1,PutM1,PutEncR2,
                    PutR3,PutMac);
            // Eight outputs; OutSessionR3 is last, at outs[7].
            Pointer[] outs = setMemory(0, OutSMK,OutSEK,OutSCK,OutSIV,
                    OutTMK,OutTEK,OutTCK,OutSessionR3);
            log.debug("Terminal_Formal_SessionRecoveryVerify,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n",
                    state, ESAMNo, PutVersionNum,PutSessionID,PutR1,PutM1,PutEncR2,PutR3,PutMac);
            int r = -1;
            try {
                // Nine input pointers followed by eight output pointers, seventeen arguments in
                // total.
                r = IEncryptor.instance.Terminal_Formal_SessionRecoveryVerify(ins[0], ins[1], ins[2], ins[3],
                        ins[4], ins[5], ins[6], ins[7],
                        ins[8], outs[0], outs[1], outs[2],
                        outs[3], outs[4], outs[5], outs[6],
                        outs[7]);
                if (r == 0) {
                    // The eight buffers receive outs[0] to outs[7] in the same order they were
                    // allocated.
                    append(outs, OutSMK,OutSEK,OutSCK,OutSIV,
                            OutTMK,OutTEK,OutTCK,OutSessionR3);
                    // Only OutSessionR3 is written to the log; the seven other outputs are
                    // appended but not logged.
                    log.debug("Terminal_Formal_SessionConsultVerify,output=[{}]",
                            OutSessionR3.toString());
                } else {
                    log.error("终端会话密钥恢复验证加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Seventeen blocks are reset here.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call takes the same nine inputs in the same order.
        Result result = encryptService.Terminal_Formal_SessionRecoveryVerify(state, ESAMNo, PutVersionNum,
                PutSessionID,PutR1,PutM1,PutEncR2,
                PutR3,PutMac);
        // Result entries 1 to 8 map to the eight buffers, OutSMK first and OutSessionR3 last.
        append(result.getOutputs(), OutSMK,OutSEK,OutSCK,OutSIV,
                OutTMK,OutTEK,OutTCK,OutSessionR3);
        return result.getRet();
    }


    /**
     * 终端单地址数据MAC计算
     *
     * @param PutState        输入状态
     * @param PutTESAMNo      输入终端ESAM序列号
     * @param PutFnType       输入功能类型
     * @param PutTCK          输入TCK
     * @param PutSessionR3    输入随机数R3
     * @param PutData         输入校验数据
     * @param OutMac          输出校验码
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_MACVerify(String PutState, String PutTESAMNo, String PutFnType, String PutTCK, String PutSessionR3, String PutData, StringBuffer OutMac) {

        // Six inputs and one output, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in parameter order, from PutState through PutData.
            Pointer[] ins = setMemory(0, PutState, PutTESAMNo, PutFnType, PutTCK, PutSessionR3, PutData);
            Pointer[] outs = setMemory(0, OutMac);
            log.debug("Terminal_Formal_MACVerify,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    PutState, PutTESAMNo, PutFnType, PutTCK, PutSessionR3, PutData);
            int r = -1;
            try {
                // Six input pointers, then the output block for the computed MAC.
                r = IEncryptor.instance.Terminal_Formal_MACVerify(ins[0], ins[1], ins[2], ins[3], ins[4], ins[5], outs[0]);
                if (r == 0) {
                    // OutMac is extended only on a zero code.
                    append(outs, OutMac);
                    log.debug("Terminal_Formal_MACVerify,output=[{}]", OutMac.toString());
                } else {
                    log.error("终端单地址数据MAC计算加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally, after any append.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Reached only when the flag is false.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Terminal_Formal_MACVerify(PutState, PutTESAMNo, PutFnType, PutTCK, PutSessionR3, PutData);
        // Result entry 1 is appended to OutMac.
        append(result.getOutputs(), OutMac);
        return result.getRet();
    }


    /**
     * 终端设置离线计数器
     *
     * @param PutState           输入状态
     * @param PutTESAMNo         输入终端ESAM序列号
     * @param PutTEK             输入会话加密密钥
     * @param PutTCK             输入会话验证密钥
     * @param PutSIV             输入SIV
     * @param PutSessionR3       输入随机数R3
     * @param PutCounter         输入计数器
     * @param OutEncCounter      输出计数器密文
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_SetOfflineCounter(String PutState,
                                                 String PutTESAMNo,
                                                 String PutTEK,
                                                 String PutTCK,
                                                 String PutSIV,
                                                 String PutSessionR3,
                                                 String PutCounter,
                                                 StringBuffer OutEncCounter) {

        // Seven string inputs and one output, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // PutCounter is a String like every other input here and becomes the last input block,
            // ins[6].
            Pointer[] ins = setMemory(0, PutState, PutTESAMNo, PutTEK, PutTCK, PutSIV, PutSessionR3, PutCounter);
            Pointer[] outs = setMemory(0, OutEncCounter);
            // All seven inputs are logged before the call.
            log.debug("Terminal_Formal_SetOfflineCounter,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    PutState, PutTESAMNo, PutTEK, PutTCK, PutSIV, PutSessionR3, PutCounter);
            int r = -1;
            try {
                // Seven input pointers, then the output block for the encrypted counter.
                r = IEncryptor.instance.Terminal_Formal_SetOfflineCounter(ins[0], ins[1], ins[2], ins[3], ins[4], ins[5], ins[6], outs[0]);
                if (r == 0) {
                    // OutEncCounter receives outs[0] after a zero code.
                    append(outs, OutEncCounter);
                    log.debug("Terminal_Formal_SetOfflineCounter,output=[{}]", OutEncCounter.toString());
                } else {
                    log.error("终端设置离线计数器加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset on every exit from the native branch.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call gets the same seven values.
        Result result = encryptService.Terminal_Formal_SetOfflineCounter(PutState, PutTESAMNo, PutTEK, PutTCK, PutSIV, PutSessionR3, PutCounter);
        // Result entry 1 is appended to OutEncCounter.
        append(result.getOutputs(), OutEncCounter);
        return result.getRet();
    }


    /**
     * 终端获取电表密钥密文(Meter Get Cipher Meter Key)
     *
     * @param PutMeterState   输入状态
     * @param PutMeterNo      输入电表序列号
     * @param PutCMK          输入CMK
     * @param PutCDIV         输入CDIV
     * @param PutTaskType     输入任务类型
     * @param OutMeterEncKey  输出电表密钥密文
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_GetCipherMeterKey(String PutMeterState,
                                                 String PutMeterNo,
                                                 String PutCMK,
                                                 String PutCDIV,
                                                 int PutTaskType,
                                                 StringBuffer OutMeterEncKey) {

        // Four string inputs, an int task type and one output.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Only the four String inputs get native blocks. PutTaskType stays an int and is
            // passed by value between ins[3] and the output pointer.
            Pointer[] ins = setMemory(0, PutMeterState, PutMeterNo, PutCMK, PutCDIV);
            Pointer[] outs = setMemory(0, OutMeterEncKey);
            // The task type is logged as the fifth value alongside the four strings.
            log.debug("Terminal_Formal_GetCipherMeterKey,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    PutMeterState, PutMeterNo, PutCMK, PutCDIV, PutTaskType);
            int r = -1;
            try {
                // Argument order: four input pointers, the int task type, then the output block.
                r = IEncryptor.instance.Terminal_Formal_GetCipherMeterKey(ins[0], ins[1], ins[2], ins[3], PutTaskType,outs[0]);
                if (r == 0) {
                    // OutMeterEncKey is filled only after a zero code.
                    append(outs, OutMeterEncKey);
                    log.debug("Terminal_Formal_GetCipherMeterKey,output=[{}]", OutMeterEncKey.toString());
                } else {
                    log.error("终端获取电表密钥密文加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call receives the same five values, task type included, in the same order.
        Result result = encryptService.Terminal_Formal_GetCipherMeterKey(PutMeterState, PutMeterNo, PutCMK,PutCDIV,PutTaskType);
        append(result.getOutputs(), OutMeterEncKey);
        return result.getRet();
    }


    /**
     * 终端任务数据加密
     *
     * @param PutInDataType    输入待加密数据类型
     * @param PutCDK           输入CDK
     * @param PutCCK           输入CCK
     * @param PutCDIV          输入CDIV
     * @param PutCCIV          输入CCIV
     * @param PutTaskData      输入任务数据明文
     * @param OutTaskData      输出任务数据密文
     * @return 加密机返回码，0表示成功
     */
    public int Terminal_Formal_EncTaskData(int PutInDataType,
                                           String PutCDK,
                                           String PutCCK,
                                           String PutCDIV,
                                           String PutCCIV,
                                           String PutTaskData,
                                           StringBuffer OutTaskData) {

        // An int data type and five string inputs produce one output.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The five String inputs run from PutCDK to PutTaskData. PutInDataType is an int
            // passed first to the native call, so it is not in ins.
            Pointer[] ins = setMemory(0, PutCDK, PutCCK, PutCDIV, PutCCIV,PutTaskData);
            Pointer[] outs = setMemory(0, OutTaskData);
            // The log lists PutInDataType first, then the five strings.
            log.debug("Terminal_Formal_EncTaskData,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    PutInDataType, PutCDK, PutCCK, PutCDIV, PutCCIV,PutTaskData);
            int r = -1;
            try {
                // The int goes first, then ins[0] to ins[4], then the output block.
                r = IEncryptor.instance.Terminal_Formal_EncTaskData(PutInDataType, ins[0], ins[1], ins[2], ins[3],ins[4],outs[0]);
                if (r == 0) {
                    // OutTaskData is extended only after a zero code.
                    append(outs, OutTaskData);
                    log.debug("Terminal_Formal_EncTaskData,output=[{}]", OutTaskData.toString());
                } else {
                    log.error("终端任务数据加密加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally after any append.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call takes the six values in the same order as the native call.
        Result result = encryptService.Terminal_Formal_EncTaskData(PutInDataType,PutCDK,PutCCK,PutCDIV,PutCCIV,PutTaskData);
        append(result.getOutputs(), OutTaskData);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <主站会话协商>
     *
     * @param inKeyState       密钥状态
     * @param inTESAMID        输入ESAM 序列号
     * @param inASCTR          输入ASCTR
     * @param inFLG            输入FLG
     * @param inMasterCert     输入主站证书
     * @param inOutRandHost    输出主站随机数
     * @param inOutSessionInit 输出会话初始化数据
     * @param inOutSign        输出签名
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_InitSession(int inKeyState,
                                               String inTESAMID,
                                               String inASCTR,
                                               String inFLG,
                                               String inMasterCert,
                                               StringBuffer inOutRandHost,
                                               StringBuffer inOutSessionInit,
                                               StringBuffer inOutSign ) {

        // An int key state, four string inputs and three outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The four string inputs follow the int key state; inMasterCert is the last input
            // block.
            Pointer[] ins = setMemory(0, inTESAMID, inASCTR, inFLG, inMasterCert);
            // Three outputs in the order random, session-init data, signature, matching the native
            // argument order.
            Pointer[] outs = setMemory(0, inOutRandHost, inOutSessionInit, inOutSign);
            log.debug("Obj_Terminal_Formal_InitSession,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inTESAMID, inASCTR, inFLG, inMasterCert);
            int r = -1;
            try {
                // Key state, four input pointers, then three output pointers.
                r = IEncryptor.instance.Obj_Terminal_Formal_InitSession(inKeyState, ins[0], ins[1],ins[2],ins[3],outs[0],outs[1],outs[2]);
                if (r == 0) {
                    // All three buffers are filled only on a zero code.
                    append(outs, inOutRandHost, inOutSessionInit, inOutSign);
                    log.debug("Obj_Terminal_Formal_InitSession,output=\n[{}]\n[{}]\n[{}]", inOutRandHost.toString(), inOutSessionInit.toString(), inOutSign.toString());
                } else {
                    log.error("面向对象加密 - <主站会话协商>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Seven blocks reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call sends the same five inputs unchanged.
        Result result = encryptService.Obj_Terminal_Formal_InitSession(inKeyState, inTESAMID, inASCTR,inFLG, inMasterCert);
        // Result entries 1 to 3 map to the three buffers in order.
        append(result.getOutputs(), inOutRandHost, inOutSessionInit, inOutSign);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <主站会话协商验证>
     *
     * @param inKeyState         密钥状态
     * @param inTESAMID          输入ESAM 序列号
     * @param inRandHost         输入主站随机数
     * @param inSessionData      输入会话数据
     * @param inSign             输入签名
     * @param inTerminalCert     输入终端证书
     * @param inOutSessionKey    输出会话密钥数据
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_VerifySession(int inKeyState,
                                                 String inTESAMID,
                                                 String inRandHost,
                                                 String inSessionData,
                                                 String inSign,
                                                 String inTerminalCert,
                                                 StringBuffer inOutSessionKey) {

        // Five string inputs after an int key state, with one output.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The inputs in order: ESAM id, host random, session data, signature, terminal
            // certificate.
            Pointer[] ins = setMemory(0, inTESAMID, inRandHost, inSessionData, inSign, inTerminalCert);
            Pointer[] outs = setMemory(0, inOutSessionKey);
            log.debug("Obj_Terminal_Formal_VerifySession, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState,inTESAMID,inRandHost,inSessionData,inSign,inTerminalCert);
            int r = -1;
            try {
                // Key state by value, five input pointers, then the session-key output block.
                r = IEncryptor.instance.Obj_Terminal_Formal_VerifySession(inKeyState, ins[0], ins[1], ins[2],ins[3],ins[4],outs[0]);
                if (r == 0) {
                    // inOutSessionKey gains text only after a zero code.
                    append(outs, inOutSessionKey);
                    log.debug("Obj_Terminal_Formal_VerifySession, output=[{}]", inOutSessionKey.toString());
                } else {
                    log.error("面向对象加密 - <主站会话协商验证>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        // Reached only when the flag is false.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Obj_Terminal_Formal_VerifySession(inKeyState, inTESAMID, inRandHost,inSessionData,inSign,inTerminalCert);
        // Result entry 1 goes to inOutSessionKey.
        append(result.getOutputs(),inOutSessionKey);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <终端加密数据>
     *
     * @param inOperateMode    输入操作标识
     * @param inTESAMID        输入ESAM 序列号
     * @param inSessionKey     输入会话密钥数据
     * @param inTaskType       输入任务类别
     * @param inTaskData       输入任务数据
     * @param outSID           输出SID
     * @param outAttachData    输出附加数据
     * @param outTaskData      输出任务数据密文
     * @param outTaskMAC       输出MAC
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_GetSessionData(int inOperateMode,
                                                  String inTESAMID,
                                                  String inSessionKey,
                                                  int inTaskType,
                                                  String inTaskData,
                                                  StringBuffer outSID,
                                                  StringBuffer outAttachData,
                                                  StringBuffer outTaskData,
                                                  StringBuffer outTaskMAC) {

        // Two ints, three strings and four outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Three string inputs. inOperateMode and inTaskType are ints passed in their own
            // positions, first and fourth, in the native call.
            Pointer[] ins = setMemory(0, inTESAMID, inSessionKey, inTaskData );
            Pointer[] outs = setMemory(0, outSID, outAttachData, outTaskData, outTaskMAC);
            log.debug("Obj_Terminal_Formal_GetSessionData , input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                   inOperateMode,inTESAMID,inSessionKey,inTaskType,inTaskData);
            int r = -1;
            try {
                // Argument order interleaves kinds: mode, ins[0], ins[1], task type, ins[2], then
                // the four outputs.
                r = IEncryptor.instance.Obj_Terminal_Formal_GetSessionData(inOperateMode, ins[0], ins[1],inTaskType,ins[2], outs[0],outs[1],outs[2],outs[3]);
                if (r == 0) {
                    // SID, attach data, task data and MAC take outs[0] to outs[3] in that order.
                    append(outs,outSID, outAttachData, outTaskData, outTaskMAC);
                    log.debug("Obj_Terminal_Formal_GetSessionData, output=[{}]\n[{}]\n[{}]\n[{}]",outSID.toString(), outAttachData.toString(), outTaskData.toString(), outTaskMAC.toString());
                } else {
                    log.error("面向对象加密 - <终端加密数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Fourteen arguments, of which seven are native blocks reset here.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call keeps the same value order as the native call.
        Result result = encryptService.Obj_Terminal_Formal_GetSessionData(inOperateMode,inTESAMID, inSessionKey,inTaskType,inTaskData);
        // Result entries 1 to 4 map to SID, attach data, task data and MAC.
        append(result.getOutputs(),outSID, outAttachData, outTaskData, outTaskMAC);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <主站加密数据>，始终调用加密服务
     *
     * @param inOperateMode    输入操作标识
     * @param inTESAMID        输入ESAM 序列号
     * @param inSessionKey     输入会话密钥数据
     * @param inTaskType       输入任务类别
     * @param inTaskData       输入任务数据
     * @param outSID           输出SID
     * @param outAttachData    输出附加数据
     * @param outTaskData      输出任务数据密文
     * @param outTaskMAC       输出MAC
     * @return 加密服务返回码
     */
    public int Obj_Master_GetSessionData(int inOperateMode,
                                                  String inTESAMID,
                                                  String inSessionKey,
                                                  int inTaskType,
                                                  String inTaskData,
                                                  StringBuffer outSID,
                                                  StringBuffer outAttachData,
                                                  StringBuffer outTaskData,
                                                  StringBuffer outTaskMAC) {

        // No flag check: this method always goes through encryptService, even when the native path
        // is enabled for the other methods.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // A fixed 1 is passed ahead of the caller's values; the remaining arguments keep the same
        // order as in the terminal variant.
        Result result = encryptService.Obj_Master_GetSessionData(1,inOperateMode,inTESAMID, inSessionKey,inTaskType,inTaskData);
        // Entries 1 to 4 of the result fill outSID, outAttachData, outTaskData and outTaskMAC.
        append(result.getOutputs(),outSID, outAttachData, outTaskData, outTaskMAC);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <终端解密数据>
     *
     * @param inKeyState      密钥状态
     * @param inOperateMode   输入操作标识
     * @param inTESAMID       输入ESAM 序列号
     * @param inSessionKey    输入会话密钥数据
     * @param inTaskData      输入任务数据密文
     * @param inMac           输入MAC
     * @param inOutData       输出解密后终端返回的数据
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_VerifyTerminalData(int inKeyState,
                                                      int inOperateMode,
                                                      String inTESAMID,
                                                      String inSessionKey,
                                                      String inTaskData,
                                                      String inMac,
                                                      StringBuffer inOutData ) {

        // Two ints, four strings and one output, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Four string inputs in the order ESAM id, session key, task data, MAC.
            Pointer[] ins = setMemory(0, inTESAMID, inSessionKey, inTaskData, inMac);
            Pointer[] outs = setMemory(0, inOutData);
            log.debug("Obj_Terminal_Formal_VerifyTerminalData, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState,inOperateMode,inTESAMID,inSessionKey,inTaskData,inMac);
            int r = -1;
            try {
                // Both ints first, then four input pointers and the output block.
                r = IEncryptor.instance.Obj_Terminal_Formal_VerifyTerminalData(inKeyState, inOperateMode, ins[0], ins[1],ins[2],ins[3],outs[0]);
                if (r == 0) {
                    // inOutData receives the decrypted output before any attempt to decode it for
                    // logging.
                    append(outs,inOutData);
                    // This inner try exists only for logging. If building the APDU fails, the
                    // plain output is logged instead and r stays 0.
                    try{
                        // Reads outs[0] directly rather than inOutData, so the APDU is built from
                        // the new output alone even if inOutData already held text. Both reads
                        // happen before the finally resets the block.
                        APDU apdu = new APDU(ConvertUtils.transStrToBuff(outs[0].getString(0),0,outs[0].getString(0).length()),0);
                        log.debug("Obj_Terminal_Formal_VerifySession, output=[{}]\n终端返回帧数据解密内容:\n[{}]",inOutData.toString(),apdu.toString());
                    } catch(Exception e){
                        log.debug("Obj_Terminal_Formal_VerifySession, output=[{}]", inOutData.toString());
                    }
                } else {
                    log.error("面向对象加密 - <终端解密数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally, after both the append and the logging reads.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote path appends the result without any APDU decoding or logging.
        Result result = encryptService.Obj_Terminal_Formal_VerifyTerminalData(inKeyState, inOperateMode, inTESAMID,inSessionKey,inTaskData,inMac);
        append(result.getOutputs(),inOutData);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <终端加密上报数据>
     *
     * @param iKeyState      密钥状态
     * @param iOperateMode   输入操作标识
     * @param inTESAMID      输入ESAM序列号
     * @param inRandHost     输入主站随机数
     * @param inResponseData 输入需要返回的数据
     * @param outSID         输出SID
     * @param outAttachData  输出附加数据
     * @param outData        输出数据
     * @param outMac         输出MAC
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_GetResponseData(int iKeyState,
                                                   int iOperateMode,
                                                   String inTESAMID,
                                                   String inRandHost,
                                                   String inResponseData,
                                                   StringBuffer outSID,
                                                   StringBuffer outAttachData,
                                                   StringBuffer outData,
                                                   StringBuffer outMac) {

        // Two ints, three string inputs and four outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in the order ESAM id, host random, response data.
            Pointer[] ins = setMemory(0, inTESAMID, inRandHost,inResponseData);
            Pointer[] outs = setMemory(0, outSID, outAttachData, outData, outMac);
            // The input debug line omits iKeyState and logs the other four values.
            log.debug("Obj_Terminal_Formal_GetResponseData, input=[{}]\n[{}]\n[{}]\n[{}]",
                    iOperateMode,inTESAMID,inRandHost,inResponseData);
            int r = -1;
            try {
                // Both ints, three input pointers, then the four output pointers.
                r = IEncryptor.instance.Obj_Terminal_Formal_GetResponseData(iKeyState, iOperateMode, ins[0], ins[1],ins[2],outs[0],outs[1],outs[2],outs[3]);
                if (r == 0) {
                    // The four buffers receive outs[0] to outs[3] only after a zero code.
                    append(outs,outSID, outAttachData, outData, outMac);
                    log.debug("Obj_Terminal_Formal_GetResponseData, output=[{}]\n[{}]\n[{}]\n[{}]", outSID.toString(), outAttachData.toString(), outData.toString(), outMac.toString());
                } else {
                    log.error("面向对象加密 - <终端加密上报数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call gets the same five values in the same order.
        Result result = encryptService.Obj_Terminal_Formal_GetResponseData(iKeyState, iOperateMode, inTESAMID,inRandHost,inResponseData);
        // Result entries 1 to 4 fill SID, attach data, data and MAC.
        append(result.getOutputs(),outSID, outAttachData, outData, outMac);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <终端解密上报数据>
     *
     * @param inKeyState    密钥状态
     * @param inOperateMode 输入操作标识
     * @param inTESAMID     输入TESAM ID号
     * @param inRandT       输入RandT
     * @param inReportData  输入终端上报数据
     * @param inMac         输入MAC
     * @param inOutData     输出解密后的数据
     * @param inOutRSTCTR   输出RSTCTR
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_VerifyReportData(int inKeyState,
                                                    int inOperateMode,
                                                    String inTESAMID,
                                                    String inRandT,
                                                    String inReportData,
                                                    String inMac,
                                                    StringBuffer inOutData,
                                                    StringBuffer inOutRSTCTR) {

        // Two ints, four strings and two outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in the order ESAM id, RandT, report data, MAC.
            Pointer[] ins = setMemory(0, inTESAMID, inRandT, inReportData,inMac);
            // Two outputs: the decrypted data, then inOutRSTCTR.
            Pointer[] outs = setMemory(0, inOutData, inOutRSTCTR);
            log.debug("Obj_Terminal_Formal_VerifyReportData, input=\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inOperateMode, inTESAMID, inRandT, inReportData,inMac);
            int r = -1;
            try {
                // Both ints, four input pointers, then the two output pointers.
                r = IEncryptor.instance.Obj_Terminal_Formal_VerifyReportData(inKeyState,inOperateMode, ins[0], ins[1], ins[2], ins[3],outs[0],outs[1]);
                if (r == 0) {
                    append(outs,inOutData, inOutRSTCTR);
                    try{
                        // The APDU is built from inOutData.toString(), which includes any text the
                        // buffer held before this call.
                        APDU apdu = new APDU(ConvertUtils.transStrToBuff(inOutData.toString(),0,inOutData.toString().length()),0);
                        log.debug("Obj_Terminal_Formal_VerifyReportData,output=[{}]\n[{}]\n终端上报数据解密内容:[{}]", inOutData.toString(), inOutRSTCTR.toString(),apdu.toString());
                    } catch(Exception e){
                        log.debug("Obj_Terminal_Formal_VerifyReportData,output=[{}]\n[{}]", inOutData.toString(), inOutRSTCTR.toString());
                    }
                } else {
                    log.error("面向对象加密 - <终端解密上报数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally after append and logging.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call takes the same six values.
        Result result = encryptService.Obj_Terminal_Formal_VerifyReportData(inKeyState,inOperateMode, inTESAMID,inRandT,inReportData,inMac);
        // Result entry 1 goes to inOutData and entry 2 to inOutRSTCTR.
        append(result.getOutputs(),inOutData, inOutRSTCTR);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <解密终端抄读数据>
     * @param inKeyState    密钥状态
     * @param inOperateMode 输入操作标识
     * @param inTESAMID     输入TESAM ID号
     * @param inRandHost    输入主站随机数
     * @param inReadData    输入终端返回的数据
     * @param inMac         输入mac
     * @param inOutData     输出解密后的数据
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Terminal_Formal_VerifyReadData(int inKeyState,
                                                  int inOperateMode,
                                                  String inTESAMID,
                                                  String inRandHost,
                                                  String inReadData,
                                                  String inMac,
                                                  StringBuffer inOutData) {

        // Two ints, four strings and one output, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in the order ESAM id, host random, read data, MAC.
            Pointer[] ins = setMemory(0, inTESAMID, inRandHost, inReadData,inMac);
            Pointer[] outs = setMemory(0, inOutData);
            log.debug("Obj_Terminal_Formal_VerifyReadData, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inOperateMode, inTESAMID, inRandHost, inReadData,inMac);
            int r = -1;
            try {
                // Both ints, four input pointers, then the output block.
                r = IEncryptor.instance.Obj_Terminal_Formal_VerifyReadData(inKeyState,inOperateMode, ins[0], ins[1], ins[2], ins[3],outs[0]);
                if (r == 0) {
                    // inOutData receives the decrypted text after a zero code.
                    append(outs, inOutData);
                    try{
                        // A logging-only decode, as in VerifyReportData; it changes neither
                        // inOutData nor r.
                        APDU apdu = new APDU(ConvertUtils.transStrToBuff(inOutData.toString(),0,inOutData.toString().length()),0);
                        log.debug("Obj_Terminal_Formal_VerifyReportData, output=[{}]\n终端抄读数据验证内容:[{}]", inOutData.toString(), apdu.toString());
                    } catch(Exception e){
                        log.debug("Obj_Terminal_Formal_VerifyReportData, output=[{}]", inOutData.toString());
                    }
                } else {
                    log.error("面向对象加密 - <终端解密上报数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote path appends result entry 1 to inOutData.
        Result result = encryptService.Obj_Terminal_Formal_VerifyReadData(inKeyState,inOperateMode, inTESAMID,inRandHost,inReadData,inMac);
        append(result.getOutputs(), inOutData);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <电表会话协商>
     *
     * @param inKeyState
     * @param inMeterNo        电表号，国密加密机下左补0至16位
     * @param inASCTR
     * @param inFLG
     * @param inOutRandHost
     * @param inOutSessionInit
     * @param inOutSign
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_InitSession(int inKeyState,
                                            String inMeterNo,
                                            String inASCTR,
                                            String inFLG,
                                            StringBuffer inOutRandHost,
                                            StringBuffer inOutSessionInit,
                                            StringBuffer inOutSign )
    {
        // Meter session start with three string inputs and three outputs, with an encryptService
        // fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Native path only: the meter number is left-padded with '0' to 16 characters, so
            // "123456789012" becomes "0000123456789012". A longer value is left as is, and null
            // stays null. The remote call below gets the original value, because this reassignment
            // happens only inside this branch.
            inMeterNo = StringUtils.leftPad(inMeterNo,16,'0');
            // The padded meter number becomes ins[0], followed by inASCTR and inFLG.
            Pointer[] ins = setMemory(0, inMeterNo, inASCTR, inFLG );
            Pointer[] outs = setMemory(0, inOutRandHost, inOutSessionInit, inOutSign);
            // The padded value is what gets logged.
            log.debug("Obj_Meter_Formal_InitSession, input=[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inMeterNo, inASCTR, inFLG);
            int r = -1;
            try {
                // Key state, three input pointers, then three output pointers.
                r = IEncryptor.instance.Obj_Meter_Formal_InitSession(inKeyState, ins[0], ins[1],ins[2],outs[0],outs[1],outs[2]);
                if (r == 0) {
                    // The three buffers are filled only after a zero code.
                    append(outs,  inOutRandHost, inOutSessionInit, inOutSign);
                    log.debug("Obj_Meter_Formal_InitSession, output=[{}]\n[{}]\n[{}]",inOutRandHost.toString(), inOutSessionInit.toString(), inOutSign.toString());
                } else {
                    log.error("面向对象加密 - <电表会话协商>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // inMeterNo reaches the service unpadded.
        Result result = encryptService.Obj_Meter_Formal_InitSession(inKeyState,inMeterNo,inASCTR,inFLG);
        // Result entries 1 to 3 map to the three buffers in order.
        append(result.getOutputs(), inOutRandHost,inOutSessionInit,inOutSign);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <主控制密钥协商>，始终调用加密服务
     *
     * @param inKeyState
     * @param inTESAMID
     * @param inMeterNo
     * @param inASCTR
     * @param inFLG
     * @param inOutRandHost
     * @param inOutSessionInit
     * @param inOutSign
     * @return 加密服务返回码
     */
    public int Obj_Master_Symmetrical_InitSession(int inKeyState,
                                            String inTESAMID,
                                            String inMeterNo,
                                            String inASCTR,
                                            String inFLG,
                                            StringBuffer inOutRandHost,
                                            StringBuffer inOutSessionInit,
                                            StringBuffer inOutSign )
    {
        // Always remote, with no flag check. It takes both inTESAMID and inMeterNo and passes
        // inMeterNo without the padding the meter methods apply on their native path.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Obj_Master_Symmetrical_InitSession(inKeyState,inTESAMID,inMeterNo,inASCTR,inFLG);
        // Result entries 1 to 3 map to random, session-init data and signature.
        append(result.getOutputs(), inOutRandHost,inOutSessionInit,inOutSign);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <电表会话协商验证>
     *
     * @param inKeyState
     * @param inMeterNo       电表号，国密加密机下左补0至16位
     * @param inRandHost
     * @param inSessionData
     * @param inSign
     * @param inOutSessionKey
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_VerifySession(int inKeyState,
                                              String inMeterNo,
                                              String inRandHost,
                                              String inSessionData,
                                              String inSign,
                                              StringBuffer inOutSessionKey)

    {
        // Meter session verification, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Same 16-character left padding as Obj_Meter_Formal_InitSession, so both steps send
            // the meter number in the same form to the native call; "12345" becomes
            // "0000000000012345".
            inMeterNo = StringUtils.leftPad(inMeterNo,16,'0');
            // The padded meter number is ins[0], followed by host random, session data and
            // signature.
            Pointer[] ins = setMemory(0,inMeterNo,inRandHost,inSessionData,inSign);
            Pointer[] outs = setMemory(0, inOutSessionKey);
            log.debug("Obj_Meter_Formal_VerifySession, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inMeterNo, inRandHost, inSessionData, inSign);
            int r = -1;
            try {
                // Key state, four input pointers, then the session-key output block.
                r = IEncryptor.instance.Obj_Meter_Formal_VerifySession(inKeyState, ins[0], ins[1], ins[2],ins[3],outs[0]);
                if (r == 0) {
                    // inOutSessionKey is filled only after a zero code.
                    append(outs, inOutSessionKey);
                    log.debug("Obj_Meter_Formal_VerifySession, output=[{}]", inOutSessionKey.toString());
                } else {
                    log.error("面向对象加密 - <电表会话协商验证>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote path sends inMeterNo unpadded.
        Result result = encryptService.Obj_Meter_Formal_VerifySession(inKeyState,inMeterNo,inRandHost,inSessionData,inSign);
        append(result.getOutputs(),inOutSessionKey);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <主控制密钥协商验证>，始终调用加密服务
     *
     * @param inKeyState
     * @param cTESAMID
     * @param inMeterNo
     * @param inRandHost
     * @param inSessionData
     * @param inSign
     * @param inOutSessionKey
     * @return 加密服务返回码
     */
    public int Obj_Master_Symmetrical_VerifySession(int inKeyState,
                                              String cTESAMID,
                                              String inMeterNo,
                                              String inRandHost,
                                              String inSessionData,
                                              String inSign,
                                              StringBuffer inOutSessionKey)

    {
        // Always remote; the ESAM id and the meter number both reach the service unchanged.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Obj_Master_Symmetrical_VerifySession(inKeyState,cTESAMID,inMeterNo,inRandHost,inSessionData,inSign);
        // Result entry 1 goes to inOutSessionKey.
        append(result.getOutputs(),inOutSessionKey);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <电表加密数据>
     *
     * @param inOperateMode
     * @param inTESAMID
     * @param inSessionKey
     * @param inTaskType
     * @param inTaskData
     * @param outSID
     * @param outAttachData
     * @param outTaskData
     * @param outTaskMAC
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_GetSessionData(int inOperateMode,
                                               String inTESAMID,
                                               String inSessionKey,
                                               int inTaskType,
                                               String inTaskData,
                                               StringBuffer outSID,
                                               StringBuffer outAttachData,
                                               StringBuffer outTaskData,
                                               StringBuffer outTaskMAC
    )
    {
        // Two ints, three strings and four outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // The first input is inTESAMID, not a meter number, so no padding applies here.
            Pointer[] ins = setMemory(0, inTESAMID, inSessionKey, inTaskData );
            Pointer[] outs = setMemory(0, outSID, outAttachData, outTaskData, outTaskMAC);
            log.debug("Obj_Meter_Formal_GetSessionData , input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inOperateMode, inTESAMID, inSessionKey, inTaskType,inTaskData);
            int r = -1;
            try {
                // Mode, two input pointers, task type, third input pointer, then the four outputs.
                r = IEncryptor.instance.Obj_Meter_Formal_GetSessionData(inOperateMode, ins[0], ins[1], inTaskType, ins[2], outs[0],outs[1],outs[2],outs[3]);
                if (r == 0) {
                    // The four buffers receive outs[0] to outs[3] after a zero code.
                    append(outs, outSID, outAttachData, outTaskData, outTaskMAC);
                    log.debug("Obj_Meter_Formal_GetSessionData , output=[{}]\n[{}]\n[{}]\n[{}]",outSID.toString(), outAttachData.toString(), outTaskData.toString(), outTaskMAC.toString());
                } else {
                    log.error("面向对象加密 - <电表加密数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call keeps the native value order.
        Result result = encryptService.Obj_Meter_Formal_GetSessionData(inOperateMode,inTESAMID,inSessionKey,inTaskType,inTaskData);
        append(result.getOutputs(), outSID, outAttachData, outTaskData, outTaskMAC);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <电表解密数据>
     *
     * @param inKeyState
     * @param inOperateMode
     * @param inTESAMID
     * @param inSessionKey
     * @param inTaskData
     * @param inMac
     * @param inOutData
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_VerifyMeterData(int inKeyState,
                                                int inOperateMode,
                                                String inTESAMID,
                                                String inSessionKey,
                                                String inTaskData,
                                                String inMac,
                                                StringBuffer inOutData
    )
    {
        // Two ints, four strings and one output, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in the order ESAM id, session key, task data, MAC.
            Pointer[] ins = setMemory(0, inTESAMID, inSessionKey, inTaskData,inMac);
            Pointer[] outs = setMemory(0, inOutData);
            log.debug("Obj_Meter_Formal_VerifyMeterData, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inOperateMode, inTESAMID, inSessionKey,inTaskData,inMac);
            int r = -1;
            try {
                // Both ints, four input pointers, then the output block.
                r = IEncryptor.instance.Obj_Meter_Formal_VerifyMeterData(inKeyState, inOperateMode, ins[0], ins[1], ins[2],ins[3],outs[0]);
                if (r == 0) {
                    append(outs, inOutData);
                    try{
                        // A logging-only decode of the new text in inOutData; if it fails, the
                        // output is logged raw and r is unchanged.
                        APDU apdu = new APDU(ConvertUtils.transStrToBuff(inOutData.toString(),0,inOutData.toString().length()),0);
                        log.debug("Obj_Meter_Formal_VerifyMeterData, output=[{}]\n电表解密数据内容:[{}]", inOutData.toString(),apdu.toString());
                    } catch(Exception e){
                        log.debug("Obj_Meter_Formal_VerifyMeterData, output=[{}]", inOutData.toString());
                    }
                } else {
                    log.error("面向对象加密 - <电表解密数据>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote path appends result entry 1 to inOutData without decoding it.
        Result result = encryptService.Obj_Meter_Formal_VerifyMeterData(inKeyState,inOperateMode,inTESAMID,inSessionKey,inTaskData,inMac);
        append(result.getOutputs(),inOutData);
        return result.getRet();
    }

    /**
     * 面向对象加密 - <主站会话数据验证>，始终调用加密服务
     *
     * @param inKeyState
     * @param inOperateMode
     * @param inTESAMID
     * @param inSessionKey
     * @param inTaskData
     * @param inMac
     * @param inOutData
     * @return 加密服务返回码
     */
    public int Obj_Master_VerifySessionData(int inKeyState,
                                                int inOperateMode,
                                                String inTESAMID,
                                                String inSessionKey,
                                                String inTaskData,
                                                String inMac,
                                                StringBuffer inOutData
    )
    {
        // Always remote, with no flag check.
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        Result result = encryptService.Obj_Master_VerifySessionData(inKeyState,inOperateMode,inTESAMID,inSessionKey,inTaskData,inMac);
        // Result entry 1 goes to inOutData.
        append(result.getOutputs(),inOutData);
        return result.getRet();
    }


    /**
     * 面向对象加密 - <电表钱包操作>
     *
     * @param inOperateMode
     * @param inMeterNo
     * @param inSessionKey
     * @param inTaskType
     * @param inTaskData
     * @param inOutSID
     * @param inOutAttachData
     * @param inOutData
     * @param inOutMAC
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_GetPurseData(int inOperateMode,
                                             String inMeterNo,
                                             String inSessionKey,
                                             int inTaskType,
                                             String inTaskData,
                                             StringBuffer inOutSID,
                                             StringBuffer inOutAttachData,
                                             StringBuffer inOutData,
                                             StringBuffer inOutMAC)
    {
        // Purse operation with two ints, three strings and four outputs, with an encryptService
        // fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // inMeterNo is passed as given here, without the 16-character padding used by the two
            // meter session methods.
            Pointer[] ins = setMemory(0, inMeterNo, inSessionKey, inTaskData);
            Pointer[] outs = setMemory(0, inOutSID, inOutAttachData,inOutData,inOutMAC);
            log.debug("Obj_Meter_Formal_GetPurseData,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inOperateMode, inMeterNo, inSessionKey, inTaskType, inTaskData);
            int r = -1;
            try {
                // Mode, two input pointers, task type, third input pointer, then four outputs.
                r = IEncryptor.instance.Obj_Meter_Formal_GetPurseData(inOperateMode, ins[0], ins[1], inTaskType, ins[2], outs[0],outs[1],outs[2],outs[3]);
                if (r == 0) {
                    // SID, attach data, data and MAC are filled in that order after a zero code.
                    append(outs, inOutSID, inOutAttachData, inOutData, inOutMAC);
                    log.debug("Obj_Meter_Formal_GetPurseData,output=[{}]\n[{}]\n[{}]\n[{}]",
                            inOutSID.toString(), inOutAttachData.toString(), inOutData.toString(), inOutMAC.toString());
                } else {
                    log.error("面向对象电表钱包操作加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call takes the same five values.
        Result result = encryptService.Obj_Meter_Formal_GetPurseData(inOperateMode,inMeterNo, inSessionKey,inTaskType,inTaskData);
        append(result.getOutputs(),inOutSID, inOutAttachData, inOutData, inOutMAC);
        return result.getRet();
    }

    /**
     * 面向电表设置ESAM参数
     *
     * @param inKeyState
     * @param inOperateMode
     * @param inTESAMID  输入ESAM ID号
     * @param inSessionKey
     * @param inMeterNo
     * @param inESAMRand
     * @param inData
     * @param inOutSID
     * @param inOutAttachData
     * @param inOutData
     * @param inOutMAC
     * @return 加密机返回码，0表示成功
     */
    public int Obj_Meter_Formal_SetESAMData(int inKeyState,
                                            int inOperateMode,
                                            String inTESAMID,
                                            String inSessionKey,
                                            String inMeterNo,
                                            String inESAMRand,
                                            String inData,
                                            StringBuffer inOutSID,
                                            StringBuffer inOutAttachData,
                                            StringBuffer inOutData,
                                            StringBuffer inOutMAC)
    {
        // Two ints, five strings and four outputs, with an encryptService fallback.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Five string inputs in the order ESAM id, session key, meter number, ESAM random,
            // data; the meter number is not padded.
            Pointer[] ins = setMemory(0, inTESAMID,inSessionKey, inMeterNo, inESAMRand,inData);
            Pointer[] outs = setMemory(0, inOutSID, inOutAttachData,inOutData,inOutMAC);
            log.debug("Obj_Meter_Formal_SetESAMData,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    inKeyState, inOperateMode, inTESAMID, inSessionKey, inMeterNo,inESAMRand,inData);
            int r = -1;
            try {
                // Two ints, five input pointers, then four output pointers, eleven arguments in
                // total.
                r = IEncryptor.instance.Obj_Meter_Formal_SetESAMData(inKeyState, inOperateMode, ins[0], ins[1], ins[2], ins[3],ins[4],outs[0],outs[1],outs[2],outs[3]);
                if (r == 0) {
                    // The four buffers are filled in allocation order after a zero code.
                    append(outs, inOutSID, inOutAttachData, inOutData, inOutMAC);
                    log.debug("Obj_Meter_Formal_SetESAMData,output=[{}]\n[{}]\n[{}]\n[{}]",
                            inOutSID.toString(), inOutAttachData.toString(), inOutData.toString(), inOutMAC.toString());
                } else {
                    log.error("面向电表设置ESAM参数加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Nine blocks reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        }
        encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
        // The remote call takes the same seven values in the same order.
        Result result = encryptService.Obj_Meter_Formal_SetESAMData(inKeyState,inOperateMode,inTESAMID, inSessionKey, inMeterNo, inESAMRand,inData);
        append(result.getOutputs(),inOutSID, inOutAttachData, inOutData, inOutMAC);
        return result.getRet();
    }


    /**
     * 农排电表 一类参数更新函数
     * @param InKeyState 密钥状态
     * @param PutRand    输入随机数
     * @param PutDiv     输入分散因子
     * @param PutApdu    输入APDU
     * @param PutData    输入数据
     * @param OutData    输出数据
     * @return 加密机返回码，0表示成功
     */
    public int NMeter_Formal_ParameterUpdate(int InKeyState, String PutRand, String PutDiv, String PutApdu,String PutData,StringBuffer OutData) {
        // Uses if/else rather than an early return but routes the same way: native when the flag
        // is set, otherwise always encryptService, with no suffix choice.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Four string inputs in the order PutRand, PutDiv, PutApdu, PutData.
            Pointer[] ins = setMemory(0, PutRand, PutDiv, PutApdu, PutData);
            Pointer[] outs = setMemory(0, OutData);
            log.debug("NMeter_Formal_ParameterUpdate,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]", InKeyState,PutRand,PutDiv, PutApdu,PutData);
            int r= -1;
            try {
                // Key state, four input pointers, then the output block.
                r=IEncryptor.instance.NMeter_Formal_ParameterUpdate(InKeyState, ins[0], ins[1], ins[2], ins[3],outs[0]);
                if(r==0) {
                    // OutData is extended only after a zero code.
                    append(outs, OutData);
                    log.debug("NMeter_Formal_ParameterUpdate, output=[{}]", OutData.toString());
                } else {
                    log.error("农排电表 - 调用<一类参数更新>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
            // The remote call sends the same five values.
            Result result = encryptService.NMeter_Formal_ParameterUpdate(InKeyState,PutRand,PutDiv, PutApdu,PutData);
            append(result.getOutputs(), OutData);
            return result.getRet();
        }
    }


    /**
     * 农排电表 二类参数更新函数
     * @param InKeyState 密钥状态
     * @param PutRand    输入随机数
     * @param PutDiv     输入分散因子
     * @param PutApdu    输入APDU
     * @param PutData    输入数据
     * @param OutData    输出数据
     * @return 加密机返回码，0表示成功
     */
    public int NMeter_Formal_ParameterElseUpdate(int InKeyState, String PutRand, String PutDiv, String PutApdu,String PutData,StringBuffer OutData) {
        // Same shape as NMeter_Formal_ParameterUpdate, through the ParameterElseUpdate operation.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // Inputs in the order PutRand, PutDiv, PutApdu, PutData.
            Pointer[] ins = setMemory(0, PutRand, PutDiv, PutApdu, PutData);
            Pointer[] outs = setMemory(0, OutData);
            log.debug("NMeter_Formal_ParameterElseUpdate,input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    InKeyState,PutRand,PutDiv, PutApdu,PutData);
            int r= -1;
            try {
                // Key state, four input pointers, then the output block.
                r=IEncryptor.instance.NMeter_Formal_ParameterElseUpdate(InKeyState, ins[0], ins[1], ins[2], ins[3],outs[0]);
                if(r==0) {
                    // OutData gains text only on a zero code.
                    append(outs, OutData);
                    log.debug("NMeter_Formal_ParameterElseUpdate, output=[{}]", OutData.toString());
                } else {
                    log.error("农排电表 - 调用<二类参数更新>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
            // The remote path always uses encryptService.
            Result result = encryptService.NMeter_Formal_ParameterElseUpdate(InKeyState,PutRand,PutDiv, PutApdu,PutData);
            append(result.getOutputs(), OutData);
            return result.getRet();
        }
    }

    /**
     * 农排电表 远程控制命令函数
     * @param InKeyState 密钥状态
     * @param PutRand    输入随机数
     * @param PutDiv     输入分散因子
     * @param PutEsamNo  输入ESAM序列号
     * @param PutData    输入数据
     * @param OutData    输出数据
     * @return 加密机返回码，0表示成功
     */
    public int NMeter_Formal_UserControl(int InKeyState, String PutRand, String PutDiv, String PutEsamNo,String PutData,StringBuffer OutData) {
        // Same shape as the two update methods above, through the UserControl operation.
        if (ShareGlobalObj.getInstance().isSmUsed()) {
            // PutEsamNo takes the third input slot, which PutApdu occupies in the two update
            // methods.
            Pointer[] ins = setMemory(0, PutRand, PutDiv, PutEsamNo, PutData);
            Pointer[] outs = setMemory(0, OutData);
            log.debug("NMeter_Formal_UserControl, input=[{}]\n[{}]\n[{}]\n[{}]\n[{}]",
                    InKeyState,PutRand,PutDiv,PutEsamNo,PutData);
            int r= -1;
            try {
                // Key state, four input pointers, then the output block.
                r= IEncryptor.instance.NMeter_Formal_UserControl(InKeyState, ins[0], ins[1], ins[2], ins[3],outs[0]);
                if(r==0) {
                    // OutData is extended only after a zero code.
                    append(outs, OutData);
                    log.debug("NMeter_Formal_UserControl, OutData=[{}]", OutData.toString());
                } else {
                    log.error("农排电表 - 调用<远程控制>加密机调用错误:[{}]", r);
                }
            } catch (Exception e) {
                log.error("", e);
            } finally {
                // Reset in finally on every exit from the native branch.
                releaseMemory(ins);
                releaseMemory(outs);
            }
            return r;
        } else {
            encryptService = (EncryptService) SpringContextUtil.getBean("encryptService", encryptService);
            // The remote call sends the same five values; result entry 1 is appended to OutData
            // below.
            Result result = encryptService.NMeter_Formal_UserControl(InKeyState,PutRand,PutDiv, PutEsamNo,PutData);
            append(result.getOutputs(), OutData);
            return result.getRet();
        }
    }
}
