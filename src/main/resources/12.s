/ 12.s: the guardians in the hall (walk-on code 22)
say "护法：擅闯大厅者死！";
fight 3 250 60 40 120 120;
event 15 true;
