/ 17.s: 王老实 (code 9): flag 21 is set once the herb is traded
if event 21 godown 3;
say "王老实：我娘病了，要是有千年何首乌就好了。";
else godown 2;
say "王老实：多谢大侠！这件金丝宝衣送给你。";
