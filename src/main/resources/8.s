/ 8.s: the guard of 寒水宫 (walk-on code 18)
say "寒水宫弟子：站住！此路不通。";
fight 1 100 25 15 60 60;
event 11 true;
