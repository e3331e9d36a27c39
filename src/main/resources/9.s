/ 9.s: news at 天摩教 (walk-on code 19)
say "天摩教徒：哈哈，我们的人已去攻打玉泉山庄了！";
say "李飞云：不好，赶快回山庄！";
event 12 true;
