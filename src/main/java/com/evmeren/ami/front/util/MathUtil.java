/*
 * Hands measurement-point string expansion to PursueTaskMain.getMpList and returns its list
 * unchanged.
 */
package com.evmeren.ami.front.util;

import com.evmeren.front.datapursue.PursueTaskMain;

import java.util.List;

public class MathUtil {

	/**
	 * 测量点串("1,3,5-8")展开为测量点列表
	 */
	public static List<Short> getMpList(String mpno) {
		return PursueTaskMain.getMpList(mpno);
	}
}
