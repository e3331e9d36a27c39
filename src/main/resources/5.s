/ 5.s: the master of 玉泉山庄 (talk code 15)
if event 23 godown 9;
say "庄主：少侠远道而来，有何贵干？";
say "李飞云：天摩教要对山庄不利，师傅让我来报信。";
say "庄主：多谢少侠！让老夫试试你的功夫。";
fight 2 50 12 10 30 0;
say "庄主：好！这招六阳指就传给你了。";
learn 2;
event 8 true;
event 23 true;
