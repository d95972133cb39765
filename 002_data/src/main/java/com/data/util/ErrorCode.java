/*
 * Lists integer result codes: 0 means success and each other value names one failure.
 * Utility.checkRoomDiamo is one producer here: it returns 0 or NO_DIAMO. Low numbers cover
 * sessions, rooms, diamonds, mail, tasks and phone binding. Group-related codes start at 1000.
 */
package com.data.util;

// 错误ID
public class ErrorCode {
	/**
	 * Utility.checkRoomDiamo returns 0 when the balance covers the cost or the cost is not
	 * positive.
	 */
	public static final int _SUCC = 0;// 成功
	public static final int _FAILED = 1;// 失败
	public static final int _NO_SESSION = 2;// 没此用户

	public static final int BE_IN_ROOM = 3;// 玩家处于房间中

	public static final int CREATED_ROOM = 4;// 已创建过房间

	public static final int NO_GAME = 5;	// 未查到此游戏
	public static final int NO_SERVICE = 6;	// 用户当前线路下未开通此服务
	/**
	 * Utility.checkRoomDiamo returns this when the session hash's diamo field is below the
	 * requested pay.
	 */
	public static final int NO_DIAMO = 7;	// 钻石不足

	/**
	 * Values below 100 are not contiguous: 8 to 9, 15, 18, 20 to 24, 26 to 27, 29 to 57 and 64 to
	 * 79 are skipped. Any new code must differ from every value already listed.
	 */
	public static final int ROOM_CLOSE	= 10;// 房间关闭
	public static final int NO_ROOM_NUM = 11;// 房间没位置加入

	public static final int NO_MAIL		= 12;// 无邮件
	public static final int RECEIVED_MAIL = 13;

	public static final int NO_TASK  = 14;	// 无任务
	public static final int TASK_COMPLETE = 16;

	public static final int NO_RAFFLE = 17;	// 没有此抽奖
	public static final int NO_MILITARY = 19;	// 军令
	

	public static final int NO_REC	 		= 25;// 未查到此游戏的回退记录
	public static final int BAN_LOGIN		= 28;// 封号 
	

	/**
	 * 58 to 63 form the phone-binding and account block.
	 */
	public static final int INVALID_PHONE	= 58;	// 非法手机号
	public static final int INVALID_CODE	= 59;	// 验证码错误
	public static final int ATYPISM_PHONE	= 60;	// 非移动号
	public static final int BINDED_PHONE	= 61;	// 已绑定手机号
	public static final int NO_BINDED_PHONE	= 62;	// 未绑定手机号
	public static final int EXIST_ACC		= 63;


	/**
	 * 80 to 84 form the room-dissolution block. The codes without a comment carry only their name.
	 */
	public static final int ROOM_DEL		= 80;// 该房间已解散

	public static final int ROOM_IS_GROUP = 81;

	public static final int ROOM_DIS_UPPER_LIMIT = 82;
	public static final int ROOM_NOT_HP = 83;
	public static final int ROOM_DIS_NOT_ALLOWED = 84;	// 圈主禁止解散


	/**
	 * Group codes run from 1000 to 1048 with only 1006 unused, so the next free value after the
	 * list is 1049.
	 */
	public static final int GROUP_JOIN_EXIST = 1000; // 你已申请加入过此圈,等待圈主审批中
	public static final int GROUP_MEMBER_EXIST = 1001; // 你已加入此圈,请不要重复加入
	public static final int GROUP_NOT_MEMBER = 1002; // 不是圈中成员
	public static final int GROUP_MEMBER_EXIST_PARTENER = 1003; // 实际已是该合伙人的成员
	public static final int GROUP_PLAY_FULL = 1004; // 该玩法房间数已满
	public static final int GROUP_ROOM_DEL = 1005; // 房间已被解散
	public static final int GROUP_PLAY_EXIST = 1007; // 玩法槽已满
	public static final int GROUP_MGR_EXIST = 1008; // 已经是管理员
	public static final int GROUP_PARTNER_MEMBERS = 1009; // 合伙人含有成员,无法客户解除关系
	public static final int GROUP_TAG_ISMGR = 1010; // 目标已经是管理员
	public static final int GROUP_TAG_ISPARTENER = 1011; // 目标已经是合伙人
	public static final int GROUP_TAG_NO_HP = 1012; // 目标成员没有积分
	public static final int GROUP_TAG_MGR_HP = 1013; // 目标管理员没有积分
	public static final int GROUP_NOT_PERMISSION = 1014; // 没有权限
	public static final int GROUP_HP_NOT_0 = 1015; // 积分下降至0点
	public static final int GROUP_MEMBER_ROOM_EXIST = 1016; // 用户已在圈房间中
	public static final int GROUP_MEMBER_HPEVT_RUNING = 1017; // 正在执行积分操作

