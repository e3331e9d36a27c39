/ 6.s: the waiter at 楼外楼 (talk code 16)
say "店小二：客官，听说风陵渡那边最近不太平。";
say "店小二：城东北的路口有人在打听消息。";
event 9 true;
