# start.s: the opening of a new game. initGame queues it after the intro pages
# (hero 0 made, roleType 0, level 1); the format is described in README.md.
# loadMap (code 34) reads MAP and level; '#' switches heroes as roleNum allows (1: none).
set MAP 1
set level 1
set roleNum 1
# The caption (loading screen; the old map's objects go); "第一章" then slides along the top.
call 33 "第一章"
# The hero stands at (120, 160) on map 1, facing down.
call 97 d 120 160
# Load /map/1.m; the script waits until the stripes have opened on the map.
call 34
# The quest shown in the character menu, then the first dialog (waits until it is closed).
call 46 "初到学院" "去见X教授。"
call 38 "X教授" "欢迎来到学院。方向键走动，5键攻击，左软键暂停，右软键打开角色菜单。"
end
