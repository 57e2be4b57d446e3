package com.evmeren.qmy.encrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import com.evmeren.global.ShareGlobalObj;
import com.evmeren.qmy.rpc.EncryptService;
import com.evmeren.qmy.rpc.Result;
import com.evmeren.qmy.util.SpringContextUtil;

/** J57: sm.used=false 时 Encryptor 按名称取加密服务 Bean, 把 Result 的输出按序号拆到调用方的各字段, 返回加密机返回码 */
class EncryptorTest {

	/** 任一方法都答 ret, 输出 n 为 "Bean名:n" */
	private static EncryptService machine(String name, int ret) {
		return (EncryptService) Proxy.newProxyInstance(EncryptService.class.getClassLoader(), new Class<?>[] {EncryptService.class},
				(proxy, method, args) -> {
					Map<Integer, StringBuffer> outputs = new HashMap<>();
					for (int i = 1; i <= 4; i++) {
						outputs.put(i, new StringBuffer(name + ":" + i));
					}
					Result r = new Result();
					r.setRet(ret);
					r.setOutputs(outputs);
					return r;
				});
	}

	@BeforeAll
	static void context() {
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.registerBean("encryptService", EncryptService.class, () -> machine("encryptService", 0));
		ctx.registerBean("encryptLYXService", EncryptService.class, () -> machine("encryptLYXService", 7));
		ctx.refresh();
		new SpringContextUtil().setApplicationContext(ctx);
		ShareGlobalObj.getInstance().setSmUsed(false);
	}

	@Test
	void layerSuffixChoosesServiceAndOutputsFillFieldsInOrder() {
		Encryptor encryptor = new Encryptor();
		StringBuffer rand = new StringBuffer();
		assertEquals(0, encryptor.IdentityAuthentication(1, "0000001234567890", rand, "0"));
		assertEquals("encryptService:1", rand.toString());
		StringBuffer lyx = new StringBuffer();
		assertEquals(7, encryptor.IdentityAuthentication(1, "0000001234567890", lyx, "1"));
		assertEquals("encryptLYXService:1", lyx.toString());

		StringBuffer cert = new StringBuffer(), encR1 = new StringBuffer(), mac = new StringBuffer(), sign = new StringBuffer();
		assertEquals(0, encryptor.Terminal_Formal_SessionInitRec("01", "1122334455667788", "01", "00", "A1BED778", "", "", cert, encR1, mac, sign));
		assertEquals("encryptService:1|encryptService:2|encryptService:3|encryptService:4", cert + "|" + encR1 + "|" + mac + "|" + sign);
	}
}