	public static final int GROUP_NO_EXIST = 1018; // 圈不存在
	public static final int GROUP_FULL = 1019; // 圈人数已满
	public static final int GROUP_EXIST_ROOMS = 1020; // 有圈内房间正在游戏,无法解散
	public static final int GROUP_BAN = 1021; // 圈离线锁定

	public static final int GROUP_NOT_OWNER = 1022; // 不是代理
	public static final int GROUP_ALREADY_PARTNER = 1023; // 已经是合伙人

	public static final int GROUP_NOT_PARTNER = 1024; // 不是合伙人(没有权限)
	public static final int GROUP_MEMBER_BAN = 1025; // 被禁止玩游戏
	public static final int GROUP_LIMIT_NO_HP = 1026; // 积分限制或,余额不足
	public static final int GROUP_TYPE2_ONLY_1 = 1027; // pay_type = 2时,只能是1级合伙人
	public static final int GROUP_TYPE2_MUST_HP = 1028; // pay_type = 2时,成员没有积分无法进入房间
	public static final int GROUP_PLAY_EXIST_ROOM = 1029; // 玩法槽有圈房间未结束
	public static final int GROUP_NOT_CURGROUP_ROOM = 1030; // 加入普通房间或,俱乐部离线了
	public static final int GROUP_CLOSE_INVITATION = 1031; // 俱乐部未开启邀请
	public static final int GROUP_IS_FULL = 1032; // 俱乐部成员己满
	public static final int GROUP_MEMBER_IS_FULL = 1033; // 你的俱乐部成员己满
	public static final int GROUP_DONOT_SUB_HP=1034;		//对方上次的总积分有异常无法转移
	public static final int GROUP_REWARD_NO_HP=1035;		//结算有错误，分成的话费出现负数.
	public static final int GROUP_REWARD_NO_TAKE=1036;		//借用分成没有提成
	public static final int GROUP_BAN_DESK=1037;			// 桌禁
	public static final int GROUP_BAN_PLAY=1038;			// 玩法禁
	public static final int GROUP_BAN_APPLY=1039;			// 禁申请
	
	/**
	 * 1040 and up follow the earlier group codes without gaps. 1043 and 1045 have no comment
	 * beyond their names.
	 */
	public static final int GROUP_STOP_SERVICE = 1040; // 圈暂停服务
	public static final int GROUP_TYPE2_NOT_EXIT = 1041;	// 已不存在一级代理
	public static final int GROUP_PAY_TYPE3_EXIST = 1042;	// 已有其它用户IP与你相同,模式将被控制,如有需要请联系上级关闭
	public static final int GROUP_PROMOTION_ACTIVE = 1043;
	public static final int GROUP_PROMOTION_NOT_ACTIVE = 1044;	// 该圈暂未有任何激活中的活动
	public static final int GROUP_HAS_MEMBER_OVERFLOW = 1045;
	public static final int GROUP_PARTNER_HP_NOT_ENOUGH = 1046;	// 你的馈赠点不足
	public static final int GROUP_PARTNER_HP_THAN_LIMIET = 1047;	// 你超过了馈赠上限
	public static final int GROUP_PARTNER_OTHER_HP_THAN_LIMIET = 1048;	// 对方超过馈赠上限
}
