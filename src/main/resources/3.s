/ 3.s: the chief of 青龙寨 (walk-on code 13)
say "寨主：哪来的小子，敢闯我青龙寨！";
fight 2 60 14 6 40 50;
say "寨主：好功夫，我服了！从此不再为害乡里。";
event 7 true;
