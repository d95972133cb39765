-- Tables and stored procedures that the event server's handlers and clean-up jobs write to.
CREATE TABLE IF NOT EXISTS shares (
  uid INT PRIMARY KEY,
  succ INT NOT NULL DEFAULT 0,
  playtimes INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS room_rec_log (
  roomid VARCHAR(64),
  gid INT,
  uid INT,
  rec_key VARCHAR(255),
  time INT,
  parentId INT,
  KEY (time)
);

CREATE TABLE IF NOT EXISTS group_hp_log (
  gid INT,
  uid INT,
  reason INT,
  hp BIGINT,
  cur_hp BIGINT,
  pid INT,
  roomid VARCHAR(64),
  time INT,
  round INT,
  info VARCHAR(255),
  KEY (gid, uid),
  KEY (time)
);

CREATE TABLE IF NOT EXISTS group_member (
  uid INT,
  groupId INT,
  hp BIGINT,
  reward_hp BIGINT,
  bank_hp BIGINT,
  PRIMARY KEY (uid, groupId)
);

CREATE TABLE IF NOT EXISTS group_member_log (
  gid INT,
  pid INT,
  uid INT,
  score INT,
  win INT,
  time INT,
  perfectRound INT,
  valid_count INT,
  KEY (gid, uid),
  KEY (time)
);

CREATE TABLE IF NOT EXISTS diamo_transfer (
  uid INT,
  pay INT,
  reason INT,
  gameId INT,
  groupId INT,
  cur_diamo INT,
  KEY (uid)
);

CREATE OR REPLACE PROCEDURE sp_transfer_diamo(p_uid INT, p_pay INT, p_reason INT, p_gameId INT, p_groupId INT, p_cur_diamo INT)
  INSERT INTO diamo_transfer(uid, pay, reason, gameId, groupId, cur_diamo)
  VALUES (p_uid, p_pay, p_reason, p_gameId, p_groupId, p_cur_diamo);

CREATE OR REPLACE PROCEDURE sp_add_member_log(p_gid INT, p_pid INT, p_uid INT, p_score INT, p_win INT, p_time INT, p_perfectRound INT, p_valid_count INT)
  INSERT INTO group_member_log(gid, pid, uid, score, win, time, perfectRound, valid_count)
  VALUES (p_gid, p_pid, p_uid, p_score, p_win, p_time, p_perfectRound, p_valid_count);

DELIMITER ;;
CREATE OR REPLACE PROCEDURE sp_update_hp(p_gid INT, p_uid INT, p_hp BIGINT, p_cur_hp BIGINT, p_reason INT, p_pid INT, p_roomid VARCHAR(64), p_time INT, p_info VARCHAR(255))
BEGIN
  INSERT INTO group_hp_log(gid, uid, reason, hp, cur_hp, pid, roomid, time, info)
  VALUES (p_gid, p_uid, p_reason, p_hp, p_cur_hp, p_pid, p_roomid, p_time, p_info);
  UPDATE group_member SET hp = p_cur_hp WHERE uid = p_uid AND groupId = p_gid;
END;;
DELIMITER ;

-- reason 17: ConsumeCode.HP_SAVE_BANK
CREATE OR REPLACE PROCEDURE sp_bank_hp(p_gid INT, p_uid INT, p_hp BIGINT, p_cur_hp BIGINT)
  INSERT INTO group_hp_log(gid, uid, reason, hp, cur_hp, time)
  VALUES (p_gid, p_uid, 17, p_hp, p_cur_hp, UNIX_TIMESTAMP());
