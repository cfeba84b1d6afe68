# start.s: the opening of a new game. initGame queues it after the intro pages
# (hero 0 made, roleType 0, level 1); the format is described in README.md.
# loadMap (code 34) reads MAP and level; '#' switches heroes as roleNum allows (1: none).
# ST is the story's stage: 0 before the training, 1 the training runs, 2 won, 403 in the arena
# until its three recruits fall (403fover.s), 3 after that, 4 the boss fallen.
set MAP 1
set level 1
set roleNum 1
set ST 0
# The caption (loading screen; the old map's objects go); "第一章" then slides along the top.
call 33 "第一章"
# The hero stands at (120, 160) on map 1, facing down.
call 97 d 120 160
# Spawned before loadMap (code 96: id template dir x y): X教授 (1) above the hero and the
# merchant (2) on the left, each with a talk script (code 104, slot 1).
call 96 1 11 d 120 112
call 104 1 "prof.s" 1
call 96 2 10 r 40 176
call 104 2 "shop.s" 1
# Load /map/1.m; the script waits until the stripes have opened on the map.
call 34
# The quest shown in the character menu, then the first dialog (waits until it is closed).
call 46 "初到学院" "去见X教授。"
call 38 "X教授" "欢迎来到学院。方向键走动，5键攻击，左软键暂停，右软键打开角色菜单。"
call 38 "X教授" "走到我身边按5键和我说话。商人在左边，水晶可以在他那里换装备。"
# The hero's four skills (code 62, id = hero type * 4 + slot), used with keys 1, 3, 7 and 9.
call 62 0
call 62 1
call 62 2
call 62 3
call 39 "你学会了四个技能（1、3、7、9键）。走到X教授身边，按5键对话。"
end
