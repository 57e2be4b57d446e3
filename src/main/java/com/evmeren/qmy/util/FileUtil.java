/*
 * Computes MD5 checksums of program files by walking a file or directory tree in sorted name order
 * and feeding each matching file's bytes into one shared digest. The result depends on the order
 * and content of the files, not on their names. The no-argument readDefaultFile chains four fixed
 * directories into a single digest.
 */
package com.evmeren.qmy.util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序文件夹的累进MD5校验码:按文件名顺序(含子文件夹)把文件内容依次计入同一个MD5
 */
public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	/** 程序的默认文件夹及后缀,与InitSystem上报的校验码一致 */
	private static final String[][] DEFAULT_DIRS = { { "../bin", ".sh" }, { "../config", "" }, { "../lib", "" }, { "../third_lib", "" } };

	/** 程序全部默认文件夹的累进MD5 */
	public static byte[] readDefaultFile() {
		MessageDigest md = newMd5();
		for (String[] dir : DEFAULT_DIRS) {
			digest(md, new File(dir[0]), dir[1]);
		}
		return md.digest();
	}

	/** 某个文件夹下指定后缀文件的累进MD5 */
	public static byte[] readDefaultFile(String path, String suffix) {
		return readFile(path, suffix);
	}

	public static byte[] readFile(String path) {
		return readFile(path, "");
	}

	/** 文件或文件夹(只计后缀相符的文件)的累进MD5 */
	public static byte[] readFile(String path, String suffix) {
		MessageDigest md = newMd5();
		digest(md, new File(path), suffix);
		return md.digest();
	}

	public static String bufferToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	private static void digest(MessageDigest md, File file, String suffix) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// Sorting fixes the order, since listFiles guarantees none and MD5 depends on the
			// order of its input.
			Arrays.sort(files);
			for (File f : files) {
				digest(md, f, suffix);
			}
		} else if (file.isFile() && file.getName().endsWith(suffix)) {
			try {
				md.update(Files.readAllBytes(file.toPath()));
			} catch (Exception e) {
				log.error("【校验】读取文件[{}]出错", file.getPath(), e);
			}
		}
	}

	private static MessageDigest newMd5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
