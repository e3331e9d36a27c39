/ 13.s: the left side hall (walk-on code 23)
say "天摩教徒：拦住他！";
fight 1 250 65 45 120 120;
event 16 true;
