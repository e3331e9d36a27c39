/ 11.s: the gatekeeper of 天摩教 (walk-on code 21)
say "守门人：想进天摩教？先过我这关！";
fight 2 200 50 30 100 100;
event 14 true;
