/ 2.s: bandits on 青松岭 (walk-on code 12)
say "强盗：此山是我开，要想过此路，留下买路财！";
fight 1 30 11 3 20 20;
say "强盗：大侠饶命！我们再也不敢了。";
event 6 true;
