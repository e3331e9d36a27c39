/ 15.s: the leader of 天摩教 in the back hall (walk-on code 25)
say "教主：李飞云，你竟敢闯到这里来！";
fight 3 400 90 60 200 200;
say "教主：我不甘心……我们风陵别苑再见！";
event 18 true;
