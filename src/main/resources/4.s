/ 4.s: the masked man on 青松岭 (talk code 14)
if event 22 godown 5;
say "蒙面人：小子，接我一招！";
fight 3 50 13 5 30 30;
event 22 true;
say "蒙面人：后生可畏，后会有期。";
