/ 18.s: the old man (code 10): flag 20 is set once the sword is given
if event 20 godown 3;
say "老人：年轻人，等你练到三十级再来找我吧。";
else godown 2;
say "老人：这把风云神剑就交给你了。";
