/ 16.s: the last fight at 风陵别苑 (walk-on code 26)
say "教主：这里就是你的葬身之地！";
fight 3 500 100 70 300 300;
say "李飞云：天摩教已灭，江湖从此太平了。";
event 19 true;
endgame;
