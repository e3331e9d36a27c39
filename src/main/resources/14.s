/ 14.s: the right side hall (walk-on code 24)
say "天摩教徒：休想再往前一步！";
fight 1 280 70 50 130 130;
event 17 true;
