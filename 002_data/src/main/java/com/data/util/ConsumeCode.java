/*
 * Defines integer codes, one per kind of diamond or group-points (HP) movement, as public static
 * final int constants with no behaviour of their own. The values are not sequential: 14 sits among
 * 6 to 15, and 3, 18 to 19, 23 to 49 and 53 to 98 are unused. A new code must therefore pick a
 * number that no constant here already holds.
 */
package com.data.util;

/**
 * 消耗ID分类
 */
public class ConsumeCode {
	/**
	 * 钻石创建房间
	 */
	public static final int DIAMO_CREAT_ROOM = 1;

	/**
	 * 圈代理创建房间
	 */
	public static final int DIAMO_AGENT_ROOM = 2;

	/**
	 * 加入房间扣
	 */
	public static final int DIAMO_JOIN_ROOM = 4;

	/**
	 * 返还钻石
	 */
	public static final int DIAMO_REFUND = 5;

	/**
	 * 圈战绩结算
	 */
	public static final int HP_CLEARING = 6;

	/**
	 * 代理给用户抽水
	 */
	public static final int HP_TAKE_REWARD = 14;

	/**
	 * 圈热点抽水,上级给下级抽水
	 */
	public static final int HP_PUMP = 7;

	/**
	 * 管理员区域上级
	 */
	public static final int HP_MGR_UPPER = 8;

	/**
	 * 管理员区域下级
	 */
	public static final int HP_MGR_SUB = 9;

	/**
	 * 合伙人区域上级
	 */
	public static final int HP_PARTNER_UPPER = 10;

	/**
	 * 合伙人区域下级
	 */
	public static final int HP_PARTNER_SUB = 11;
	/**
	 * 合伙人分成(下级给上级)
	 */
	public static final int HP_PARTNER_REWARD = 12;
	/**
	 * 圈内转账
	 */
	public static final int HP_TRADE = 13;

	/**
	 * 代理抽取积分
	 */
	public static final int HP_PUMP_TOTAL = 15;

	/**
	 * 16 and 17 form a take/save pair for the bank. 18 and 19 stay free before the shuffle codes
	 * that start at 20.
	 */
	public static final int HP_TAKE_BANK = 16;
	public static final int HP_SAVE_BANK = 17;

	// 洗牌抽水
	public static final int HP_XIPAI_PUMP = 20;
	// 洗牌抽水分成
	public static final int HP_PARTNER_XIPAI_REWARD = 21;
	// 搬庄抽水分成
	public static final int HP_PARTNER_ANCHOU_REWARD = 22;

	/**
	 * 邮件钻石
	 */
	public static final int DIAMO_MAIL = 50;

	/**
	 * 幸运大转盘
	 */
	public static final int DIAMO_WHEEL = 51;

	/**
	 * 3d中心送话费
	 */
	public static final int DIAMO_SH = 52;

	/**
	 * 得到钻石
	 */
	public static final int DIAMO_ADD = 99;

}
