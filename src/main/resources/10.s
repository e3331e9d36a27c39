/ 10.s: the attack on 玉泉山庄 (walk-on code 20)
say "天摩教徒：玉泉山庄今天就要完了！";
fight 1 150 40 25 80 80;
say "天摩教徒：点子扎手，快撤！";
event 13 true;
