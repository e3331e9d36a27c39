/ 1.s: the master at 风云剑派 (talk code 11)
say "师傅：飞云，江湖上不太平，你下山历练一番吧。";
say "师傅：先去青松岭看看，那里常有强盗出没。";
event 5 true;
