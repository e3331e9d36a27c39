/ 7.s: a passer-by in 杭州城 (walk-on code 17)
say "路人：天摩教的人过了风陵渡，往寒水宫去了。";
event 10 true;
